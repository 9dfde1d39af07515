package com.mivorio.dev883951.app1030207;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intents and saved instance state, so it is Parcelable.
 * An asset's uri is its path inside the playlist's folder (or inside the assets when the playlist
 * has no folder); the other types hold a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the *_track_types arrays ("asset", "remote", "stream", "podcast").
     */
    public enum Type {
        /**
         * Parcelled by name(), so renaming a constant makes valueOf throw on a parcel written with
         * the old name.
         */
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; the two must change together.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * An item that matches no real track.
     */
    public static AudioItem empty() {
        return new AudioItem(Type.ASSET, "", "", "");
    }

    /**
     * null equals only null.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public boolean isUrl() {
        String s = (uri == null) ? "" : uri.toLowerCase(Locale.US);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A remote file that can be fetched whole (not a live stream, not a feed).
     */
    public boolean isDownloadable() {
        // A REMOTE item whose uri is not http or https is not downloadable.
        return type == Type.REMOTE && isUrl();
    }

    /**
     * The same track: the same address, whatever its metadata says.
     */
    public boolean isSameAs(AudioItem item) {
        return item != null && same(uri, item.uri);
    }

    private static boolean same(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return type == other.type && same(uri, other.uri) && same(title, other.title)
                && same(description, other.description) && same(artist, other.artist)
                && same(album, other.album) && same(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the uri only. Equal items share a uri, so this agrees with equals; items that
        // differ only in metadata share a bucket.
        return (uri == null) ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // type must not be null here, since name() is called on it.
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
