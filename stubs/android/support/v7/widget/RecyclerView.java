// Small stand-in for the Android support library class android.support.v7.widget.RecyclerView (not served here).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
	public static final int NO_POSITION = -1;

	private final LinearLayout rows;
	private Adapter adapter;
	private int pendingPosition = NO_POSITION;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Does nothing here, unlike the real RecyclerView, which uses the flag to optimize layout.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		layout.recyclerView = this;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		bindRows();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	@SuppressWarnings("unchecked")
	private void bindRows() {
		rows.removeAllViews();
		if (adapter == null) {
			return;
		}
		// Creates and binds a view for every item at once, never recycles, and always passes view
		// type 0, unlike the library, which binds only visible rows and asks getItemViewType.
		for (int i = 0; i < adapter.getItemCount(); i++) {
			ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
			rows.addView(holder.itemView);
		}
	}

	void scrollToRow(int position) {
		pendingPosition = position;
		requestLayout();
	}

	int firstCompletelyVisibleRow() {
		int top = getScrollY();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (row.getTop() >= top && row.getBottom() <= top + getHeight()) {
				return i;
			}
		}
		return NO_POSITION;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pendingPosition >= 0 && pendingPosition < rows.getChildCount()) {
			scrollTo(0, rows.getChildAt(pendingPosition).getTop());
		}
		pendingPosition = NO_POSITION;
	}

	public static abstract class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.bindRows();
			}
		}
	}

	public static abstract class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public static abstract class LayoutManager {
		RecyclerView recyclerView;
	}
}
