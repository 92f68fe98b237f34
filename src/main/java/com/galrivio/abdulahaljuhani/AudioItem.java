package com.galrivio.abdulahaljuhani;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track. The uri is, by type, a file name under the playlist's asset folder, a path on the
 * device, a raw resource name or a remote URL; it is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /** The track types of the *_track_types arrays, written there in lower case. */
    public enum Type {
        /**
         * The names must match the array entries once upper-cased.
         */
        ASSET, FILE, RAW, URL, STREAM, PLAYLIST, PODCAST;

        public static Type of(String name) {
            // Locale.ROOT keeps "file" as "FILE" in locales with other case rules, such as
            // Turkish. An unknown name throws IllegalArgumentException, and a null one throws
            // NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** A remote playlist or podcast feed, fetched and replaced by its tracks. */
        public boolean isExpandable() {
            return this == PLAYLIST || this == PODCAST;
        }
    }

    /**
     * Its null uri makes it the same as no track but itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.URL);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    /** Publication date as the feed wrote it. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** A shared placeholder that is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    public boolean isRawResource() {
        return type == Type.RAW;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only a remote uri means something to the people a track is shared with. */
    public boolean isShareable() {
        return isRemote();
    }

    /** The same track: the same uri. */
    public boolean isSameAs(AudioItem other) {
        // Two tracks with null uris are the same only when they are one object.
        return other == this || (other != null && uri != null && uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a track are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Type is passed as null here and read last, in the order it was written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
