/*
 * Plain public-field holder for the sticker, pack id, pack name and image URL strings, with a
 * toString that skips null fields.
 */
package com.valdedex.gameon.model;

import com.google.common.base.MoreObjects;

public class LegacyStickerInfo {
  public String sticker;
  public String packId;
  public String packName;
  public String imageURL;

  @Override
  public String toString() {
    return MoreObjects
            .toStringHelper(this)
            .omitNullValues()
            .add("sticker", sticker)
            .add("pack", packId)
            .add("packName", packName)
            .add("imageURL", imageURL)
            .toString();
  }
}
