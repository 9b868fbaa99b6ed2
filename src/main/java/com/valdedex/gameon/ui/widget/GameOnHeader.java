/*
 * A configurable header bar built on RelativeLayout. It holds a title, a subtitle and five
 * tappable slots: a back icon, three right icons and a text button, all of which start hidden.
 * After inflation the slot views are looked up once and kept in a Position-keyed map, and each
 * slot's click goes to whichever Listener is set at tap time, along with its Position. Callers
 * chain the fluent setters, each of which returns this. Title and subtitle colours are picked when
 * their text is set, so setGreenBackground and setTextColor must come first.
 */
package com.valdedex.gameon.ui.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.util.Justify;
import com.valdedex.gameon.util.Log;
import com.valdedex.gameon.util.RXUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

public class GameOnHeader extends RelativeLayout {

    // gameon header action listener
    public interface Listener {
        void onClick(GameOnHeader view, Position position);
    }

    // gameon header - up to 5 positions
    public enum Position {
        BACK, R1, R2, R3, TEXT
    }

    // resource types for header buttons
    public enum Type {
        ARROW_BACK_WHITE,
        ARROW_BACK_DARK,
        ARROW_FWD_LIGHT,
        ARROW_FWD_GREEN,
        CLOSE_WHITE,
        CLOSE_DARK,
        PLUS_GREEN_CIRCLE,
        CHECK_LIGHT,
        CHECK_GREEN,
        CHECK_WHITE_CIRCLE,
        POST_HUDDLE_WHITE,
        SHARE_WHITE,
        SETTINGS,
        EDIT,
        DUMMY
    }

    /**
     * Maps each button Type to the resource shown for it, and every Type value has an entry, so
     * the lookup in showButton always finds one. EDIT maps to a string rather than a drawable,
     * which suits the TEXT slot, where showButton calls setText. DUMMY reuses the settings icon
     * only to fill the slot, because showButton(Position, Type) then makes it INVISIBLE.
     */
    private static final Map<Type, Integer> sResMap = ImmutableMap.<Type, Integer>builder()
            .put(Type.ARROW_BACK_WHITE, R.drawable.icon_arrow_back_white)
            .put(Type.ARROW_BACK_DARK, R.drawable.icon_arrow_back_dark)
            .put(Type.ARROW_FWD_LIGHT, R.drawable.icon_arrow_forward_grey)
            .put(Type.ARROW_FWD_GREEN, R.drawable.icon_arrow_forward_green)
            .put(Type.CLOSE_WHITE, R.drawable.icon_x_close_white)
            .put(Type.CLOSE_DARK, R.drawable.icon_x_close_dark)
            .put(Type.PLUS_GREEN_CIRCLE, R.drawable.icon_header_add)
            .put(Type.CHECK_LIGHT, R.drawable.icon_check_light)
            .put(Type.CHECK_GREEN, R.drawable.icon_check_green)
            .put(Type.CHECK_WHITE_CIRCLE, R.drawable.icon_header_added)
            .put(Type.POST_HUDDLE_WHITE, R.drawable.icon_browser_post_huddle)
            .put(Type.SHARE_WHITE, R.drawable.icon_browser_share)
            .put(Type.SETTINGS, R.drawable.navigation_bar_settings_icon_white)
            .put(Type.DUMMY, R.drawable.navigation_bar_settings_icon_white)
            .put(Type.EDIT, R.string.edit)
            .build();

    private final String TAG = GameOnHeader.class.getSimpleName();

    private TextView mTitleView;
    private TextView mSubTitleView;

    private ImageView mLeftButton;
    private Listener mListener;
    private View mBottomDivider;
    private View mHeader;
    private View mRightDivider;
    private LinearLayout mTextHeader;

    private int mTextColor;
    /**
     * Set only after setTextColor resolves a colour. While it is false, title and subtitle fall
     * back to white or dark gray depending on mGreenBg.
     */
    private boolean mColorTitle;
    /**
     * Set by setGreenBackground and never cleared here. setTitle, setSubtitle and showBackButton()
     * read it to pick contrasting colours and icons.
     */
    private boolean mGreenBg;
    /**
     * Slot views keyed by Position, filled in onFinishInflate. TEXT holds a TextView and the other
     * four hold ImageViews, which the casts in showButton and setEnabled rely on.
     */
    private final Map<Position, View> mViewMap = Maps.newHashMap();
    private Justify mJustify = Justify.CENTER;
    private int mRightCount;

    public GameOnHeader(Context context) {
        super(context);
    }

