package com.cymelin.Hussain;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current selection and the play order. The screens build it
 * from their four resource arrays; the playlist managers expand entries that name other
 * playlists and keep the result as a JSON file.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum AdvanceType {
		/** The user asked for the next track: the list wraps round. */
		MANUAL,
		/** The track ended: the repeat mode decides. */
		AUTOMATIC
	}

	String id;
	String title;
	String folder;
	String ownerClassName;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;
	/** Shuffled play order: list indexes, used while shuffleMode is SHUFFLE. */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 means no track is selected; next() also sets it when playback runs off the end.
	 */
	private int currentIndex = -1;

	private Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		// Example: id "Foo/bar" gives folder "Foo" and owner "com.cymelin.Hussain.Foo"; an id
		// without '/' gives null for both.
		folder = screenOf(id);
		ownerClassName = folder != null ? "com.cymelin.Hussain." + folder : null;
		// The shuffle order starts as 0..n-1; shuffle() permutes it in place.
		for (int i = 0; i < items.size(); i++) order.add(i);
	}

	/** The part of a playlist id before the '/' names the screen, which is also the asset folder. */
	private static String screenOf(String id) {
		// indexOf > 0 rejects a leading '/', which would leave an empty screen name.
		return id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
	}

	/** Hook run before a screen hands its list to the service; there is nothing to check yet. */
	static void validate() {
	}

	/** Whether the type array names an entry that the playlist manager must expand. */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.Type.fromWord(type) == AudioItem.Type.PLAYLIST) return true;
		}
		return false;
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) return i;
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing.
			if (uri != null && uri.equals(items.get(i).uri)) return i;
		}
		return -1;
	}

	boolean isSamePlaylist(Playlist other) {
		// Two playlists with null ids are never the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** Both lists would play their tracks in the same order. */
	boolean hasSameOrder(Playlist other) {
		// In sequential mode any two lists of equal size have the same order, whatever their
		// tracks.
		return other != null && playOrder().equals(other.playOrder());
	}

	/** A new random order; the current track, if any, comes first. */
	void shuffle() {
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove drop that value, not the element at that position.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	void previous() {
		List<Integer> playOrder = playOrder();
		if (playOrder.isEmpty()) return;
		// A selection not in the order (-1) and the first position both wrap to the last track.
		int position = playOrder.indexOf(currentIndex);
		currentIndex = playOrder.get(position <= 0 ? playOrder.size() - 1 : position - 1);
	}

	/**
	 * Moves to the next track in play order. A manual step wraps round; at the end of a track the
	 * repeat mode decides, and the selection becomes -1 when nothing follows.
	 */
	void next(AdvanceType advanceType) {
		List<Integer> playOrder = playOrder();
		if (playOrder.isEmpty()) return;
		// Repeating one track keeps the index, so the same track plays again.
		if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return;
		// With no selection indexOf gives -1, so the step lands on the first track in order.
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position >= playOrder.size()) {
			// Example with three tracks, at the last: MANUAL or ALL_TRACKS go to the first, else
			// the selection becomes -1.
			position = advanceType == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		}
		currentIndex = position < 0 ? -1 : playOrder.get(position);
	}

	private List<Integer> playOrder() {
		// The live list is returned; callers here only read it.
		if (shuffleMode == ShuffleMode.SHUFFLE) return order;
		List<Integer> sequential = new ArrayList<Integer>();
		// Rebuilt on each call from the current size, so it always covers every track.
		for (int i = 0; i < items.size(); i++) sequential.add(i);
		return sequential;
	}

	/**
	 * Builds a playlist: on a screen from its resource arrays, in a playlist manager from the
	 * arrays it was sent, fetching the tracks of every entry that names another playlist.
	 */
	public static class PlaylistExpander {

		/** Lets a manager's expander, which has no context, read m3u files from the assets. */
		private static Context appContext;

		String id;
		String title;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context context) {
			// Sets the context shared by all expanders; one made with the id and title keeps it,
			// so a context expander must exist before asset lists are read.
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds one track per index of the four arrays; nothing is fetched. */
		PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesRes);
			String[] titles = resources.getStringArray(titlesRes);
			String[] descriptions = resources.getStringArray(descriptionsRes);
			String[] types = resources.getStringArray(typesRes);
			// The arrays are read by the same index, so each needs at least as many entries as
			// files.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			pending = false;
			return this;
		}

		/** Runs on a worker thread: entries of the playlist type are replaced by the tracks they list. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			try {
				// A cancel stops between entries; tracks added so far stay.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], types[i]);
					if (item.type == AudioItem.Type.PLAYLIST) {
						// Lists are read one level deep: the tracks readM3u returns are added as
						// they are.
						items.addAll(readM3u(item));
					} else {
						items.add(item);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// One failed list fails the whole expansion, and build() then returns null.
				failed = true;
			} finally {
				// running drops to false even when a read throws.
				running = false;
			}
			return this;
		}

		/** Reads an m3u list: over HTTP for a URL, else from this playlist's asset folder. */
		private List<AudioItem> readM3u(AudioItem entry) throws IOException {
			// Only asset lists prefix relative lines with a base; remote lines are kept as
			// written.
			String base = "";
			InputStream in;
			if (entry.isRemote()) {
				in = new URL(entry.uri).openStream();
			} else {
				String folder = screenOf(id);
				// Example: id "Foo/x" and entry "lists/a.m3u" open the asset "Foo/lists/a.m3u".
				String path = folder == null || folder.length() == 0 ? entry.uri : folder + "/" + entry.uri;
				in = appContext.getAssets().open(path);
				// Example: "lists/a.m3u" gives base "lists/", so a line "b.mp3" becomes
				// "lists/b.mp3".
				base = entry.uri.lastIndexOf('/') >= 0 ? entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1) : "";
			}
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String trackTitle = null;
				for (String line; (line = reader.readLine()) != null && !cancelled; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// Text after the first comma titles the next track line:
						// "#EXTINF:123,Name" gives "Name".
						trackTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						boolean url = line.startsWith("http://") || line.startsWith("https://");
						String uri = url ? line : base + line;
						// Without #EXTINF the line itself is the title; the list's own title
						// becomes each track's description.
						tracks.add(new AudioItem(uri, trackTitle != null ? trackTitle : line, entry.title, "audio"));
						// A title applies to one track only.
						trackTitle = null;
					}
				}
			} finally {
				reader.close();
			}
			return tracks;
		}

		/** The playlist, or null when expanding failed. */
		Playlist build() {
			if (failed) return null;
			// A copy, so later changes to the expander do not reach the playlist.
			Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// An owner set on the expander overrides the one derived from the id.
			if (ownerClassName != null) playlist.ownerClassName = ownerClassName;
			// The new playlist has no selection yet, so no track is moved to the front.
			if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return pending;
		}

		boolean isRunning() {
			return running;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's private storage, with the time it
	 * was saved.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING,
			LOADING,
			SAVING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		volatile LoadState state = LoadState.PENDING;
		long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException for a missing file; a file that does not parse leaves state FAILED. */
		void load(Context context, String fileName) throws IOException {
			state = LoadState.LOADING;
			InputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				// A cancel set from another thread stops the read between chunks.
				for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
			if (state == LoadState.CANCELLED) return;
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// A file without a stored timestamp falls back to its modification time.
				timestamp = json.optLong("timestamp", context.getFileStreamPath(fileName).lastModified());
				state = LoadState.FINISHED;
			} catch (JSONException e) {
				state = LoadState.FAILED;
			}
		}

		/**
		 * Needs a load that reached FINISHED; json is null before that.
		 */
		Playlist build(Context context) {
			List<AudioItem> items = new ArrayList<AudioItem>();
			JSONArray tracks = json.optJSONArray("tracks");
			for (int i = 0; tracks != null && i < tracks.length(); i++) {
				JSONObject track = tracks.optJSONObject(i);
				// A missing key reads back as null, matching a null field at save time.
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), track.optString("type", null));
				item.album = track.optString("album", null);
				item.artist = track.optString("artist", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
			// A saved folder or owner overrides what the constructor derived from the id.
			loaded.folder = json.optString("folder", loaded.folder);
			loaded.ownerClassName = json.optString("ownerClassName", loaded.ownerClassName);
			// valueOf throws IllegalArgumentException for a name the enum does not have.
			loaded.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
			loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			// Only the mode is stored, so a reloaded shuffled list gets a new order.
			if (loaded.shuffleMode == ShuffleMode.SHUFFLE) loaded.shuffle();
			return loaded;
		}

		void save(Context context, String fileName) throws IOException {
			state = LoadState.SAVING;
			String text;
			try {
				JSONObject out = new JSONObject();
				// The save time goes both into the file and into this field.
				timestamp = System.currentTimeMillis();
				out.put("timestamp", timestamp);
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("folder", playlist.folder);
				out.put("ownerClassName", playlist.ownerClassName);
				out.put("expandMode", playlist.expandMode.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.type.name());
					// A null value stores no key, which build() reads back as null.
					track.put("album", item.album);
					track.put("artist", item.artist);
					track.put("year", item.year);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				text = out.toString();
			} catch (JSONException e) {
				state = LoadState.FAILED;
				// JSON errors reach the caller as IOException, with state FAILED.
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of this name.
			OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				stream.write(text.getBytes("UTF-8"));
			} finally {
				stream.close();
			}
			state = LoadState.FINISHED;
		}

		boolean isPending() {
			return state == LoadState.PENDING;
		}

		boolean isRunning() {
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoadState.FAILED;
		}
	}
}
