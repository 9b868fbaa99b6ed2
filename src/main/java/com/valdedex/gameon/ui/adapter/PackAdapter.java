/*
 * Supplies StickerPack entries to an AdapterView, one PackItem view per pack. replaceData swaps
 * the backing list and notifies observers, and getView reuses a recycled PackItem when one is
 * passed in or inflates a new one.
 */
package com.valdedex.gameon.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.ui.widget.PackItem;

import java.util.Collections;
import java.util.List;

public class PackAdapter extends BaseAdapter {

    private static final String TAG = PackAdapter.class.getSimpleName();


    /**
     * Starts as an empty list so counts are valid before replaceData runs.
     */
    private List<StickerPack> mList = Collections.emptyList();


    private final LayoutInflater mInflater;

    public PackAdapter(Context context, List<StickerPack> list) {
        mInflater = LayoutInflater.from(context);

        replaceData(list);
    }


    public void replaceData(List<StickerPack> list) {
        // Keeps the caller's list reference instead of copying it, so later changes to that list
        // show up on the next redraw.
        mList = list;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public StickerPack getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when the list is replaced.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convert, ViewGroup parent) {
        PackItem holder = (PackItem)convert;
        if (holder == null) {
            // Inflated with no parent, which is why the lint warning is suppressed; the root is
            // cast to PackItem, so pack_item must have one as its root.
            holder = (PackItem)mInflater.inflate(R.layout.pack_item, null);
        }

        // configure widgets
        holder.bind(getItem(position));

        return holder;
    }
}
