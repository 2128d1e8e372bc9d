/*
 * One playlist track: a fixed source (type and uri) plus metadata fields that can be changed,
 * passed between components as a Parcelable. Two items are the same track when type and uri match,
 * and a shared empty item matches nothing. Helpers tell asset, cacheable and web tracks apart from
 * the type and uri.
 */
package com.miritix.rosemuhando;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (uri and type) and what is known about it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. Each type is named in the resource arrays by its code.
     */
    public enum SourceType {
        /** A file under the playlist's folder in the app's assets. */
        ASSET("asset"),
        /** A file on the web. */
        REMOTE("remote"),
        /** A live SHOUTcast stream. */
        LIVE("live"),
        /** An RSS feed whose items replace it when the playlist is expanded. */
        PODCAST("podcast");

        /**
         * The lowercase name used in the resource arrays. It is never written to a Parcel, which
         * stores name() instead.
         */
        final String code;

        SourceType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The type a resource array names; an unknown code throws IllegalArgumentException.
         */
        static SourceType fromCode(String code) {
            // A linear, case-sensitive search: "podcast" returns PODCAST, but "Podcast" matches no
            // type and throws.
            for (SourceType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + code);
        }
    }

    /**
     * Every caller of empty() gets this one REMOTE item. isSameAs rejects it by identity, so even
     * a real track with an empty uri never matches it.
     */
    private static final AudioItem EMPTY = new AudioItem(SourceType.REMOTE, "", "", "");

    /**
     * Apart from title and description, the metadata fields below start as null.
     */
    public final SourceType type;
    public final String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String composer;
    public String genre;

    public AudioItem(SourceType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that stands for no track; it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The same track: the same type and uri. Nothing is the same as the empty item.
     */
    public boolean isSameAs(AudioItem other) {
        // The identity checks come before the field comparison, so empty() compared with itself
        // gives false.
        return other != null && this != EMPTY && other != EMPTY && type == other.type && uri.equals(other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == SourceType.ASSET;
    }

    /**
     * The path of an asset track in the assets: its name in the playlist's folder, or at the top
     * for a null or empty folder.
     */
    public String assetPath(String folder) {
        // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3", and a null or empty
        // folder gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * A file on the web can be kept in the audio cache; assets and streams cannot.
     */
    public boolean isCacheable() {
        return type == SourceType.REMOTE;
    }

    /**
     * True when the uri is a web address worth sharing, not an asset name.
     */
    public boolean hasWebUri() {
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields go out in this fixed order, and createFromParcel must read them back in the
        // same order. The type goes by name() so that valueOf can restore it.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(composer);
        out.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so type, uri, title and
            // description are read in the order they were written.
            AudioItem item = new AudioItem(SourceType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
