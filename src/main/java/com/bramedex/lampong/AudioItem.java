/*
 * Parcelable description of one track: its url and text fields, plus a Source telling a bundled
 * asset, a local file, a downloadable stream or a live stream apart. equals compares every field.
 * isSameTrack compares only the urls, after trimming them, dropping trailing slashes and ignoring
 * case.
 */
package com.bramedex.lampong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AudioItem implements Parcelable {
	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public enum Source {
		ASSET, FILE, STREAM, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/**
	 * artist, album and year start as null and are set separately by callers.
	 */
	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * source is null, so isStream, isAsset and isDownloadable all return false for this item.
	 */
	public static AudioItem empty() {
		return new AudioItem("", "", "", null);
	}

	public boolean isStream() {
		return source == Source.STREAM || source == Source.LIVE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isDownloadable() {
		return source == Source.STREAM;
	}

	public static String normalizeUrl(String url) {
		String result = url != null ? url.trim() : "";
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Null on either side gives false, even when both are null.
		return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		return Objects.equals(url, other.url) && Objects.equals(title, other.title)
			&& Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
			&& Objects.equals(album, other.album) && Objects.equals(year, other.year) && source == other.source;
	}

	@Override
	public int hashCode() {
		// Hashes only url, title and source, a subset of what equals compares, so items that are
		// equal still get equal hashes.
		return Objects.hash(url, title, source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The enum travels as its name or null. createFromParcel must read the fields in this same
		// order.
		out.writeString(source != null ? source.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three strings land in url,
			// title and description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			String source = in.readString();
			item.source = source != null ? Source.valueOf(source) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
