// Stand-in for android.support.v7.widget.LinearLayoutManager (Android support library): scrolls
// the stand-in RecyclerView's rows and reports which one is first fully in view.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    private static final int NO_POSITION = -1;

    RecyclerView recyclerView;
    private int pendingPosition = NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Brings the row at position into view, on the next layout. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    void applyPendingScroll() {
        View row = recyclerView.getChildAt(pendingPosition);
        pendingPosition = NO_POSITION;
        if (row == null) {
            return;
        }
        int top = recyclerView.getScrollY();
        int height = recyclerView.getHeight();
        if (row.getTop() < top) {
            top = row.getTop();
        } else if (row.getBottom() > top + height) {
            top = row.getBottom() - height;
        }
        recyclerView.scrollWithin(top);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= top + recyclerView.getHeight()) {
                return i;
            }
        }
        return NO_POSITION;
    }
}
