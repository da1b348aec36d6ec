package com.pelnenor.ncheckcloud.ui.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.commonutils.util.LoggerUtil;

/**
 * A RecyclerView.OnScrollListener that detects when the user has scrolled to the end of a RecyclerView
 * list. Subclasses can then use this information to fetch additional data and update the adapter.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

  private static final String LOG_TAG = EndlessRecyclerViewScrollListener.class.getSimpleName();

  private int currentPage = 0;

  private int previousTotalItemCount = 0;

  private boolean loading = true;

  /**
   * Must be a LinearLayoutManager, since onScrolled casts it.
   */
  RecyclerView.LayoutManager mLayoutManager;

  public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
    this.mLayoutManager = layoutManager;
  }

  public abstract void onLoadMore(int page, int totalItemsCount);

  /**
   * Starts paging afresh, for a list that was reloaded from its first page.
   */
  public void resetState() {
    currentPage = 0;
    previousTotalItemCount = 0;
    loading = true;
  }

  @Override
  public void onScrolled(RecyclerView view, int dx, int dy) {
    int totalItemCount = mLayoutManager.getItemCount();

    int lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();

    LoggerUtil.log(LOG_TAG, "Total Item count:" + totalItemCount + "\n" + "Last Visible Item Position:" + lastVisibleItemPosition + "\n" + "Previous Total Item Count:" + previousTotalItemCount + "\n" + "CurrentPage" + currentPage + "\n" + "Starting page Index:" + 0);
    
    //If resetting dataSet
    if (totalItemCount < previousTotalItemCount) {
      this.currentPage = 0;
      this.previousTotalItemCount = totalItemCount;
      if (totalItemCount == 0) {
        this.loading = true;
      }
    }

    // Growth since the last request means that page has arrived, so a new request is allowed.
    if (loading && totalItemCount > previousTotalItemCount) {
      loading = false;
      previousTotalItemCount = totalItemCount;
    }

    int visibleThreshold = 5;
    // Requests the next page once the last visible position is within five of the end. For
    // example, 20 items with position 16 triggers it, but position 15 does not. The first request
    // passes page 1.
    if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
      currentPage++;
      onLoadMore(currentPage, totalItemCount);
      loading = true;
    }
  }

}
