package club.cyvenix.mobile.android.objects;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.cyvenix.mobile.android.R;
import club.cyvenix.mobile.android.database.FavoritesStore;
import club.cyvenix.mobile.android.utils.CacheUtils;
import club.cyvenix.mobile.android.objects.listeners.FileInfoProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Backs the playlist: items holds every track and filtered holds the rows shown. getCount, getItem
 * and getView read filtered only.
 */
public class PlaylistAdapter extends BaseAdapter {

	private ArrayList<CyveNixFileInfo> items = null;
	private ArrayList<CyveNixFileInfo> filtered = null;
	private Context context;
	private LayoutInflater inflater;
	private Typeface titleFont;
	private Typeface artistFont;
	private OnClickListener clickListener = null;
	private FileInfoProvider nowPlaying = null;

	/**
	 * Constructor for this adapter class
	 *
	 * @param context The current application context
	 */
	public PlaylistAdapter(Context context) {
		this.context = context;
		
		/* Initialize the list */
		this.items = new ArrayList<>();
		this.filtered = new ArrayList<>();

		/* Prepare fonts */
		this.titleFont = Typeface.createFromAsset(context.getAssets(), "Sansation_Bold.ttf");
		this.artistFont = Typeface.createFromAsset(context.getAssets(), "Sansation_Regular.ttf");

		/* Get the layout inflater */
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/* Default values */
		clickListener = null;

		/* Nothing is playing */
		nowPlaying = null;		
	}

	/**
	 * Sort the list items with favorites first
	 *
	 * @param list The list of tracks
	 */
	private void sortFavoritesFirst(ArrayList<CyveNixFileInfo> list) {
		// Favorites come first, then titles in order within each group. Favorite status is cached
		// per id for one sort, so the store is queried at most once per id; each call makes a new
		// comparator and so a new cache.
		Collections.sort(list, new Comparator<CyveNixFileInfo>() {
			
			/* Favorites database */
			private FavoritesStore favorites = null;
			
			/* Favorites cache */
			private Hashtable<String, Boolean> cache = null;
			
			@Override
			public int compare(CyveNixFileInfo lhs, CyveNixFileInfo rhs) {
				
				/* Initialize favorites if required */
				if(favorites == null) {
					// Created lazily, so a list too short to need comparisons never opens the
					// store.
					favorites = new FavoritesStore(context);
				}
				
				/* Initialize favorites cache if required */
				if(cache == null) {
					cache = new Hashtable<String, Boolean>();
				}
				
				/* LHS Favorite status */
				boolean lhsFav = false;
				if(cache.containsKey(lhs.getId())) {
					lhsFav = cache.get(lhs.getId());
				} else {
					lhsFav = favorites.isFavorite(lhs.getId());
					cache.put(lhs.getId(), lhsFav);
				}
				
				/* RHS Favorite status */
				boolean rhsFav = false;
				if(cache.containsKey(rhs.getId())) {
					rhsFav = cache.get(rhs.getId());
				} else {
					rhsFav = favorites.isFavorite(rhs.getId());
					cache.put(rhs.getId(), rhsFav);
				}
				
				/* The order */
				return (lhsFav && rhsFav) ? lhs.getTitle().compareTo(rhs.getTitle()) : (lhsFav) ? -1 : ((rhsFav) ? 1 : lhs.getTitle().compareTo(rhs.getTitle()));
			}
		});
	}

	/**
	 * Clear all the items inside the list
	 */
	public void clearItems() {
		items.clear();
		filtered.clear();
	}

	/**
	 * Set the click listener
	 *
	 * @param listener The click listener
	 */
	public void setClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Add info (the item) to the list
	 *
	 * @param info The fileinfo
	 */
	public void addItem(CyveNixFileInfo info) {
		// Also added to filtered, even while a filter is active, until filter() runs again.
		this.items.add(info);
		this.filtered.add(info);
	}

	/**
	 * Set the nowplying object
	 *
	 * @param nowPlaying The now playing interface
	 */
	public void setNowPlaying(FileInfoProvider nowPlaying) {
		this.nowPlaying = nowPlaying;
	}

