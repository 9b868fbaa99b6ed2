/*
 * Tracks page-by-page loading of a list. `addAll` appends one fetched page, trims it to `limit`,
 * records whether more items remain and moves `offset` forward by `limit`. Callers read
 * `getOffset` and `getLimit` to build the next request, check `doLoad` and `isMore` to decide
 * whether to fetch again, and call `reset` or `clear` to start over.
 */
package com.valdedex.gameon.util;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Pagination helper.
 */
public class PagingWrapper<E> {

  private final static String TAG = PagingWrapper.class.getSimpleName();

  private final static int LIMIT = 20;

  public static <E> PagingWrapper<E> create() {
    return new PagingWrapper<E>();
  }

  public static <E> PagingWrapper<E> createEmpty() {
    final PagingWrapper<E> wrapper = new PagingWrapper<>();
    wrapper.isMore = false;
    wrapper.doLoad = false;
    wrapper.offset = 0;
    wrapper.list.clear();
    return wrapper;
  }


  private int limit = LIMIT;
  private int offset;
  private boolean doLoad = true;
  private boolean isMore = true;
  private ArrayList<E> list = Lists.newArrayList();

  public List<E> getList() {
    return list;
  }

  public void setList(List<E> list) {
    this.list = Lists.newArrayList(list);
  }

  /**
   * Unlike `clear`, this also turns loading back on. Neither method touches `isMore`.
   */
  public void reset() {
    clear();
    doLoad = true;
  }

  public void clear() {
    list.clear();
    offset = 0;
  }

  public void clearLoad() {
    doLoad = false;
  }

  public void setLoad() {
    // Copies `isMore`, so loading stops once a page has reported no further items.
    doLoad = isMore;
  }

  public void setLoad(boolean load) {
    doLoad = load;
  }

  public boolean doLoad() {
    return doLoad;
  }

  public boolean isMore() {
    return isMore;
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;

  }

  public int getOffset() {
    return offset;
  }

  public boolean addAll(List<? extends E> collection) {
    Log.i(TAG, "got %d", collection.size());
    // Only a page larger than `limit` counts as having more, so a page of exactly `limit` items is
    // treated as the last. For example, with limit 20, a page of 21 items sets `isMore` true,
    // drops the 21st item and adds 20.
    isMore = collection.size() > limit;
    // Trims the caller's own list in place, so the argument must be mutable.
    while (collection.size() > limit) {
      collection.remove(collection.size() - 1);
    }
    Log.i(TAG, "isMore %s", isMore);
    boolean modified = list.addAll(collection);
    // Advances by the full `limit` even when fewer items arrived.
    offset += limit;
    return modified;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .omitNullValues()
        .add("offset", offset)
        .add("limit", limit)
        .add("doLoad", doLoad)
        .add("isMore", isMore)
        .add("list size", getList().size())
        .toString();
  }
}
