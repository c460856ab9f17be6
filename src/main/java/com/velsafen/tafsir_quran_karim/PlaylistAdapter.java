/*
 * Binds each track of the shown playlist to a row showing its title, or its address when the title
 * is empty. The row whose index equals the playlist's current index is set in bold on a colored
 * background with a playback-state label. Taps and context-menu requests pass the row's adapter
 * position to the listeners given at construction.
 */
package com.velsafen.tafsir_quran_karim;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks, one row each; the current track's row is marked with the
 * playlist's playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int index);
	}

	public interface ItemMenuListener
	{
		/**
		 * Fills the context menu of the row at index; the choices reach the activity's
		 * onContextItemSelected.
		 */
		void onCreateItemMenu(ContextMenu menu, int index);
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;
		final TextView stateView;

		ViewHolder(View itemView)
		{
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_row_title);
			stateView = (TextView) itemView.findViewById(R.id.track_row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
			itemView.setLongClickable(true);
		}

		@Override
		public void onClick(View v)
		{
			// getAdapterPosition gives NO_POSITION (-1) while the list is being laid out again;
			// that value is passed on unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			menuListener.onCreateItemMenu(menu, getAdapterPosition());
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemMenuListener menuListener;
	public Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener, Playlist playlist)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	/**
	 * Shows the given playlist instead of the current one.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, since both the count and the current row may change.
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.audio_playlist_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// getItem returns null out of range, so position must stay below playlist.size(), which
		// getItemCount ensures.
		AudioItem item = playlist.getItem(position);
		String title = item.title;
		if (title == null || title.length() == 0)
		{
			title = item.uri;
		}
		holder.titleView.setText(title);

		// Both branches reset the style, so a recycled row that showed the current track loses its
		// highlight.
		boolean current = (position == playlist.getCurrentIndex());
		holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.playlist_item_current_background) : Color.TRANSPARENT);
		if (current)
		{
			holder.stateView.setText(getStateText(playlist.playbackState));
			holder.stateView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.stateView.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows no rows.
		return (playlist != null ? playlist.size() : 0);
	}

	/**
	 * Returns a string resource id; Stopped and any state not listed show the stopped text.
	 */
	private int getStateText(AudioService.PlaybackState state)
	{
		switch (state)
		{
			case Preparing:
				return R.string.playlist_item_preparing;
			case Playing:
				return R.string.playlist_item_playing;
			case Paused:
				return R.string.playlist_item_paused;
			default:
				return R.string.playlist_item_stopped;
		}
	}
}
