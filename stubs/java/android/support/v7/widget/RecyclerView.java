// Stand-in for android.support.v7.widget.RecyclerView (Android support library): a vertical
// LinearLayout that holds one bound row per adapter item (no recycling; fine for short lists) and
// scrolls them by touch.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {
    private Adapter adapter;
    private LinearLayoutManager layoutManager;
    private boolean dragging;
    private float lastY;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // The support library throws IllegalArgumentException when the layout manager is already
        // attached to another RecyclerView, but this stub simply takes it over.
        layoutManager.recyclerView = this;
    }

    /**
     * This stub ignores the flag, while in the support library it only lets the view skip
     * re-measuring itself when adapter changes leave its size alone.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            addView(holder.itemView);
        }
    }

    /** Rows take their natural height; whatever does not fit is reached by scrolling. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), resolveSize(getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        scrollWithin(getScrollY());
        if (layoutManager != null) {
            layoutManager.applyPendingScroll();
        }
    }

    /** Scrolls to y, kept between the first row's top and the last row's bottom. */
    void scrollWithin(int y) {
        int end = (getChildCount() == 0) ? 0 : getChildAt(getChildCount() - 1).getBottom() - getHeight();
        scrollTo(0, Math.max(0, Math.min(y, end)));
    }

    /** Takes the touch from a row once it moves further than a tap would. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return true;
    }

    private boolean drag(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (dragging) {
                int dy = (int) (lastY - event.getY());
                scrollWithin(getScrollY() + dy);
                lastY -= dy;
            } else if (Math.abs(event.getY() - lastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                dragging = true;
                lastY = event.getY();
            }
        }
        return dragging;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /** Recreates and rebinds every row. */
        public final void notifyDataSetChanged() {
            // This rebuilds every row at once, while the library instead marks the data as changed
            // and rebinds rows on the next layout pass.
            if (recyclerView != null) {
                recyclerView.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
