/*
 * Keeps a float offset in item units and rebuilds the visible views from it on every layout.
 * setOffset is the only writer of the offset; it clamps or wraps it, ticks on item changes and
 * requests layout. Gestures and ValueAnimator runs all feed setOffset. onLayout binds the views
 * for slots near the offset through the adapter, reusing views, then sizes, places, scales and
 * fades each one by its distance from the offset. It ends by reporting a new selection when the
 * wheel rests. Slots are unwrapped indices, and toPosition turns them into adapter positions.
 */
package com.valdedex.gameon.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A horizontal wheel of adapter views. The item in the middle is the selected one; the others
 * shrink and fade with their distance from it. The wheel scrolls and flings, snaps to an item,
 * may wrap around, ticks as items pass, and reports item click, long click and selection (once it
 * rests on a new item) with adapter positions.
 */
public class WheelView extends AdapterView<Adapter> {

    private Adapter mAdapter;
    /** Scroll position in items: 0 centres the first item; wraps when mInfinite. */
    private float mOffset;
    /**
     * Last position given to the selected listener; INVALID_POSITION makes the next resting layout
     * report again.
     */
    private int mReportedPosition = INVALID_POSITION;

    private boolean mInfinite;
    private boolean mVibration;
    private boolean mSnap;
    private float mItemScale = 1f;
    private float mUnselectedSize = 1f;
    private float mUnselectedAlpha = 1f;
    private int mMaxVisibleItems = 5;

    /**
     * Side of the square item in pixels, set in onMeasure and used to turn pixels into item units.
     */
    private int mItemSize;
    /**
     * Set by the first scroll of a drag and cleared on fling or lift; selection is not reported
     * while it is true.
     */
    private boolean mDragging;
    private ValueAnimator mAnimator;

    /** Views shown, by slot (the unwrapped item index), and views free for reuse. */
    private Map<Integer, View> mSlots = new HashMap<>();
    private final List<View> mRecycled = new ArrayList<>();

