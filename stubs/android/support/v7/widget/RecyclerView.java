/*
 * Lays rows out vertically in a ScrollView whatever LayoutManager is set, unlike the library,
 * where the LayoutManager does the layout.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Stand-in for the support library's RecyclerView: a vertical scroll list that creates and binds
 * one holder a row, and builds the rows anew on notifyDataSetChanged.
 */
public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    final LinearLayout rows;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** A size hint only; this list always measures its rows. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.recyclerView = this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // A null adapter throws here; the library accepts null.
        adapter.recyclerView = this;
        rebuild();
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        rows.removeAllViews();
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // View type is always 0 here; the library passes getItemViewType for the position.
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            rows.addView(holder.itemView);
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }
}
