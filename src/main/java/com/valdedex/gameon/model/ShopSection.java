/*
 * Models one shop section read from JSON, with unknown fields skipped: the inherited Event id
 * doubles as the section id, exposed as section, and name and packs are its own values.
 */
package com.valdedex.gameon.model;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("ParcelCreator")
public class ShopSection extends Event {

    private String name;
    private ImmutableList<StickerPack> packs;

    @Override
    public String toString()  {
        return MoreObjects.toStringHelper(this).omitNullValues()
                .add("section", getId())
                .add("name", name)
                .add("packs", packs)
                .toString();
    }

    public String getSection() {
        return getId();
    }

    public void setSection(String sectionId) {
        setId(sectionId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImmutableList<StickerPack> getPacks() {
        return packs;
    }

    /**
     * ImmutableList.copyOf throws on a null array or on any null element, so every pack in the
     * array must be present.
     */
    public void setPacks(StickerPack[] packs) {
        this.packs = ImmutableList.copyOf(packs);
    }

}