	/**
	 * Filter the list
	 *
	 * @param key The fileter key
	 */
	public void filter(String key) {
		filtered.clear();
		// Titles and artists are lowercased but the key is not, so callers must pass a lowercase
		// key for a case-insensitive match. A null or empty key shows every item again.
		if(key!=null && key.length() > 0) {
			for(int i=0; i<items.size(); i++) {
				CyveNixFileInfo item = items.get(i);
				
				if(item.getTitle().toLowerCase().startsWith(key) || 
					item.getTitle().toLowerCase().contains(key) || 
					item.getArtist().toLowerCase().startsWith(key) || 
					item.getArtist().toLowerCase().contains(key)) {
					
					filtered.add(item);
				}
			}
		} else {
			// A shallow copy, so later sorting of items does not reorder the shown rows.
			filtered = (ArrayList<CyveNixFileInfo>) items.clone();
		}
		notifyDataSetChanged();
	}

	public void sortItems() {
		sortFavoritesFirst(items);
		// Equal sizes are taken to mean no filter is active; a narrowed list keeps its old order
		// until the next filter().
		if(items.size() == filtered.size()) {
			filtered = (ArrayList<CyveNixFileInfo>) items.clone();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public Object getItem(int index) {
		return filtered.get(index);
	}

	@Override
	public long getItemId(int index) {
		// Based on the item's hashCode, not its file id.
		return filtered.get(index).hashCode();
	}

	@Override
	public View getView(int index, View view, ViewGroup vg) {
		/* Inflated view holder */
		ViewHolder holder;
		
		/* Check if this is a new view, and prepare the view holder */
		if (view == null) {
			view = inflater.inflate(R.layout.compount_playlist_item, null);
			
			/* Initialize the view holder */
			holder = new ViewHolder();
			holder.artView = (ImageView) view.findViewById(R.id.ivAlbumArt);
			holder.titleView = (TextView) view.findViewById(R.id.tvTrackName);
			holder.titleView.setTypeface(titleFont);
			holder.artistView = (TextView) view.findViewById(R.id.tvArtistName);
			holder.artistView.setTypeface(artistFont);
			holder.playButton = (ImageView) view.findViewById(R.id.ivMediaButton);
			holder.border = (RelativeLayout) view.findViewById(R.id.rlBottomBorder);
			
			view.setTag(holder);
		} else {
			/* Get the viewholder */
			holder = (ViewHolder) view.getTag();
		}

		/* Get the item */
		CyveNixFileInfo item = filtered.get(index);
		
		/* Set the data */
		if(holder.artTask != null) {
			// A recycled row may still be loading artwork for an earlier item; cancelling it stops
			// that image from overwriting this row's.
			holder.artTask.cancelLoading();
		}
		holder.artTask = CacheUtils.showThumbnail(holder.artView, CacheUtils.getArtworkSize(context, false), item.getArtwork());
		holder.titleView.setText(item.getTitle());
		holder.artistView.setText(item.getArtist());

		/* Check if this is the playing one */
		view.setTag(R.id.FileID, item.getId());
		view.setOnClickListener(clickListener);

		/* Get the file info from the player */
		CyveNixFileInfo activeItem = null;
		if(nowPlaying != null) {
			activeItem = nowPlaying.getFileInfo();
		}
		
		/*
		 * If the playing item is this, then show pause icon, otherwise show
		 * play icon
		 */
		if(activeItem != null) {
			// Compared by file id, so a different info object for the same file still shows as
			// playing.
			if(item.getId().compareTo(activeItem.getId())==0) {
				holder.playButton.setImageResource(android.R.drawable.ic_media_pause);
				view.setTag(R.id.Playing, true);
			} else {
				holder.playButton.setImageResource(android.R.drawable.ic_media_play);
				view.setTag(R.id.Playing, false);
			}
		} else {
			holder.playButton.setImageResource(android.R.drawable.ic_media_play);
			view.setTag(R.id.Playing, false);
		}
		
		/* Show the border */
		holder.border.setVisibility(View.VISIBLE);
		
		return view;
	}

	/**
	 * Holds info for each track row
	 */
	private class ViewHolder {
		public ImageView artView;
		public TextView titleView;
		public TextView artistView;
		public ImageView playButton;
		public RelativeLayout border;
		public ImageLoadTask artTask;
	}
}
