package com.pelretia.andnewringtones;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/** One track of a playlist: an asset file of the playlist's folder, a remote audio file or a live stream. */
public class AudioItem implements Parcelable {
	/** Where the track comes from; the type codes of the track arrays map onto it. */
	public enum Type {
		ASSET, FILE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	/** Asset file name relative to Playlist.folder, or an http(s) URL. */
	public String url;
	public Type type;

	AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	private AudioItem(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		description = in.readString();
		url = in.readString();
		type = Type.valueOf(in.readString());
	}

	/** The one shared "no track" item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isCacheable() {
		return type == Type.FILE && hasUrl();
	}

	/** True for an http(s) url, which may be shared; false for an asset. */
	public boolean hasUrl() {
		if (url == null) {
			return false;
		}
		String lower = url.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(url, other.url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
