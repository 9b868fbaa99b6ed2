/*
 * Shop list item that fills its name, description, limited-edition badge, background image and buy
 * button from a StickerPack, then hands over to the base item's bind. Views are looked up once
 * after inflation, and a subscription field is unsubscribed when the view leaves the window.
 */
package com.valdedex.gameon.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdedex.gameon.R;
import com.valdedex.gameon.model.StickerPack;
import com.koushikdutta.ion.Ion;

import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class ShopAdItem extends EventItem {
    private final String TAG = ShopAdItem.class.getSimpleName();

    private ImageView mBackgroundView;
    private TextView mNameView;
    private TextView mDescView;
    private ShopButton mShopButton;
    private View mLimitedEdition;
    private final Subscription mSub = Subscriptions.empty();

    public ShopAdItem(Context context) {
        super(context);
    }

    public ShopAdItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShopAdItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static ShopAdItem inflate(Context context, ViewGroup parent) {
        return (ShopAdItem) LayoutInflater.from(context).inflate(R.layout.shop_ad_item, parent, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Outside the layout editor only; bind dereferences these views, so it needs a real
        // inflation first.
        if (!isInEditMode()) {
            mBackgroundView = (ImageView) findViewById(R.id.background);
            mNameView = (TextView) findViewById(R.id.name);
            mDescView = (TextView) findViewById(R.id.description);
            mShopButton = (ShopButton) findViewById(R.id.shopbutton);
            mLimitedEdition = findViewById(R.id.limited_edition);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mSub.unsubscribe();
    }

    public void bind(Activity activity, StickerPack pack, String from, boolean okShowLow) {
        mNameView.setText(pack.getName());

        // GONE removes the badge's space entirely for packs that are not limited.
        mLimitedEdition.setVisibility(pack.isLimited() ? View.VISIBLE : View.GONE);

        String desc = pack.getDescription();
        // The low-stock note goes on its own line only when the caller allows it and the pack is
        // limited, low and not yet bought; a purchased low pack shows the plain description.
        if (okShowLow && pack.isLimited() && pack.isLow() && !pack.isPurchased()) {
            desc += "\n" + mContext.getString(R.string.shop_low_desc);
        }
        mDescView.setText(desc);

        // Ion fetches the background asynchronously into the image view.
        Ion.with(mBackgroundView).load(pack.getSmartBackground());

        mShopButton.setActivity(activity);
        mShopButton.setPackId(pack.getId());
        mShopButton.setBuyMode();
        mShopButton.setFrom(from);

        // Base binding runs last, after every child view is filled.
        super.bind();
    }

    @Override
    protected void renderUnchecked() {

    }

    @Override
    protected void renderChecked() {

    }
}
