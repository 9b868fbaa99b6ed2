package com.valdedex.gameon.ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valdedex.gameon.R;
import com.valdedex.gameon.util.Justify;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Simple flow layout manager that lays out items in justified rows.
 */
public class SimpleFlowLayoutManager
    extends RecyclerView.LayoutManager
{
  private static final String TAG = SimpleFlowLayoutManager.class.getSimpleName();

  private Justify mJustify = Justify.LEFT;                   //< Horizontal justification of views on a row.
  private int mMaxRows = Integer.MAX_VALUE;                  //< Maximum number of rows to layout.

  private int mRows;                                         //< The number of rows in the layout.
  private int mHSpacing;                                     //< The number of pixels horizontal spacing between items on a row.
  private int mVSpacing;                                     //< The number of pixels vertical spacing between items in a column
                                                             // (between rows).
  private int mMaxCols = Integer.MAX_VALUE;                  //< Maximum number of columns to layout.

  public SimpleFlowLayoutManager(
    final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes)
  {
    // One dp in pixels, truncated. At density 1.5 this gives 1, so the default spacing is 10 px
    // rather than 15.
    final int defSpace = (int) TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());

    mHSpacing = defSpace * 10;
    mVSpacing = defSpace * 10;

    final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SimpleFlowLayoutManager);

    if (ta != null) {
      // optional horizontal and vertical spacing (in pixels)
      mHSpacing = ta.getDimensionPixelSize(1, mHSpacing);
      mVSpacing = ta.getDimensionPixelSize(2, mVSpacing);

      // optional max rows and max columns
      mMaxRows = ta.getInt(3, mMaxRows);
      mMaxCols = ta.getInt(4, mMaxCols);

      // justification
      final int justifyIdx = ta.getInt(0, Justify.LEFT.ordinal());
      // The stored integer is used as a Justify ordinal. A value outside the enum range throws.
      mJustify = Justify.values()[justifyIdx];

      ta.recycle();
    }

    // Auto-measure lets a wrap_content RecyclerView size itself from this layout pass.
    setAutoMeasureEnabled(true);
  }

  /**
   * Fixed constructor for fixed managers.
   * 
   * @param justify The horizontal justification for views.
   * @param hspacing Horizontal spacing, in pixels.
   * @param vspacing Vertical spacing, in pixels.
   */
  public SimpleFlowLayoutManager(final Justify justify, final int hspacing, final int vspacing)
  {
    Preconditions.checkNotNull(justify, "justify == null");

    mJustify = justify;
    mHSpacing = hspacing;
    mVSpacing = vspacing;

    setAutoMeasureEnabled(true);
  }

  /**
   * Set the maximum number of rows possible allowed for this layout type.
   * 
   * @param rows The maximum number of rows to layout. Negative for no limit.
   */
  public void setMaxRows(final int rows)
  {
    // Negative means unlimited and is stored as MAX_VALUE; getMaxRows maps it back to -1. Zero
    // lays out nothing.
    mMaxRows = rows < 0 ? Integer.MAX_VALUE : rows;

    requestLayout();
  }

  /**
   * Set the maximum number of columns per row.
   * 
   * @param columns The number of columns allowed per row.
   */
  public void setMaxColumns(final int columns)
  {
    mMaxCols = columns < 0 ? Integer.MAX_VALUE : columns;

    requestLayout();
  }

  /**
   * Get the maximum number of rows this {@link SimpleFlowLayoutManager} may
   * layout.
   * 
   * @return The maximum number of rows for this layout.
   */
  public int getMaxRows()
  {
    return mMaxRows == Integer.MAX_VALUE ? -1 : mMaxRows;
  }

  /**
   * Get the number of rows needed to display the views.
   * <p/>
   * This value is set when the
   * {@link #onLayoutChildren(RecyclerView.Recycler, RecyclerView.State)} method
   * is called.
   * 
   * @return The number of rows needed to display all laid out views.
   */
  public int getRows()
  {
    return mRows;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RecyclerView.LayoutParams generateDefaultLayoutParams()
  {
    return new RecyclerView.LayoutParams(
      RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state)
  {
    // Reset first so getRows reports 0 when the early return below is taken.
    mRows = 0;

    if (getItemCount() == 0 || mMaxRows == 0) {
      detachAndScrapAttachedViews(recycler);
      return;
    }

    // skip the pre-layout pass when nothing is attached yet.
    if (getChildCount() == 0 && state.isPreLayout()) {
      return;
    }

    // current x and y offsets in the layout.
    int xoffset = 0;
    int yoffset = getPaddingTop();

    // max number of pixels we can layout on a row.
    final int contentwidth = getWidth() - getPaddingLeft() - getPaddingRight();

    // Clear out and detach the currently attached views.
    detachAndScrapAttachedViews(recycler);

    mRows = 1;

    // total width of all the items on a row (excluding spacing)
    int rowwidth = 0;

    // list of views for one row, so that justification can be applied.
    final List<View> rowviews = Lists.newArrayList();

    final int count = getItemCount();

    for (int i = 0; i < count; ++i) {
      final View v = recycler.getViewForPosition(i);

      // measure the view so that rows and columns may be immediately created.
      measureChildWithMargins(v, 0, 0);

      // get the width, limited to the content width.
      int vw = getDecoratedMeasuredWidth(v);

      // Clamping lets an over-wide view sit alone on an empty row instead of forcing a break.
      vw = Math.min(vw, contentwidth);

      // let's see if we have enough room for another column
      if (xoffset + vw > contentwidth || rowviews.size() >= mMaxCols) {
        yoffset = layoutRow(rowviews, contentwidth, rowwidth, yoffset);

        // clear out the row for the next set of columns
        rowviews.clear();
        rowwidth = xoffset = 0;

        mRows++;

        // bail if we've exceeded the maximum number of rows!
        if (mRows > mMaxRows) {
          // Items after this point are never fetched or attached.
          break;
        }
      }

      rowwidth += vw;

      xoffset += vw + mHSpacing;

      // add the view we just counted to list so that later we can arrange
      // and justify the row before layout.
      rowviews.add(v);

      // at the end, see if there are any views to display and layout the
      // row contents.
      if (i == count - 1 && !rowviews.isEmpty()) {
        // The final row is flushed here because no later item triggers a break for it.
        layoutRow(rowviews, contentwidth, rowwidth, yoffset);
      }
    }
  }

  /**
   * Layout a collection of views using the layout justification.
   * 
   * @param views The views to layout.
   * @param contentwidth The maximum width, in pixels, of content
   * @param width Total width of rows views, excluding spacing.
   * @param yoffset The y offset.
   * @return Next yoffset.
   */
  private int layoutRow(
    final List<View> views, final int contentwidth, final int width, final int yoffset)
  {
    Preconditions.checkNotNull(views, "views == null");

    int offset = yoffset;

    if (!views.isEmpty()) {
      int hspacing = mHSpacing;
      int xoffset = getPaddingLeft();
      int maxh = 0;

      switch (mJustify) {
      case FULL:
        if (views.size() > 1) {
          // Leftover space is split between views: 300 wide, 240 of content and 3 views gives 30
          // px gaps. A single view falls through to centering.
          hspacing = (contentwidth - width) / (views.size() - 1);
          break;
        }
        // FALLTHROUGH
      case CENTER:
        // Two 100 px views with 10 px spacing in 300 px shift right by (300 - 200 - 10) / 2 = 45.
        xoffset += (contentwidth - width - (mHSpacing * (views.size() - 1))) / 2;
        break;

      case CENTEREQUAL:
        // Gaps also go before the first and after the last view: 300 px with 200 of content and 2
        // views gives 33 px gaps.
        hspacing = (contentwidth - width) / (views.size() + 1);
        xoffset =
          ((contentwidth - width - (hspacing * (views.size() - 1))) / 2) + getPaddingLeft();
        break;
      case RIGHT:
        // LEFT uses the defaults: it starts at the left padding with the configured spacing.
        xoffset =
          getWidth() - width - (hspacing * (views.size() - 1)) - getPaddingRight();
        break;
      }

      // layout the collection of views with given justification.
      for (final View view : views) {
        final int w = getDecoratedMeasuredWidth(view);
        final int h = getDecoratedMeasuredHeight(view);

        maxh = Math.max(h, maxh);

        // Scrap views from the recycler must be attached before they can be positioned.
        addView(view);

        layoutDecorated(view, xoffset, offset, xoffset + w, offset + h);

        xoffset += w + hspacing;
      }

      // Each row is as tall as its tallest view.
      offset += maxh + mVSpacing;
    }

    return offset;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canScrollVertically()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canScrollHorizontally()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean supportsPredictiveItemAnimations()
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onAdapterChanged(
    final RecyclerView.Adapter oldAdapter, final RecyclerView.Adapter newAdapter)
  {
    // Views from the old adapter are dropped so none are reused for the new one.
    removeAllViews();
  }
}
