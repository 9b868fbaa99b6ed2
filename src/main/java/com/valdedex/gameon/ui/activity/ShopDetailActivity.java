/*
 * Shows one sticker pack, chosen by the "packid" extra, as its ad item above its stickers laid out
 * in centred rows. A spinner shows from onPostCreate until the pack arrives, and both views stay
 * hidden until then. Each onResume reloads the pack on the main thread, bound to the activity
 * lifecycle. Back finishes with a rightward animation, while close sets RESULT_OK first.
 */
package com.valdedex.gameon.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.Sticker;
import com.valdedex.gameon.model.StickerPack;
import com.valdedex.gameon.ui.widget.GameOnHeader;
import com.valdedex.gameon.ui.widget.ShopAdItem;
import com.valdedex.gameon.ui.widget.StickerView;
import com.valdedex.gameon.util.DefaultObserver;
import com.valdedex.gameon.util.Utils;

import rx.android.schedulers.AndroidSchedulers;

public class ShopDetailActivity extends ModelActivity {
	private final String TAG = ShopDetailActivity.class.getSimpleName();

	private ShopAdItem mShopAdItem;
	private GameOnHeader mHeaderView;
	private FrameLayout mFrame;
	private View mScrollView;
	private String mFrom, mPackId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default result is canceled, so leaving by back does not trigger a caller's RESULT_OK
		// handling.
		setResult(RESULT_CANCELED, null);
		mFrom = getIntent().getStringExtra("go_from");
		mPackId = getIntent().getStringExtra("packid");
		setContentView(R.layout.activity_shop_detail);
		
		mHeaderView = (GameOnHeader) findViewById(R.id.header);
		mFrame = (FrameLayout) findViewById(R.id.details);
		mScrollView = findViewById(R.id.scroll);

		mShopAdItem = (ShopAdItem) findViewById(R.id.shop_ad_detail);
		mShopAdItem.setVisibility(View.GONE);
		
		mScrollView.setVisibility(View.GONE);

		mHeaderView.setGreenBackground().setTitle(R.string.shop_details).showBackButton().showButton(GameOnHeader.Position.R1, GameOnHeader.Type.CLOSE_WHITE)
		.setListener((view, type) -> {
			switch (type) {
			case BACK:
				finish();
				animateActivityRight();
				break;
			case R1:
				setResult(RESULT_OK, null);
				finish();
				break;
			default:
				break;
			}
		});


	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		showSpinner();

	}

	@Override
	public void onResume() {
		super.onResume();
		
		loadStickerPack();
	}

	private void loadStickerPack() {
		mApp.shop().getStickerPackObs(mPackId).compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
		.doOnNext(pack -> {
			// True when the pack is not yet owned.
			boolean getFree = !mApp.shop().isPackOwned(pack.getId());
			View button = mShopAdItem.findViewById(R.id.buybutton);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
			lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			mShopAdItem.bind(this, pack, mFrom, getFree);
			// layoutStickers depends on mFrame.getWidth(), which is 0 before layout, so it is
			// handed to Utils.observeViewTree for the frame instead of being run here.
			Utils.observeViewTree(mFrame, v -> layoutStickers(pack));
			hideSpinner();
			mShopAdItem.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.VISIBLE);
		}).subscribe(DefaultObserver.empty());
	}

	/**
	 * Each sticker is scaled to the fixed height (width = height * w / h) and packed into rows,
	 * and a row's spare width is split into equal gaps. The pack must hold at least one sticker
	 * with a nonzero height. Example: frame 1000, height 100, sideMargin 45, stickers 200x100:
	 * rows take 200, 400, 600 and 800, then 800+200+45 fails, so the row holds 4 with gaps
	 * (1000-800)/5 = 40 at x = 40, 280, 520, 760.
	 */
	private void layoutStickers(StickerPack pack) {
		int y = 0, thisRowStart = 0, thisRowEnd = 0;
		int height = (int) getResources().getDimension(R.dimen.shop_sticker_height);
		int sideMargin = (int) (mApp.getDP() * 15);
		int topMargin = (int) (mApp.getDP() * 20);
		int frameWidth = mFrame.getWidth();
		int rowWidth = 0;

		// Cleared first because every onResume reload lays the stickers out again, and without
		// this they would pile up.
		mFrame.removeAllViews();


		do {
			Sticker s = pack.getStickers().get(thisRowEnd);
			int width = (height * s.getWidth()) / s.getHeight();
			// The side margin is reserved once per row, not once per sticker.
			// A sticker too wide for any row still gets a row of its own.
			boolean rowfits = ((rowWidth + width + sideMargin) < frameWidth || thisRowEnd == thisRowStart) ? true : false;
			if(rowfits) {
				rowWidth += width;
				thisRowEnd++;

			}

			// On a failed fit thisRowEnd is not advanced, so the rejected sticker is tried again
			// as the first of the next row.
			if(!rowfits || thisRowEnd >= pack.getStickers().size()) {
				// row is done, layout items.
				int itemCount = thisRowEnd - thisRowStart;
				// Integer division leaves any remainder on the right; a lone sticker wider than
				// the frame gives a negative gap.
				int space = (frameWidth - rowWidth) / (itemCount + 1);
				int x = space;
				for(int a = thisRowStart; a < thisRowEnd; a++) {
					Sticker ss = pack.getStickers().get(a);
					int w = (height * ss.getWidth()) / ss.getHeight();
					addView(pack, pack.getStickers().get(a), x, y, w, height);
					x += (space + w);
				}
				
				rowWidth = 0;
				thisRowStart = thisRowEnd;
				y+= (height + topMargin);
			}


		}while(thisRowEnd < pack.getStickers().size());
	}

	private void addView(StickerPack pack, Sticker sticker, int x, int y, int width, int height) {
		StickerView view = StickerView.inflate(this, mFrame);
		view.bind(pack, sticker);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
		// Stickers are placed absolutely through the left and top margins within the FrameLayout.
		lp.leftMargin = x;
		lp.topMargin = y;
		mFrame.addView(view, lp);
	}
}
