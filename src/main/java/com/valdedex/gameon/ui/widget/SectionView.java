/*
 * Header row for a list section that shows a title, an action that is either an icon or a text
 * label, and optional top and bottom dividers. Every public setter returns the view so calls can
 * be chained after inflate. setSection stores the section and styles the action from its Action
 * value, and the click handler registered by setOnClickActionListener flips expandable sections
 * between expanded and collapsed before notifying the caller.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.util.RXUtil;

public class SectionView extends RelativeLayout {

    private final String TAG = SectionView.class.getSimpleName();
    private TextView mTitle;
    private ImageView mActionButton;
    private TextView mActionText;
    private OnClickActionListener mListener;
    private Context mContext;
    private View mBotDivider;
    private View mTopDivider;

    private Section mSection;

    public SectionView(Context context) {
        super(context);
        // Kept for colour lookups; it is the same context the view was built with.
        mContext = context;
    }

    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public static SectionView inflate(Context context, ViewGroup parent) {
        return (SectionView) LayoutInflater.from(context).inflate(R.layout.section_view, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are only looked up outside the layout editor, so every setter needs a real
        // inflation first.
        if (!isInEditMode()) {
            mTitle = (TextView) findViewById(R.id.title);
            mActionButton = (ImageView) findViewById(R.id.action);
            mActionText = (TextView) findViewById(R.id.action_text);
            mBotDivider = findViewById(R.id.bottom_divider);
            mTopDivider = findViewById(R.id.top_divider);

            // Starts with the expanded icon; visibility is left to the layout until an action is
            // set.
            setExpanded(true);
        }
    }

    public Section getSection() {
        return mSection;
    }

    public SectionView setSection(Section section) {
        mSection = section;

        // A null section is stored but leaves the action views unchanged.
        if (mSection != null) {
            setAction(mSection.action);
        }

        return this;
    }

    public SectionView setAllCaps(boolean allCaps) {
        mTitle.setAllCaps(allCaps);

        return this;
    }

    public SectionView setClearBackground() {
        setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent));
        return this;
    }

    public SectionView setTitle(String title) {
        mTitle.setText(title);

        return this;
    }

    public SectionView setTitle(int titleId) {
        // The resource string is parsed as HTML so markup inside it renders, unlike the plain
        // String overload.
        final CharSequence sequence = Html.fromHtml(getContext().getString(titleId));
        mTitle.setText(sequence);

        return this;
    }

    public SectionView setActionText(String text) {
        mActionText.setText(text);

        return this;
    }

    public SectionView setActionText(int textId) {
        mActionText.setText(textId);

        return this;
    }

    public SectionView setActionTextColor(int colorId) {
        mActionText.setTextColor(ContextCompat.getColor(mContext, colorId));

        return this;
    }

    public SectionView setDividerColor(int colorId) {
        final int color = ContextCompat.getColor(mContext, colorId);
        mTopDivider.setBackgroundColor(color);
        mBotDivider.setBackgroundColor(color);

        return this;
    }

    public SectionView showDivider(boolean top, boolean bot) {
        mTopDivider.setVisibility(top ? View.VISIBLE : View.GONE);
        mBotDivider.setVisibility(bot ? View.VISIBLE : View.GONE);

        return this;
    }

    private SectionView setAction(Section.Action action) {
        // The section's action must not be null, since switching on a null enum throws. Hidden
        // views use INVISIBLE rather than GONE, so the action slot keeps its space and the title
        // does not shift between states.
        switch (action) {
            // EDIT is the only case that shows the text label, filled with the edit string; the
            // others use the icon or hide both.
            case EDIT:
                mActionText.setText(getContext().getString(R.string.edit));
                mActionText.setVisibility(View.VISIBLE);
                mActionButton.setVisibility(View.INVISIBLE);
                break;
            case EXPANDED:
                mActionButton.setImageResource(R.drawable.icon_expanded_dark);
                mActionButton.setVisibility(View.VISIBLE);
                mActionText.setVisibility(View.INVISIBLE);
                break;
            case COLLAPSED:
                mActionButton.setImageResource(R.drawable.icon_collapsed_dark);
                mActionButton.setVisibility(View.VISIBLE);
                mActionText.setVisibility(View.INVISIBLE);
                break;
            case SEEALL:
                mActionButton.setImageResource(R.drawable.icon_more_green);
                mActionButton.setVisibility(View.VISIBLE);
                mActionText.setVisibility(View.INVISIBLE);
                break;
            case NONE:
                mActionButton.setVisibility(View.INVISIBLE);
                mActionText.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }

        return this;
    }

    public SectionView setExpanded(boolean expand) {
        // Only swaps the icon; it neither shows the button nor changes the section's action.
        mActionButton.setImageResource(expand ? R.drawable.icon_expanded_dark : R.drawable.icon_collapsed_dark);

        return this;
    }

    public SectionView showActionButton() {
        mActionButton.setVisibility(View.VISIBLE);

        return this;
    }

    public SectionView hideActionButton() {
        mActionButton.setVisibility(View.INVISIBLE);

        return this;
    }

    public SectionView showActionText() {
        mActionText.setVisibility(View.VISIBLE);

        return this;
    }

    public SectionView hideActionText() {
        mActionText.setVisibility(View.INVISIBLE);

        return this;
    }

    public SectionView setOnClickActionListener(OnClickActionListener listener) {
        mListener = listener;
        // The whole row is the click target, not just the action icon.
        RXUtil.onClick(this, v -> {
            // Only EXPANDED or COLLAPSED sections toggle: for a section whose isExpanded is true
            // the action becomes COLLAPSED, and the icon is then redrawn from isExpanded read
            // after that change.
            if (mSection != null && (mSection.action.equals(Section.Action.COLLAPSED) || mSection.action.equals(Section.Action.EXPANDED))) {
                mSection.setAction(mSection.isExpanded() ? Section.Action.COLLAPSED : Section.Action.EXPANDED);
                setExpanded(mSection.isExpanded());
            }
            // The listener hears every click, whatever the action, and receives a null section if
            // none was set.
            if (mListener != null) {
                mListener.onClick(SectionView.this, mSection);
            }
        });
        return this;
    }

    public interface OnClickActionListener {
        void onClick(SectionView sectionView, Section section);
    }
}
