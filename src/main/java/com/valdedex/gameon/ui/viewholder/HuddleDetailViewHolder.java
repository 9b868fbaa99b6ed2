/*
 * Fills a huddle's header: its avatar, name, description and public or private type. The avatar
 * loads asynchronously through Ion, cropped square by CropSquareTransform, with a square
 * placeholder shown until it arrives. Only one of the two description views is visible: the real
 * description when there is one, or else a fallback string whose wording depends on whether the
 * viewer is an admin. The public flag picks both the type icon and its label, so the two agree.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.valdedex.gameon.ui.widget.TextView;
import com.valdedex.gameon.util.CropSquareTransform;
import com.valdedex.gameon.util.StringUtil;
import com.google.common.base.Preconditions;
import com.koushikdutta.ion.Ion;

public class HuddleDetailViewHolder extends GameOnViewHolder {

    private static final String TAG = HuddleDetailViewHolder.class.getSimpleName();

    public HuddleDetailViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(Huddle huddle) {
        Preconditions.checkNotNull(huddle, "huddle == null");

        ImageView avatar = (ImageView) itemView.findViewById(R.id.avatar);

        Ion.with(avatar)
            .placeholder(R.drawable.huddle_square_placeholder)
            .transform(CropSquareTransform.singleton())
            .load(huddle.getAvatarURL());

        TextView name = (TextView) itemView.findViewById(R.id.huddle_name);
        name.setText(huddle.getName());

        TextView description = (TextView) itemView.findViewById(R.id.huddle_description);
        TextView emptyDescription = (TextView) itemView.findViewById(R.id.add_description);

        // An empty description shows huddle_empty_description to admins and nodescription to
        // everyone else, in the add_description view instead of the description view.
        if (StringUtil.isEmpty(huddle.getDescription())) {
            if (huddle.isAdminValue()) {
                emptyDescription.setText(itemView.getResources().getString(R.string.huddle_empty_description));
            } else {
                emptyDescription.setText(itemView.getResources().getString(R.string.nodescription));
            }

            emptyDescription.setVisibility(View.VISIBLE);
            description.setVisibility(View.GONE);
        } else {
            emptyDescription.setVisibility(View.GONE);
            description.setVisibility(View.VISIBLE);
            description.setText(huddle.getDescription());
        }

        ImageView typeIcon = (ImageView) itemView.findViewById(R.id.type_icon);
        typeIcon.setImageResource(huddle.isPublicValue() ?
                R.drawable.icon_huddle_public : R.drawable.icon_huddle_private);

        TextView typeText = (TextView) itemView.findViewById(R.id.type_text);
        typeText.setText(huddle.isPublicValue() ? itemView.getContext().getString(R.string.public_huddle)
                : itemView.getContext().getString(R.string.private_huddle));
    }
}