    public GameOnHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameOnHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static GameOnHeader inflate(Context context, ViewGroup parent) {
        return (GameOnHeader) LayoutInflater.from(context)
                .inflate(R.layout.gameon_header, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor nothing is looked up, so the views keep the state defined in the
        // layout.
        if (!isInEditMode()) {
            mHeader = findViewById(R.id.header);
            mTitleView = (TextView) findViewById(R.id.title);
            mSubTitleView = (TextView) findViewById(R.id.subtitle);
            mViewMap.put(Position.BACK, findViewById(R.id.lefticon));
            mViewMap.put(Position.R1, findViewById(R.id.right1));
            mViewMap.put(Position.R2, findViewById(R.id.right2));
            mViewMap.put(Position.R3, findViewById(R.id.right3));
            mViewMap.put(Position.TEXT, findViewById(R.id.text));
            mRightDivider = findViewById(R.id.right_divider);
            mBottomDivider = findViewById(R.id.bottom_divider);
            mTextHeader = (LinearLayout) findViewById(R.id.textheader);

            // Every slot starts GONE. The click lambda reads mListener only when tapped, so a
            // listener set after inflation still receives clicks, and with none set taps are
            // ignored.
            for (final Map.Entry<Position, View> entry : mViewMap.entrySet()) {
                entry.getValue().setVisibility(View.GONE);
                RXUtil.onClick(entry.getValue(), (v) -> {
                    if (mListener != null) {
                        mListener.onClick(this, entry.getKey());
                    }
                });
            }

            mTitleView.setVisibility(View.GONE);
            mSubTitleView.setVisibility(GONE);
            mRightDivider.setVisibility(View.GONE);
        }
    }

    public GameOnHeader setListener(Listener headerListener) {
        mListener = headerListener;
        return this;
    }

    /**
     * Also sets mGreenBg, which switches later setTitle, setSubtitle and showBackButton() calls to
     * white text and icons.
     */
    public GameOnHeader setGreenBackground() {
        mGreenBg = true;
        mHeader.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gameon_green));
        return this;
    }

    /**
     * Removes the bar's background but leaves mGreenBg as it was, so titles set later still use
     * white if setGreenBackground was called earlier.
     */
    public GameOnHeader setClearBackground() {
        mHeader.setBackground(null);
        return this;
    }

    /**
     * On an unknown colour id the error is logged and the current background stays.
     */
    public GameOnHeader setColorBackground(int colorRes) {
        try {
            int color = ContextCompat.getColor(getContext(), colorRes);
            mHeader.setBackgroundColor(color);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "invalid color resource: " + colorRes);
        }
        return this;
    }

    /**
     * Only resolves and stores the colour, which reaches the text on the next setTitle or
     * setSubtitle. A bad id is logged and leaves both mTextColor and mColorTitle unchanged.
     */
    public GameOnHeader setTextColor(int colorRes) {
        try {
            mTextColor = ContextCompat.getColor(getContext(), colorRes);
            mColorTitle = true;
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "invalid color resource: " + colorRes);
        }
        return this;
    }

    /**
     * Applied to the text header's gravity at once, through adjustTextJustification.
     */
    public GameOnHeader setTextJustification(Justify justification) {
        mJustify = justification;
        adjustTextJustification();
        return this;
    }

    public GameOnHeader showRightDivider() {
        return this;
    }

    public GameOnHeader showBottomDivider() {
        mBottomDivider.setVisibility(VISIBLE);
        return this;
    }

    public GameOnHeader setDividerColor(int resId) {
        mRightDivider.setBackgroundResource(resId);
        return this;
    }

    /**
     * resId is a string for TEXT, passed to setText, and a drawable for every other slot, passed
     * to setImageResource.
     */
    public GameOnHeader showButton(Position position, int resId) {
        Preconditions.checkNotNull(position, "position == null");
        if (position == Position.TEXT) {
            TextView view = (TextView) mViewMap.get(position);
            view.setVisibility(View.VISIBLE);
            view.setText(resId);
        } else {
            ImageView view = (ImageView) mViewMap.get(position);
            view.setVisibility(View.VISIBLE);
            view.setImageResource(resId);
        }
        return this;
    }

    /**
     * Looks up the resource in sResMap and shows it, then overrides the visibility. DUMMY becomes
     * INVISIBLE, so it keeps its width in the layout without being drawn.
     */
    public GameOnHeader showButton(Position position, Type type) {
        Preconditions.checkNotNull(position, "position == null");
        Preconditions.checkNotNull(type, "type == null");
        showButton(position, sResMap.get(type));
        View view = mViewMap.get(position);
        view.setVisibility((type == Type.DUMMY) ? INVISIBLE : View.VISIBLE);
        return this;
    }


    /**
     * Picks the white arrow when setGreenBackground was called before, otherwise the dark one.
     * showBackButton(boolean) lets the caller force the choice instead.
     */
    public GameOnHeader showBackButton() {
        ImageView view = (ImageView) mViewMap.get(Position.BACK);
        view.setVisibility(View.VISIBLE);
        view.setImageResource(mGreenBg ? R.drawable.icon_arrow_back_white :
                R.drawable.icon_arrow_back_dark);
        return this;
    }

    // adds an invisible placeholder on the empty side so the title stays centered
    public GameOnHeader balance() {
        // Only an unmatched pair changes anything. If BACK is VISIBLE and R1 is GONE, R1 gets an
        // INVISIBLE dummy of icon size. An INVISIBLE dummy does not count as visible, so calling
        // balance again just reapplies it.
        View l1 = mViewMap.get(Position.BACK);
        View r1 = mViewMap.get(Position.R1);
        boolean lvis = l1.getVisibility() == View.VISIBLE;
        boolean rvis = r1.getVisibility() == View.VISIBLE;
        if (lvis != rvis) {
            if (lvis) {
                showButton(Position.R1, Type.DUMMY);
            } else {
                showButton(Position.BACK, Type.DUMMY);
            }
        }
        return this;
    }

    public GameOnHeader showBackButton(boolean white) {
        ImageView view = (ImageView) mViewMap.get(Position.BACK);
        view.setVisibility(View.VISIBLE);
        view.setImageResource(white ? R.drawable.icon_arrow_back_white :
                R.drawable.icon_arrow_back_dark);
        return this;
    }

    /**
     * Uses GONE, so unlike a DUMMY the slot gives up its space in the layout.
     */
    public GameOnHeader hideButton(Position position) {
        Preconditions.checkNotNull(position, "position == null");
        mViewMap.get(position).setVisibility(GONE);
        return this;
    }

    /**
     * position must be an image slot, because the view is cast to ImageView.
     */
    public GameOnHeader setEnabled(Position position, boolean enabled) {
        Preconditions.checkNotNull(position, "position == null");
        ImageView view = (ImageView) mViewMap.get(position);
        view.setEnabled(enabled);
        return this;
    }

    /**
     * The colour is fixed at this point: a custom text colour wins, otherwise white on a green
     * background and dark gray elsewhere. A later setGreenBackground or setTextColor does not
     * recolour text that is already set.
     */
    public GameOnHeader setTitle(CharSequence title) {
        Preconditions.checkNotNull(title, "title == null");
        mTitleView.setVisibility(View.VISIBLE);
        mTitleView.setText(title);
        if (mColorTitle) {
            mTitleView.setTextColor(mTextColor);
        } else {
            mTitleView.setTextColor(ContextCompat.getColor(
                    getContext(), mGreenBg ? R.color.white : R.color.dark_gray));
        }
        return this;
    }

    /**
     * Hiding uses INVISIBLE, so the title keeps its space and the bar's layout does not shift.
     */
    public GameOnHeader showTitle(boolean show) {
        mTitleView.setVisibility(show ? VISIBLE : INVISIBLE);
        return this;
    }

    /**
     * Resolves the string and delegates, so the same colour rules apply.
     */
    public GameOnHeader setTitle(int resId) {
        setTitle(getContext().getString(resId));
        return this;
    }


    /**
     * size is in scaled pixels, so 18f gives 18sp.
     */
    public GameOnHeader setTitleSize(float size) {
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return this;
    }

    public GameOnHeader setTitleAlpha(float alpha) {
        mTitleView.setAlpha(alpha);
        return this;
    }

    public GameOnHeader setTitleCaps() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setAllCaps(true);

        return this;
    }

    /**
     * Same colour rules as setTitle, using the shared mTextColor.
     */
    public GameOnHeader setSubtitle(CharSequence title) {
        Preconditions.checkNotNull(title, "title == null");
        mSubTitleView.setVisibility(VISIBLE);
        mSubTitleView.setText(title);
        if (mColorTitle) {
            mSubTitleView.setTextColor(mTextColor);
        } else {
            mSubTitleView.setTextColor(ContextCompat.getColor(
                    getContext(), mGreenBg ? R.color.white : R.color.dark_gray));
        }
        return this;
    }


    public GameOnHeader setSubtitleSize(float size) {
        mSubTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return this;
    }

    /**
     * Replaces the text header's transition with one that has APPEARING and DISAPPEARING turned
     * off where the matching flag is true.
     */
    public GameOnHeader disableTitleAnimateLayout(boolean appearing, boolean disappearing) {
        // A new transition replaces any earlier one, so settings from previous calls are not kept.
        // Passing false for both gives a transition with every type enabled.
        LayoutTransition transition = new LayoutTransition();
        if (disappearing) transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        if (appearing) transition.disableTransitionType(LayoutTransition.APPEARING);
        mTextHeader.setLayoutTransition(transition);
        return this;
    }

    private void adjustTextJustification() {
        // The default is vertical and horizontal centring. OR-ing in LEFT keeps the vertical
        // centring while its horizontal bits cover CENTER_HORIZONTAL's, moving the text to the
        // left. Any other Justify value stays fully centred.
        int g = Gravity.CENTER;
        if (mJustify == Justify.LEFT) {
            g |= Gravity.LEFT;
        }
        mTextHeader.setGravity(g);
    }

}
