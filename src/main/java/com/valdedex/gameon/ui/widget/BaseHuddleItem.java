/*
 * Binds a huddle model to a checkable list cell. bind fills the name view and loads the avatar
 * through Ion, with the same placeholder shown while loading and on failure. It then sets the type
 * icon when the layout has one, and ends with the base class bind so the checked state is rendered
 * over the filled views. setPublic only changes what the next bind shows, so it has to be called
 * before bind.
 */
package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Huddle;
import com.google.common.base.Preconditions;

/**
 * A huddle cell: its avatar (id avatar), name (id name) and, once setPublic was called, the
 * public or private icon (id type_icon, optional).
 */
public abstract class BaseHuddleItem extends CheckableItem {

    private Huddle mHuddle;
    private boolean mShowType;

    public BaseHuddleItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows whether each huddle is public or private. */
    public void setPublic() {
        mShowType = true;
    }

    public void bind(Huddle huddle) {
        // A null huddle throws NullPointerException here, before any view or the stored huddle
        // changes.
        Preconditions.checkNotNull(huddle, "huddle == null");
        mHuddle = huddle;

        ((TextView) findViewById(R.id.name)).setText(huddle.getName());
        Ion.with((ImageView) findViewById(R.id.avatar))
                .placeholder(R.drawable.huddle_square_placeholder)
                .error(R.drawable.huddle_square_placeholder)
                .load(huddle.getAvatarURL());

        // Layouts without type_icon skip this block. The icon image is set even when hidden, so a
        // later bind after setPublic shows the right one.
        ImageView type = (ImageView) findViewById(R.id.type_icon);
        if (type != null) {
            type.setVisibility(mShowType ? View.VISIBLE : View.GONE);
            type.setImageResource(huddle.isPublicValue() ? R.drawable.icon_huddle_public : R.drawable.icon_huddle_private);
        }
        // Comes last so the render hooks see the views already filled for the new huddle.
        bind();
    }

    public Huddle getHuddle() {
        return mHuddle;
    }

    /**
     * Checked and unchecked look the same here; only the drawable state from the base class can
     * differ.
     */
    @Override
    protected void renderChecked() {
    }

    @Override
    protected void renderUnchecked() {
    }
}
