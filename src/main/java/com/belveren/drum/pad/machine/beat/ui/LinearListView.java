/*
 * Lays out one child per item of an Adapter inside a LinearLayout. setAdapter registers an
 * observer and calls its onChanged at once, and each later data change either rebinds the existing
 * children or rebuilds the list, passing old children back to the adapter as convertView.
 */
package com.belveren.drum.pad.machine.beat.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearListView extends LinearLayout {

  Adapter adapter;
  /**
   * Only its visibility is toggled; this layout never adds it as a child.
   */
  View emptyView = null;

  class AdapterDataObserver extends DataSetObserver {

    final LinearListView listView;

    public AdapterDataObserver(LinearListView listView) {
      this.listView = listView;
    }

    @Override
    public void onChanged() {
      // reattach all previous views if possible
      Adapter adapter = listView.adapter;
      // show 'emptyView' only when the adapter has no items
      if (listView.emptyView != null) {
        listView.emptyView.setVisibility(adapter.getCount() > 0 ? GONE : VISIBLE);
      }

      // no need to detach all views, simply check if child count not changed, then just rebind
      if (listView.getChildCount() == adapter.getCount()) {
        for (int i = 0; i < adapter.getCount(); i++) {
          // The returned view is discarded, so this path works only if the adapter updates the
          // passed view in place.
          adapter.getView(i, listView.getChildAt(i), listView);
        }
      } else {
        // Snapshot taken before removeAllViews empties the layout. Example: 3 children and 5 items
        // reuses the old children for items 0 to 2 and passes null for items 3 and 4; with 5
        // children and 3 items the last two old views are dropped.
        List<View> cachedViews = new ArrayList<>(listView.getChildCount());
        for (int i = 0; i < listView.getChildCount(); i++) {
          cachedViews.add(listView.getChildAt(i));
        }

        Iterator<View> viewsIterator = cachedViews.iterator();

        listView.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
          View newView = adapter.getView(i, viewsIterator.hasNext() ? viewsIterator.next() : null, listView);
          listView.addView(newView);
        }
      }

      super.onChanged();
    }

    @Override
    public void onInvalidated() {
      // Drops all children; the empty view's visibility is left as it was.
      listView.removeAllViews();
      super.onInvalidated();
    }
  }

  protected AdapterDataObserver createObserver() {
    return new AdapterDataObserver(this);
  }

  final AdapterDataObserver observer = createObserver();

  public LinearListView(Context context) {
    super(context);
  }

  public LinearListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setAdapter(Adapter newAdapter) {
    if (adapter != null) {
      adapter.unregisterDataSetObserver(observer);
    }

    adapter = newAdapter;

    removeAllViews();

    // newAdapter must be non-null, since it is registered right away; the immediate onChanged
    // fills the list starting from an empty layout.
    adapter.registerDataSetObserver(observer);
    observer.onChanged();
  }

  public Adapter getAdapter() {
    return adapter;
  }

  public void setEmptyView(View emptyView) {
    this.emptyView = emptyView;
  }
}
