/*
 * Animates the removal of one list row. animateRemoval records the top of every other visible row,
 * keyed by its item, then removes the row's item from the adapter. Just before the next frame
 * draws, it puts each row that moved back at its old top and slides it to its new one. Rows are
 * matched by item equality, so equal items share one recorded top.
 */
package asia.eldeto.appmanager.core;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.eldeto.core.frame.view.BindableAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Removes one row's item from the adapter at once, then slides the rows that move up into their
 * new places.
 */
public class ListAnimationHelper<T> {
    private final BindableAdapter<T> mAdapter;
    private final ListView mListView;

    public ListAnimationHelper(BindableAdapter<T> adapter, ListView listView) {
        mAdapter = adapter;
        mListView = listView;
    }

    @SuppressWarnings("unchecked")
    public void animateRemoval(final ListView listView, View viewToRemove) {
        final Map<Object, Integer> tops = new HashMap<>();
        int first = listView.getFirstVisiblePosition();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            Object item = listView.getItemAtPosition(first + i);
            if (child != viewToRemove && item != null) {
                tops.put(item, child.getTop());
            }
        }

        // The removal notifies the list, so the rows are laid out anew before the pre-draw
        // listener runs.
        mAdapter.remove((T) listView.getItemAtPosition(listView.getPositionForView(viewToRemove)));

        final ViewTreeObserver observer = mListView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the slide is set up for this one frame only; returning true
                // lets that frame draw.
                observer.removeOnPreDrawListener(this);
                int first = listView.getFirstVisiblePosition();
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    Integer oldTop = tops.get(listView.getItemAtPosition(first + i));
                    if (oldTop != null && oldTop != child.getTop()) {
                        // A row that was at top 200 and is now at 100 gets translationY 100, so it
                        // shows where it was, then animates to 0 over 300 ms.
                        child.setTranslationY(oldTop - child.getTop());
                        child.animate().translationY(0).setDuration(300);
                    }
                }
                return true;
            }
        });
    }
}
