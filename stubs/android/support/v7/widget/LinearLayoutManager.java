package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support library's LinearLayoutManager over the RecyclerView stand-in. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The first row that lies wholly inside the visible part of the list, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.rows.getChildCount(); i++) {
                View row = recyclerView.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scrolls the row to the top once the list is laid out. */
    public void scrollToPosition(final int position) {
        // Always puts the row at the top; the library scrolls only as far as needed to show it.
        final RecyclerView list = recyclerView;
        if (list != null) {
            list.post(new Runnable() {
                @Override
                public void run() {
                    if (position >= 0 && position < list.rows.getChildCount()) {
                        list.scrollTo(0, list.rows.getChildAt(position).getTop());
                    }
                }
            });
        }
    }
}
