/*
 * Runs a row drag in two stages. On ACTION_DOWN, onInterceptTouchEvent asks the DragListener
 * whether the touched row may be dragged and, if so, calls startDrag. startDrag sets
 * mStartPosition, mDragView, mDragImage and mTouchOffset together, and stopDrag clears them
 * together; a non-null mDragView means a drag is under way. While a drag is under way,
 * onTouchEvent consumes every event: a move repositions the overlay image and scrolls near the
 * edges, and an up or cancel works out the target row and ends the drag. No row is moved in the
 * list itself, so the DropListener has to reorder the data.
 */
package com.valdedex.gameon.ui.draganddrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows the user can drag to a new place. A drag starts on touch down where the
 * DragListener allows it; an image of the row follows the finger, the list scrolls near its
 * edges, and on release the DropListener gets the old and the new position.
 */
public class DragNDropListView extends ListView {

    private DragListener mDragListener;
    private DropListener mDropListener;

    /**
     * Holds INVALID_POSITION whenever no drag is under way.
     */
    private int mStartPosition = INVALID_POSITION;
    private View mDragView;
    private BitmapDrawable mDragImage;
    /** Distance from the top of the dragged row to the finger. */
    private int mTouchOffset;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDragListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                // pointToPosition gives an adapter position, while getChildAt counts only visible
                // children. For example, with first visible 10 and position 12, the child index is
                // 2.
                View row = getChildAt(position - getFirstVisiblePosition());
                // The listener gets the touch relative to the row, so it can allow a drag from
                // only part of the row.
                if (mDragListener.canDrag(position, row, x - row.getLeft(), y - row.getTop())) {
                    startDrag(position, row, y);
                    // Returning true takes the gesture from the list, so the following events come
                    // to onTouchEvent.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragView == null) {
            return super.onTouchEvent(ev);
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveImage(y);
                // The edge band is one eighth of the height. For a height of 800, edge is 100:
                // above y 100 the list scrolls up 50 px, and below y 700 it scrolls down 50 px.
                int edge = getHeight() / 8;
                if (y < edge) {
                    smoothScrollBy(-edge / 2, 0);
                } else if (y > getHeight() - edge) {
                    smoothScrollBy(edge / 2, 0);
                }
                mDragListener.onDrag(x, y, this);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int to = pointToPosition(x, y);
                if (to == INVALID_POSITION) {
                    // If no row is under the finger, a negative y means above the list and picks
                    // the first visible row. Any other miss, including a point between rows, picks
                    // the last visible row.
                    to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                // Read before stopDrag resets it to INVALID_POSITION.
                int from = mStartPosition;
                stopDrag();
                // A cancel ends the drag and restores the listener's state without reporting a
                // drop.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDropListener != null) {
                    mDropListener.onDrop(from, to);
                }
                break;
        }
        return true;
    }

    private void startDrag(int position, View row, int y) {
        mStartPosition = position;
        mDragView = row;
        // Keeps the image at the same distance from the finger as the row had when it was touched.
        mTouchOffset = y - row.getTop();
        // createBitmap rejects a zero width or height, so a row not yet laid out still gets a
        // one-pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(row.getWidth(), 1), Math.max(row.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // The snapshot is taken before onStartDrag, so changes the listener makes to the row do
        // not show in the dragged image.
        row.draw(new Canvas(bitmap));
        mDragImage = new BitmapDrawable(getResources(), bitmap);
        getOverlay().add(mDragImage);
        moveImage(y);
        mDragListener.onStartDrag(position, row);
    }

    private void moveImage(int y) {
        // For example, with the finger at 300 and an offset of 20, the image top is 280; the image
        // keeps the row's left edge and the bitmap's size.
        int top = y - mTouchOffset;
        mDragImage.setBounds(mDragView.getLeft(), top, mDragView.getLeft() + mDragImage.getBitmap().getWidth(),
                top + mDragImage.getBitmap().getHeight());
    }

    private void stopDrag() {
        getOverlay().remove(mDragImage);
        // Called before the fields are cleared, so the listener still gets the original position
        // and row.
        mDragListener.onStopDrag(mStartPosition, mDragView);
        mDragImage = null;
        mDragView = null;
        mStartPosition = INVALID_POSITION;
    }
}
