package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.valdedex.gameon.controller.ShopController;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.model.StickerPair;
import com.google.common.base.Optional;

/**
 * Image view showing one sticker of the wheel; getSticker() returns the sticker of the last bind.
 */
public class StickerItem extends ImageView {

    private Sticker mSticker;

    public StickerItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public StickerItem(final Context context) {
        this(context, null, 0);
    }

    public StickerItem(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Sticker getSticker() {
        return mSticker;
    }

    /**
     * The preview comes from the owned pack (its local copy or its base URL), else from the
     * sticker's own preview URL.
     */
    public void bind(ShopController shop, Sticker sticker) {
        mSticker = sticker;
        Optional<StickerPair> pair = shop.getStickerPair(sticker.getId());
        String url = pair.isPresent() ? pair.get().pack().getStickerPreview(sticker.getId()) : sticker.getPreviewURL();
        // Ion loads the pack's local files and the server's images alike, off the layout pass.
        if (url != null) {
            Ion.with(this).load(url);
        } else {
            setImageDrawable(null);
        }
    }
}
