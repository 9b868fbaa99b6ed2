/*
 * Binds a section header row. The title comes from a resource id or a plain label, and both action
 * widgets are hidden. When actions are requested and both widgets exist, the widget matching the
 * section's action is shown and the SectionView is wired. bindLetter fills a letter header
 * instead, and getSection returns the section from the last bind.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.ui.widget.TextView;
import com.google.common.base.Preconditions;

public class SectionViewHolder extends GameOnViewHolder {

    private static final String TAG = SectionViewHolder.class.getSimpleName();

    // data
    private Section mSection;

    public SectionViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(Section section, boolean actions, SectionView.OnClickActionListener listener) {

        Preconditions.checkNotNull(section, "section == null");

        mSection = section;

        TextView title = (TextView) itemView.findViewById(R.id.title);
        // A labelId of -1 means there is no resource id. The resource path is taken only when the
        // item view itself is a SectionView; otherwise the plain label goes into the title
        // TextView.
        if (section.labelId != -1 && itemView instanceof SectionView) {
            SectionView sectionView = (SectionView) itemView;
            sectionView.setTitle(section.labelId);
        } else {
            title.setText(section.label);
        }

        ImageView actionButton = (ImageView) itemView.findViewById(R.id.action);
        TextView editText = (TextView) itemView.findViewById(R.id.action_text);
        // Both widgets are hidden first, so a recycled row does not keep an action from its
        // previous section. Either widget may be missing from the layout, hence the null checks.
        if (actionButton != null) {
            actionButton.setVisibility(View.INVISIBLE);
        }
        if (editText != null) {
            editText.setVisibility(View.INVISIBLE);
        }

        // For example, with actions true, SEEALL swaps in the green more icon and shows it, while
        // EDIT shows only the text. If either widget is missing, the SectionView is not wired at
        // all.
        if (actions && editText != null && actionButton != null) {
            SectionView sectionView = (SectionView) itemView.findViewById(R.id.section);
            sectionView.setSection(section);
            sectionView.setOnClickActionListener(listener);

            switch (section.action) {
                case COLLAPSED:
                    sectionView.setExpanded(false);
                    actionButton.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.INVISIBLE);
                    break;
                case EXPANDED:
                    sectionView.setExpanded(true);
                    actionButton.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.INVISIBLE);
                    break;
                case NONE:
                    actionButton.setVisibility(View.INVISIBLE);
                    editText.setVisibility(View.INVISIBLE);
                    break;
                case SEEALL:
                    actionButton.setImageResource(R.drawable.icon_more_green);
                    actionButton.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.INVISIBLE);
                    break;
                case EDIT:
                    actionButton.setVisibility(View.INVISIBLE);
                    editText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public void bindLetter(String letter) {

        TextView sectionView = (TextView) itemView.findViewById(R.id.section_text);

        // A null letter hides the text with GONE, so it takes no space. A non-null letter sets the
        // text but does not restore visibility.
        if (letter != null) {
            sectionView.setText(letter);
        } else {
            sectionView.setVisibility(View.GONE);
        }

    }

    public Section getSection() {
        return mSection;
    }

}
