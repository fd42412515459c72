/*
 * Binds each track of the Playlist to a row of the given layout and leaves every decision to the
 * two listener interfaces, which the screen implements. Until setPlaylist is called with a list
 * the adapter reports zero rows, so an empty screen draws nothing. Row positions are read at the
 * moment of a tap or long press, so they follow the current layout rather than the position at
 * bind time.
 */
package com.IxdaZo.gooddev;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, the current track in bold. A tap on a row goes to
 * the ItemClickListener, a long press opens the row's context menu through the
 * ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	/**
	 * Receives the adapter position of a tapped row; the receiver must check it against the
	 * playlist itself.
	 */
	public interface ItemClickListener {
		void onPlaylistItemClick(int index);
	}

	/**
	 * Lets the receiver fill the context menu for the long-pressed row at the given position.
	 */
	public interface ContextMenuListener {
		void onPlaylistContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	/**
	 * Replaced by setPlaylist; null until the screen's playlist has been loaded.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, so titles and the bold current track follow the new list.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as empty, so onBindViewHolder is not reached before a playlist is
		// set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Each bind resets the typeface, so a recycled row that was bold earlier turns normal
		// again.
		holder.title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		ViewHolder(View view) {
			super(view);
			title = (TextView)view.findViewById(R.id.title);
			description = (TextView)view.findViewById(R.id.description);
			view.setOnClickListener(this);
			// The holder is both listeners, so each callback can hand on its own adapter position.
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			itemClickListener.onPlaylistItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onPlaylistContextMenu(menu, getAdapterPosition());
		}
	}
}
