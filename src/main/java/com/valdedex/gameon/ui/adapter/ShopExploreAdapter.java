/*
 * Feeds the shop front list from one flat list that mixes sections and sticker packs, where each
 * list position is exactly one row. replaceSections flattens the sections into that list, while
 * replacePacks fills it with bare packs. getItemViewType sorts each entry by its runtime type and
 * the "promoted" id, and getView builds or reuses the matching row: a looping slideshow, a section
 * header with a see-all action, or a pack tile. Taps on slides and headers first check
 * connectivity, then open the detail or tag screen with a left slide animation.
 */
package com.valdedex.gameon.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdedex.gameon.GameOnApplication;
import com.valdedex.gameon.R;
import com.valdedex.gameon.model.ShopSection;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.section.Section;
import com.valdedex.gameon.ui.activity.ModelActivity;
import com.valdedex.gameon.ui.fragment.ShopAdPagerFragment;
import com.valdedex.gameon.ui.widget.SectionView;
import com.valdedex.gameon.ui.widget.ShopItem;
import com.valdedex.gameon.ui.widget.SlideViewPager;
import com.valdedex.gameon.util.Launch;
import com.valdedex.gameon.util.Log;
import com.google.common.collect.Lists;

import java.util.List;

public class ShopExploreAdapter extends BaseAdapter {

	private final static String TAG = ShopExploreAdapter.class.getSimpleName();
	
	/**
	 * Type values must stay in 0..TYPE_COUNT-1, because the list view uses them to pick which pool
	 * of recycled views to reuse.
	 */
	private static final int PROMOTED_VIEWTYPE = 0;
	private static final int SECTION_VIEWTYPE = 1;
	private static final int PACK_VIEWTYPE = 2;
	private static final int TYPE_COUNT = 3;
	
	/**
	 * Holds ShopSection and StickerPack objects in display order.
	 */
	private final List<Object> mList = Lists.newArrayList();
	private final Fragment mFragment;
	private final LayoutInflater mInflater;
	private final GameOnApplication mApp;
	/**
	 * Source label handed to every pack row's bind call.
	 */
	private final String mFrom;

	public ShopExploreAdapter(Fragment fragment, String from) {
		mApp = GameOnApplication.getInstance();
		mFragment = fragment;
        mFrom = from;
		mInflater = LayoutInflater.from(mFragment.getContext());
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

    /**
     * Example: promoted with 3 packs, "New" with 5, "Top" with 1 gives [promoted, New, New pack 0,
     * New pack 1, Top, Top pack 0], which is 6 rows. An empty promoted section is dropped, but an
     * empty ordinary section still adds its header.
     */
    public void replaceSections(List<ShopSection> sections) {
        // Go through each section and pull out the top two packs
        mList.clear();
        for(ShopSection section : sections) {
            if(section.getId().equals("promoted")) {
                if(!section.getPacks().isEmpty()) {
                    mList.add(section);
                }
            } else {
                mList.add(section);
                List<StickerPack> packs = section.getPacks();
                if(packs.size() > 0) mList.add(packs.get(0));
                if(packs.size() > 1) mList.add(packs.get(1));
            }
        }
        notifyDataSetChanged();
	}

	public void replacePacks(List<StickerPack> packs) {
		mList.clear();
		mList.addAll(packs);
		notifyDataSetChanged();
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Header rows are not selectable through the list; their see-all tap is wired inside the row
	 * in getView.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != SECTION_VIEWTYPE;
	}
	
	@Override
	public int getItemViewType(int position) {
		Object object = mList.get(position);
		if(object instanceof ShopSection && ((ShopSection)object).getId().equals("promoted")) {
			return PROMOTED_VIEWTYPE;
		} else if(object instanceof ShopSection) {
			return SECTION_VIEWTYPE;
		} else if(object instanceof StickerPack) {
			return PACK_VIEWTYPE;
		} else {
			// Only reached for an entry that is neither kind; getView then falls to its default
			// branch and returns null.
			return -1;
		}
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
        final Object item = getItem(position);
		int type = getItemViewType(position);
		Log.i(TAG, "type: %s item: %s", type, item);
		switch (type) {
		case PROMOTED_VIEWTYPE:
            // A recycled view here always came from a PROMOTED_VIEWTYPE row, so the cast matches;
            // null means a new pager must be inflated.
            SlideViewPager pager = (SlideViewPager) view;
            if(pager == null) {
                pager = SlideViewPager.inflate(mFragment.getContext(), parent);
                view = pager;
            }
            ShopSection promotedSection = (ShopSection)item;
            // A new pager adapter is built on each bind; it uses the fragment's child manager, so
            // the slide fragments are nested in the hosting fragment.
            final ShopAdPagerAdapter adapter = new ShopAdPagerAdapter(mFragment.getChildFragmentManager());
            pager.setAdapter(adapter);
            adapter.replaceData(promotedSection.getPacks());
            // The pager index can be far larger than the pack count because the pager reports an
            // endless count; getData wraps it back with a modulo.
            pager.setOnItemClickListener((i) -> {
                if(mApp.isConnectedToast(mFragment.getActivity())) {
                    StickerPack pack = adapter.getData(i);
                    Launch.shopDetailActivity(mFragment.getActivity(), pack.getId(), "Shop Front");
                    ((ModelActivity)mFragment.getActivity()).animateActivityLeft();
                }
            });
            pager.continueSlideShow();
			break;
        case SECTION_VIEWTYPE:
            final ShopSection section = (ShopSection) item;
            if(view == null) {
                view = mInflater.inflate(R.layout.section_view, parent, false);
                // Padding is cleared only at inflation, and recycled header views keep it.
                view.findViewById(R.id.section_layout).setPadding(0, 0, 0, 0);
            }
            // The Section model is rebuilt from the name on every bind; its see-all action opens
            // the tag screen for section.getSection().
            Section sec = new Section(section.getName()).setAction(Section.Action.SEEALL);
            SectionView sectionView = (SectionView)view;
            sectionView.setSection(sec);
            sectionView.setTitle(section.getName());
            sectionView.setOnClickActionListener((v, clickedSection) -> {
                if(mApp.isConnectedToast(mFragment.getContext())) {
                    Launch.shopTagActivity(mFragment.getActivity(), section.getSection(), section.getName());
                    ((ModelActivity)mFragment.getActivity()).animateActivityLeft();
                }
            });
			break;
		case PACK_VIEWTYPE:
			StickerPack pack = (StickerPack) item;
			// Casting a null view yields null, so the null check below still works; in that case a
			// new tile replaces it.
			ShopItem shopItem = (ShopItem) view;
			if (view == null) {
				shopItem = ShopItem.inflate(mFragment.getContext(), parent);
			}
			shopItem.bind(mFragment.getActivity(), pack, true, mFrom);
			view = shopItem;
			break;
        default:
			view = null;
			Log.e(TAG, "********** INVALID VIEWTYPE!!!");
		}
		return view;
	}
	
	/**
	 * getFragment receives an index already wrapped into range by SlideViewPagerAdapter.getItem,
	 * so getData(i) is a direct lookup.
	 */
	class ShopAdPagerAdapter extends SlideViewPagerAdapter<StickerPack> {
		public ShopAdPagerAdapter(FragmentManager fm) {
			super(fm);
		}	
		@Override
		public Fragment getFragment(int i) {
			return ShopAdPagerFragment.newInstance(getData(i), "Shop Front");
		}
	}
}
