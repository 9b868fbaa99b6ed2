/*
 * Backs a drag-and-drop list in which the user orders owned packs and splits them into a visible
 * group and a hidden group. replaceData lays out a VisibleSection header, the enabled packs, a
 * HiddenSection header, and then the disabled packs. onDrop moves a pack and sets its enabled flag
 * from the header above its new place. getOrderedPacks reads the final order back and reapplies
 * the flags. setDraggingPack marks the pack being dragged so that getView dims it.
 */
package com.valdedex.gameon.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.section.HiddenSection;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.section.VisibleSection;
import com.valdedex.gameon.ui.activity.ModelActivity;
import com.valdedex.gameon.ui.draganddrop.DropListener;
import com.valdedex.gameon.ui.widget.ShopItem;
import com.valdedex.gameon.util.Dump;
import com.valdedex.gameon.util.Log;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.List;

public class ShopMyStickersAdapter extends BaseAdapter implements DropListener {

    private static final String TAG = ShopMyStickersAdapter.class.getSimpleName();

    private static final int TYPE_COUNT = 3;

    /**
     * VisibleSection gets its own type, and its own layout, apart from other Section headers.
     */
    private static final int SECTION_VIEWTYPE = 0;
    private static final int PACK_VIEWTYPE = 1;
    private static final int VISIBLE_VIEWTYPE = 2;

    public static final float DRAGALPHA = 0.25f;

    /**
     * Holds Section headers and StickerPack objects in display order.
     */
    private final List<? super Object> mList = Lists.newArrayList();

    private final ModelActivity mActivity;
    private final LayoutInflater mInflater;
    private StickerPack mDraggingPack;
    /**
     * A copy of the last list given to replaceData, in its original order; drops reorder mList,
     * not this.
     */
    private List<StickerPack> mPacks;

    public ShopMyStickersAdapter(ModelActivity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Only clearing the pack redraws the list; setting one does not refresh by itself.
     */
    public void setDraggingPack(StickerPack pack) {
        mDraggingPack = pack;
        if (pack == null) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onDrop(int indexFrom, int indexTo) {
        // indexFrom must point at a pack; a header at that index fails the cast.
        final StickerPack pack = (StickerPack) mList.get(indexFrom);
        boolean oldEnabled = pack.isEnabled();

        // indexTo is applied after the removal. Example: [Visible, A, B, Hidden, C], drop 1→3
        // gives [Visible, B, Hidden, A, C]. isVisibleSection(3) then meets Hidden at index 2
        // first, so A becomes disabled.
        mList.remove(indexFrom);
        mList.add(indexTo, pack);

        pack.setEnabled(isVisibleSection(indexTo));

        oldEnabled = pack.isEnabled();

        notifyDataSetChanged();
    }

    /**
     * Flags run true until the HiddenSection header is passed, so [Visible, A, Hidden, B] enables
     * A and disables B. The pack objects themselves are changed, not copies.
     */
    public List<StickerPack> getOrderedPacks() {
        List<StickerPack> packs = Lists.newArrayList();
        boolean enabled = true;
        for(Object object : mList) {
            if(object instanceof HiddenSection) {
                enabled = false;
            }
            if(object instanceof StickerPack) {
                StickerPack pack = (StickerPack) object;
                pack.setEnabled(enabled);
                packs.add(pack);
            }
        }
        return packs;
    }

    public void replaceData(List<StickerPack> packs) {
        mPacks = Lists.newArrayList(packs);
        Dump.stickerPacks(packs, "MYSTICKERS");
        // Filtering keeps the relative order within each group.
        List<StickerPack> enabled = Lists.newArrayList(Collections2.filter(packs, (pack) -> pack.isEnabled()));
        List<StickerPack> disabled = Lists.newArrayList(Collections2.filter(packs, (pack) -> !pack.isEnabled()));
        mList.clear();
        mList.add(new VisibleSection(mActivity));
        mList.addAll(enabled);
        mList.add(new HiddenSection(mActivity));
        mList.addAll(disabled);
        notifyDataSetChanged();
    }

    public List<StickerPack> getPacks() {
        return mPacks;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable through the list; reordering goes through onDrop.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        // VisibleSection is a Section, so it must be tested first or it would get
        // SECTION_VIEWTYPE. Anything that is not a Section is treated as a pack.
        return object instanceof VisibleSection ? VISIBLE_VIEWTYPE :
               object instanceof Section ? SECTION_VIEWTYPE : PACK_VIEWTYPE;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Object item = getItem(position);
        int type = getItemViewType(position);
        switch (type) {
        case SECTION_VIEWTYPE:
            Section section = (Section) item;
            if (view == null) {
                view = mInflater.inflate(R.layout.event_section_centered, parent, false);
            }
            TextView sectionTitle = (TextView) view.findViewById(R.id.title);
            sectionTitle.setText(section.label);
            break;
        case PACK_VIEWTYPE:
            StickerPack pack = (StickerPack) item;
            ShopItem shopItem = (ShopItem) view;
            if (view == null) {
                shopItem = ShopItem.inflate(mActivity, parent);
            }
            shopItem.bind(mActivity, pack, false, "Shop Front");
            // Alpha is reset to 1 for every other pack, because a recycled tile may still be
            // dimmed.
            shopItem.setAlpha((mDraggingPack != null && (mDraggingPack.equals(pack))) ? DRAGALPHA : 1);
            view = shopItem;
            break;
        case VISIBLE_VIEWTYPE:
            section = (Section) item;
            if (view == null) {
                // The label is set only when the row is inflated, and a recycled view keeps its
                // earlier text.
                view = mInflater.inflate(R.layout.shop_visible_section, parent, false);
                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(section.label);
            }
            break;
        default:
            view = null;
            Log.e(TAG, "********** INVALID VIEWTYPE!!!");
        }
        return view;
    }

    /**
     * Scans upward from the slot just above indexTo, and the first header met decides. Index 0,
     * with nothing above it, counts as hidden.
     */
    private boolean isVisibleSection(int indexTo) {
        boolean visible = false;
        for (int i = indexTo - 1; i >= 0; i--) {
            if (mList.get(i) instanceof HiddenSection) {
                break;
            }
            if (mList.get(i) instanceof VisibleSection) {
                visible = true;
                break;
            }
        }
        return visible;
    }
}
