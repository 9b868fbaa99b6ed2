/*
 * Binds a topic to a checkable pill Button that makes up the whole row. A null topic turns the row
 * into a non-clickable placeholder at least 80 dp wide. Otherwise the topic is stored as the
 * view's tag, and its name, checked and enabled state are applied before the shared click listener
 * is attached.
 */
package com.valdedex.gameon.ui.viewholder;

import android.view.View;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.model.Topic;
import com.valdedex.gameon.ui.widget.Button;
import com.valdedex.gameon.util.RXUtil;

public class TopicViewHolder extends GameOnViewHolder {
    private static final String TAG = TopicViewHolder.class.getSimpleName();

    public TopicViewHolder(View itemView){
        super(itemView);
    }

    public void bind(Topic topic, View.OnClickListener listener, boolean checked, boolean enabled) {
        Button pill = (Button) itemView;
        // The placeholder path returns before the tag, text and listener are set, so none of them
        // are updated for a null topic.
        if (topic == null){
            pill.setMinimumWidth(GameOnApplication.getInstance().getDPInt(80));
            pill.setClickable(false);
            return;
        }
        // The tag lets the single shared listener tell which topic's pill was clicked.
        itemView.setTag(topic);
        pill.setText(topic.getName());
        pill.setChecked(checked);
        pill.setEnabled(enabled);
        RXUtil.onClick(pill, listener);
    }

}
