package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.User;
import com.valdedex.gameon.util.RoundAvatarTransform;
import com.valdedex.gameon.util.StringUtil;

/**
 * A round avatar loaded from a URL, with a grey disc while there is none. A highlighted avatar
 * (an admin's, or the one being edited) gets a green ring.
 */
public class AvatarItem extends FrameLayout {

    public enum State { PLAIN }

    private final ImageView mImage;

    public AvatarItem(Context context) {
        this(context, null);
    }

    public AvatarItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mImage = new ImageView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void bind(User user, boolean highlight) {
        bind(user, State.PLAIN, highlight);
    }

    public void bind(User user, State state) {
        bind(user, state, false);
    }

    public void bind(User user, State state, boolean highlight) {
        bind(user.getAvatarURL(), user.getFullName(), state, highlight);
    }

    public void bind(String url, String name, State state) {
        bind(url, name, state, false);
    }

    /** url may be a web or a file URL; without one the placeholder shows. */
    public void bind(String url, String name, State state, boolean highlight) {
        setContentDescription(name);
        setForeground(highlight ? disc(R.color.transparent, R.color.gameon_green) : null);
        if (StringUtil.isEmpty(url)) {
            setPlaceholder();
            return;
        }
        mImage.setBackground(null);
        Ion.with(mImage)
                .placeholder(disc(R.color.light_gray, 0))
                .error(disc(R.color.light_gray, 0))
                .transform(RoundAvatarTransform.singleton())
                .load(url);
    }

    public void setPlaceholder() {
        mImage.setBackground(null);
        mImage.setImageDrawable(disc(R.color.light_gray, 0));
    }

    /** A blank avatar that invites to sign in. */
    public void setNotLoggedIn() {
        setForeground(null);
        mImage.setBackground(null);
        mImage.setImageResource(R.drawable.icon_blank_avatar_add_list);
    }

    /** The settings icon on a green disc, for messages of the huddle's bot. */
    public void bindAsBotSettings() {
        setForeground(null);
        mImage.setBackground(disc(R.color.gameon_green, 0));
        mImage.setImageResource(R.drawable.navigation_bar_settings_icon_white);
    }

    /** An oval of the given fill, with a ring of ringColor unless it is 0. */
    private GradientDrawable disc(int fillColor, int ringColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(ContextCompat.getColor(getContext(), fillColor));
        if (ringColor != 0) {
            d.setStroke(Math.round(2 * getResources().getDisplayMetrics().density),
                    ContextCompat.getColor(getContext(), ringColor));
        }
        return d;
    }
}