    private final GestureDetector mGestures;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Every view goes back for reuse, so the next layout rebinds each slot through
            // getView.
            mRecycled.addAll(mSlots.values());
            mSlots.clear();
            mReportedPosition = INVALID_POSITION;
            // Clamps or wraps the offset to the new count and requests a layout, which reports the
            // selection again.
            setOffset(mOffset);
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops any fling or snap run in progress.
                stopAnimation();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mDragging = true;
                // Finger moving left gives positive dx, which raises the offset and brings later
                // items to the middle.
                setOffset(mOffset + dx / mItemSize);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Example: vx -3000 px/s with 100 px items moves the target 10 items ahead,
                // reached over 600 ms.
                mDragging = false;
                // About a third of a second of travel at the fling speed.
                animateTo(mOffset - vx / mItemSize / 3f, 600);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int slot = slotAt(e.getX());
                View view = mSlots.get(slot);
                if (view != null) {
                    int position = toPosition(slot);
                    // performItemClick returns false when no click listener is set; only then does
                    // the wheel glide to the tapped item.
                    if (!performItemClick(view, position, mAdapter.getItemId(position))) {
                        animateTo(slot, 250);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int slot = slotAt(e.getX());
                View view = mSlots.get(slot);
                // Without a long-click listener a long press does nothing.
                if (view != null && getOnItemLongClickListener() != null) {
                    int position = toPosition(slot);
                    getOnItemLongClickListener().onItemLongClick(WheelView.this, view, position, mAdapter.getItemId(position));
                }
            }
        });
    }

    public void setInfiniteScroll(boolean infinite) {
        mInfinite = infinite;
        // Rounds to a whole item, then clamps or wraps for the new mode.
        setOffset(Math.round(mOffset));
    }

    public void setVibration(boolean vibration) {
        mVibration = vibration;
    }

    public void setScrollSnap(boolean snap) {
        mSnap = snap;
    }

    /** Scale of the selected item. */
    public void setItemScale(float scale) {
        mItemScale = scale;
        requestLayout();
    }

    /** Scale of the items beside the selected one. */
    public void setUnselectedSize(float size) {
        mUnselectedSize = size;
        requestLayout();
    }

    public void setUnselectedAlpha(float alpha) {
        mUnselectedAlpha = alpha;
        requestLayout();
    }

    public void setMaxVisibleItems(int count) {
        mMaxVisibleItems = count;
        requestLayout();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    /** Keeps the selection made before, so setSelection may come first. */
    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // Views from the old adapter are dropped, so the new adapter is never handed them as
        // convert views.
        mRecycled.clear();
        mSlots.clear();
        removeAllViewsInLayout();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        mReportedPosition = INVALID_POSITION;
        // The offset is kept, so an earlier setSelection still applies; its clamping uses the new
        // count.
        setOffset(mOffset);
    }

    @Override
    public View getSelectedView() {
        // Null while the centred slot has no view, e.g. before the first layout.
        return mSlots.get(Math.round(mOffset));
    }

    @Override
    public void setSelection(int position) {
        stopAnimation();
        // Negative positions become 0; too large ones are clamped by setOffset, or wrapped when
        // infinite.
        setOffset(Math.max(position, 0));
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private int toPosition(int slot) {
        int count = count();
        // Count must be above 0. The double modulo fixes Java's signed %: slot -1 with 5 items
        // gives (-1 + 5) % 5 = 4.
        return ((slot % count) + count) % count;
    }

    private int slotAt(float x) {
        // Example: width 500, 100 px items, offset 2, x 380 gives 2 + 1.3 = 3.3, so slot 3.
        return Math.round(mOffset + (x - getWidth() / 2f) / mItemSize);
    }

    private void setOffset(float offset) {
        int count = count();
        // Without items the position is kept as it is, for the adapter that comes.
        if (count > 0 && !mInfinite) {
            offset = Math.max(0, Math.min(offset, count - 1));
        } else if (count > 0) {
            // Kept near 0 so the float stays precise; the wheel looks the same.
            offset -= count * (float) Math.floor(offset / count);
        }
        // A tick only when the nearest item changes, e.g. going from 2.4 to 2.6.
        if (mVibration && count > 0 && Math.round(offset) != Math.round(mOffset)) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        mOffset = offset;
        requestLayout();
        invalidate();
    }

    private void animateTo(float target, long duration) {
        stopAnimation();
        // With snap on, every glide ends on a whole item.
        float end = mSnap ? Math.round(target) : target;
        mAnimator = ValueAnimator.ofFloat(mOffset, end);
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        // Each frame goes through setOffset, so clamping, wrapping and ticks apply during the
        // glide.
        mAnimator.addUpdateListener(a -> setOffset((Float) a.getAnimatedValue()));
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Lays out once more at rest, which reports the selection.
                requestLayout();
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            // cancel also runs onAnimationEnd, which requests one more layout.
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestures.onTouchEvent(event);
        int action = event.getActionMasked();
        // A fling clears mDragging first, so this runs only for a drag lifted without fling; snap
        // then glides to the nearest item.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragging) {
            mDragging = false;
            if (mSnap) {
                animateTo(mOffset, 200);
            } else {
                requestLayout();
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: 500 px wide with 5 visible items gives 100 px slots.
        int slotWidth = width / Math.max(mMaxVisibleItems, 1);
        // Asks for a height equal to the slot width unless the parent's spec sets another.
        int height = resolveSize(slotWidth, heightMeasureSpec);
        // At least 1 px, since onScroll, onFling and slotAt divide by it.
        mItemSize = Math.max(Math.min(slotWidth, height), 1);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = count();
        Map<Integer, View> shown = new HashMap<>();
        if (count > 0) {
            // One slot beyond half the visible count on each side, so edge items already exist as
            // they scroll in. With 5 visible items and the offset rounding to 3, slots 0 to 6 are
            // laid out.
            int half = mMaxVisibleItems / 2 + 1;
            int centre = Math.round(mOffset);
            int first = mInfinite ? centre - half : Math.max(0, centre - half);
            int last = mInfinite ? centre + half : Math.min(count - 1, centre + half);
            for (int slot = first; slot <= last; slot++) {
                // A view already shown for this slot is kept without rebinding.
                View view = mSlots.remove(slot);
                if (view == null) {
                    View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
                    // Otherwise the adapter binds a new or recycled view for the wrapped position.
                    view = mAdapter.getView(toPosition(slot), convert, this);
                }
                shown.put(slot, view);
            }
        }
        // Views whose slots left the range become reusable.
        mRecycled.addAll(mSlots.values());
        mSlots = shown;

        // Added from the outside in, so the selected item is drawn last, on top.
        removeAllViewsInLayout();
        List<Integer> slots = new ArrayList<>(shown.keySet());
        // Sorted by distance from the offset, farthest first.
        slots.sort((a, b) -> Float.compare(Math.abs(b - mOffset), Math.abs(a - mOffset)));
        int size = mItemSize;
        int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        for (int slot : slots) {
            View view = shown.get(slot);
            LayoutParams lp = view.getLayoutParams();
            // addViewInLayout does not request another layout, which would loop.
            addViewInLayout(view, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
            view.measure(spec, spec);
            float distance = Math.abs(slot - mOffset);
            // 1 at the centre, falling to 0 at one item away and beyond.
            float nearness = Math.max(0f, 1f - distance);
            // Example: item scale 1.2, unselected 0.8 and distance 0.25 give nearness 0.75 and
            // scale 1.1.
            float scale = mUnselectedSize + (mItemScale - mUnselectedSize) * nearness;
            // Example: width 500, size 100, slot 3 at offset 2.5 gives x = 250 + 50 - 50 = 250.
            int x = Math.round(getWidth() / 2f + (slot - mOffset) * size - size / 2f);
            int y = (getHeight() - size) / 2;
            view.layout(x, y, x + size, y + size);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setAlpha(mUnselectedAlpha + (1f - mUnselectedAlpha) * nearness);
        }

        reportSelection();
    }

    /** Tells the listener about a new selection once the wheel rests. */
    private void reportSelection() {
        int count = count();
        // Resting means no drag is active and no animation is running.
        boolean resting = !mDragging && (mAnimator == null || !mAnimator.isRunning());
        if (count == 0 || !resting || getOnItemSelectedListener() == null) {
            return;
        }
        int slot = Math.round(mOffset);
        int position = toPosition(slot);
        // Resting again on the same item does not report it twice.
        if (position != mReportedPosition) {
            mReportedPosition = position;
            // The view is looked up when the listener runs: a layout before then may rebind views.
            post(() -> getOnItemSelectedListener().onItemSelected(this, mSlots.get(slot), position, mAdapter.getItemId(position)));
        }
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener);
        // A new listener is told the current selection at the next layout.
        mReportedPosition = INVALID_POSITION;
        requestLayout();
    }
}
