/*
 * Shows a Playlist in a RecyclerView, one row per item, with a marker on the row at the playlist's
 * current index. Row taps and context-menu requests are passed on as adapter positions to the two
 * listeners given at construction. The adapter itself only reads the playlist.
 */
package com.bramedex.lampong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface ItemSelectListener {
		void onItemSelected(int position);
	}

	public interface ItemContextListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Package-private and replaceable through setPlaylist; null is allowed and shows an empty
	 * list.
	 */
	Playlist playlist;
	private final LayoutInflater inflater;
	private final ItemSelectListener itemSelectListener;
	private final ItemContextListener itemContextListener;

	public PlaylistAdapter(
		Context context,
		ItemSelectListener itemSelectListener,
		ItemContextListener itemContextListener,
		Playlist playlist
	) {
		inflater = LayoutInflater.from(context);
		this.itemSelectListener = itemSelectListener;
		this.itemContextListener = itemContextListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the new playlist may differ anywhere.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackHolder(inflater.inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		// An empty or null description hides its line with GONE, so the row closes up around the
		// title.
		boolean described = item.description != null && item.description.length() > 0;
		holder.description.setText(item.description);
		holder.description.setVisibility(described ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the marker's space, so rows line up whether they are
		// current or not.
		holder.current.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
	}

	final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final View current;

		TrackHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.playlist_item_title);
			description = itemView.findViewById(R.id.playlist_item_description);
			current = itemView.findViewById(R.id.playlist_item_current);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read when the click happens, not captured at bind time, so
					// it follows the row if items shift afterwards.
					itemSelectListener.onItemSelected(getAdapterPosition());
				}
			});
			itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
					itemContextListener.onCreateItemContextMenu(menu, getAdapterPosition());
				}
			});
		}
	}
}
