package com.valdedex.gameon.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.valdedex.gameon.R;

import java.util.HashMap;
import java.util.Map;

/**
 * TextView that takes its font from an asset path given as index 0 of R.styleable.TextView.
 */
public class TextView extends android.widget.TextView {

    /** Shared by all instances and keyed by asset path, so each font is created once. */
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();

    public TextView(Context context) {
        this(context, null);
    }

    public TextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode())
            return;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextView);
        String assetPath = a.getString(0);
        a.recycle();

        // Without the attribute the default typeface stays.
        if (assetPath != null) {
            Typeface typeface = sTypefaces.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                sTypefaces.put(assetPath, typeface);
            }
            setTypeface(typeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
        }
    }
}
