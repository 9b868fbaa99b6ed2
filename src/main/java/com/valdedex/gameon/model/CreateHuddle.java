/*
 * Huddle subclass that adds only a no-argument constructor and a Guava toString, which prints the
 * class name without any fields.
 */
package com.valdedex.gameon.model;

import android.annotation.SuppressLint;

import com.google.common.base.MoreObjects;

@SuppressLint("ParcelCreator")
public class CreateHuddle extends Huddle
{
    public CreateHuddle()
    {

    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .toString();
    }


}
