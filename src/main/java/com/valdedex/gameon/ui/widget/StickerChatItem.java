package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdedex.gameon.model.Chat;
import com.valdedex.gameon.model.Sticker;

import pl.droidsonroids.gif.GifDrawable;
import rx.Subscription;

/**
 * Root of a chat sticker row. It holds the row's binding and playback state, so a recycled row
 * knows what it shows and whether its GIF is playing.
 */
public class StickerChatItem extends RelativeLayout {

    public enum PlayStatus { NONE, PLAYING }

    public ImageView imageView;
    public View spinnerView;
    public Sticker sticker;
    public Chat chat;
    public int position;
    public int layoutId;
    public PlayStatus play = PlayStatus.NONE;
    /** Timer that reveals the spinner when loading is slow. */
    public Subscription spinnerSub;
    public String url;
    public String previewUrl;
    public String packid;
    public GifDrawable gd;

    public StickerChatItem(Context context) {
        this(context, null);
    }

    public StickerChatItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerChatItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isPlaying() {
        return play == PlayStatus.PLAYING;
    }

    public void startPlaying() {
        play = PlayStatus.PLAYING;
    }

    public void donePlaying() {
        play = PlayStatus.NONE;
    }
}
