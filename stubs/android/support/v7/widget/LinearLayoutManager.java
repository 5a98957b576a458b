// Small stand-in for the Android support library class android.support.v7.widget.LinearLayoutManager (not served here).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.scrollToRow(position);
		}
	}

	public int findFirstCompletelyVisibleItemPosition() {
		return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleRow();
	}
}
