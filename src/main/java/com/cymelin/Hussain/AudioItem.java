package com.cymelin.Hussain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is either a path relative to the playlist's asset folder or an
 * http(s) URL; the type word of the track arrays ("stream", "playlist", anything else a file)
 * gives its kind.
 */
public class AudioItem implements Parcelable {

	public enum Type {
		FILE,
		STREAM,
		PLAYLIST;

		/** A live ICY stream: it has no length, no tags and is never downloaded. */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Case is ignored. A null or unknown word gives FILE.
		 */
		static Type fromWord(String word) {
			if ("stream".equalsIgnoreCase(word)) return STREAM;
			if ("playlist".equalsIgnoreCase(word)) return PLAYLIST;
			return FILE;
		}
	}

	/**
	 * Its uri is null, so matches() is false against any item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	String uri;
	String title;
	String description;
	String album;
	String artist;
	String year;
	Type type;

	AudioItem(String uri, String title, String description, String typeWord) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = Type.fromWord(typeWord);
	}

	/** The shared item that stands for "no track"; it matches no real track. */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// False when a is null or has no uri.
		return a != null && a.matches(b);
	}

	/** Same track: both have the same uri. */
	boolean matches(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	boolean isAsset() {
		// A null uri is neither remote nor an asset.
		return uri != null && !isRemote();
	}

	/** A remote file, not a live stream, that the cache service may download. */
	boolean isCacheable() {
		return isRemote() && type == Type.FILE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The null type word gives FILE for now. The real type is read last and replaces it.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			// Reads back the name() written by writeToParcel.
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
