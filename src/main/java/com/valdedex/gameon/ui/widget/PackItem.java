package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;
import com.valdedex.gameon.model.StickerPack;

/**
 * Image view showing a sticker pack's smart-wheel icon; getPack() returns the pack from the last
 * bind, null before any.
 */
public class PackItem extends ImageView {

    private final String TAG = PackItem.class.getSimpleName();

    private StickerPack mPack;

    /* === Constructors === */

    public PackItem(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public PackItem(final Context context) {
        this(context, null, 0);
    }

    public PackItem(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /* === Getters === */

    public StickerPack getPack() {
        return mPack;
    }

    /* === Component Lifecycle === */

    public void bind(final StickerPack pack) {
        // pack must be non-null; Ion loads its icon (file, resource or URL) off the layout pass.
        mPack = pack;
        Ion.with(this).load(pack.getSmartWheelIcon());
    }

}
