/*
 * Pairs a StickerPack with a Sticker and exposes them as pack() and sticker() instead of Pair's
 * first and second.
 */
package com.valdedex.gameon.model;

import android.util.Pair;

public class StickerPair extends Pair<StickerPack, Sticker> {

    public StickerPair(StickerPack pack, Sticker sticker) {
        super(pack, sticker);
    }

    public StickerPack pack() {
        return first;
    }

    public Sticker sticker() {
        return second;
    }

}
