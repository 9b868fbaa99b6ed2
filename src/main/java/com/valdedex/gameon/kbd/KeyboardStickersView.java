/*
 * Lays a sticker pack out as rows of image views inside a frame layout, and passes taps and long
 * presses on them to a listener. setPack stores the pack and listener, then fits stickers into
 * rows from the view's current inner width. It hands each placed sticker to the private addView,
 * which builds the image view, starts its preview load and attaches the touch handlers. Those
 * handlers read mPack and mListener when the touch happens, so a later setPack changes what
 * existing views report.
 */
package com.valdedex.gameon.kbd;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.util.RXUtil;
import com.koushikdutta.ion.Ion;

public class KeyboardStickersView extends FrameLayout {
    private final String TAG = KeyboardStickersView.class.getSimpleName();
    private final Context mContext;
    private StickerPack mPack;
    private Listener mListener;

    
    public KeyboardStickersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }
    
    public KeyboardStickersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public KeyboardStickersView(Context context) {
        this(context, null);
    }
    
    public void setPack(StickerPack pack, Listener listener) {
        mPack = pack;
        mListener = listener;
        
        // Inner width is zero before the view has been laid out; then the pack and listener are
        // stored but no views are built or removed.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width == 0 || mPack.getStickers() == null)
            return;

        int size = mPack.getStickers().size();
        int top = 0;
        int h = getResources().getDimensionPixelSize(R.dimen.kbd_sticker_height);
        int hmargin = getResources().getDimensionPixelSize(R.dimen.kbd_sticker_hmargin);
        int vmargin = getResources().getDimensionPixelSize(R.dimen.kbd_sticker_vmargin);
        int start = 0;
        int end = 0;
        int length = 0;
        
        // Old sticker views are cleared only once the layout can proceed, so an early return above
        // leaves the previous stickers showing.
        removeAllViews();
        if (size == 0)
            return;
        // Lay stickers out in rows of equal height, spreading the free space evenly
        do {
            Sticker sticker = mPack.getStickers().get(end);
            // Sticker width scaled to the fixed row height, keeping its aspect ratio; e.g. h=100
            // and a 200x100 sticker give len=200, with integer division truncating.
            int len = h * sticker.getWidth() / sticker.getHeight();
            // a row always takes at least one sticker
            boolean show = (length + len + hmargin) <= width || end == start;
            if (show) {
                length += len;
                end++;
            }
            // The row closes when a sticker did not fit, in which case end is not advanced and
            // that sticker starts the next row, or when every sticker has been placed.
            if (!show || end >= size) {
                int count = end - start;
                // Leftover width is split into count+1 equal gaps at both edges and between
                // stickers; e.g. width 600 with two 200-wide stickers gives space 66, placing them
                // at left 66 and 332.
                int space = (width - length) / (count + 1);
                int left = space;
                for (int i = start; i < end; i++) {
                    sticker = mPack.getStickers().get(i);
                    len = h * sticker.getWidth() / sticker.getHeight();
                    addView(mPack.getStickers().get(i), left, top, len, h);
                    left += space + len;
                }
                length = 0;
                start = end;
                // The next row starts one row height plus the vertical margin lower.
                top += h + vmargin;
            }
        } while (end < size);
    }

    /**
     * Places one sticker at an absolute offset through layout margins, loads its preview URL from
     * the pack into the view with Ion, and attaches the click handlers.
     */
    private void addView(final Sticker sticker, final int left, final int top, final int width, final int height) {
        final ImageView imageView = new ImageView(mContext);
        final String url = mPack.getStickerPreview(sticker.getId());

        Ion.with(imageView).load(url);

        LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        addView(imageView, layoutParams);

        RXUtil.onClick(imageView, v -> {
            if (mListener != null) {
                mListener.onClickSticker(mPack, sticker);
            }
        });
        imageView.setOnLongClickListener(v -> {
            if (mListener != null) {
                mListener.onLongClickSticker(mPack, sticker);
            }
            // Returning true consumes the long press, so it does not also fire the click handler.
            return true;
        });
    }


    /**
     * Receives the pack and sticker the user tapped or long-pressed.
     */
    public interface Listener {
        void onClickSticker(StickerPack pack, Sticker sticker);
        void onLongClickSticker(StickerPack pack, Sticker sticker);
    }
}
