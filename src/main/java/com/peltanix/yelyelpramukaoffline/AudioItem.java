/*
 * Describes one playlist track as an immutable value: its media URI, title, description and source
 * type. Items are made only through Builder or from a Parcel, and the Parcel form writes the four
 * fields in the order createFromParcel reads them. normalizeUri and isSameItem let code match a
 * track by its media address even when two items differ in title or in how the URI is written.
 */
package com.peltanix.yelyelpramukaoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from: bundled with the app, a file on the device, a file on a server, or
     * a live stream.
     */
    public enum Type {
        ASSET, FILE, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from the Builder defaults: empty strings and type ASSET.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String mediaUri;
    public final String title;
    public final String description;
    public final Type type;
    /** Nothing sets these yet: a track's details are its title and description. */
    public final String artist = "";
    public final String album = "";
    public final String year = "";

    public static class Builder {
        /**
         * Builder defaults, used for any field left unset.
         */
        public String mediaUri = "";
        public String title = "";
        public String description = "";
        public Type type = Type.ASSET;

        public AudioItem build() {
            return new AudioItem(mediaUri, title, description, type);
        }
    }

    private AudioItem(String mediaUri, String title, String description, Type type) {
        this.mediaUri = mediaUri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // isRemote covers both REMOTE and LIVE_STREAM, while isDownloadable holds only for REMOTE,
        // so a live stream counts as remote but not as downloadable.
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** Where a bundled track lies among the assets: under the playlist's folder, if it has one. */
    public String getAssetPath(String folder) {
        // Example: folder songs and URI one.mp3 give songs/one.mp3; a null or empty folder gives
        // one.mp3.
        return folder != null && !folder.isEmpty() ? folder + "/" + mediaUri : mediaUri;
    }

    /**
     * The URI in the form used to compare two URIs: trimmed, without a trailing slash.
     */
    public static String normalizeUri(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    /**
     * True when both items are there and are equal or name the same media.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && (a.equals(b) ||
                normalizeUri(a.mediaUri).equalsIgnoreCase(normalizeUri(b.mediaUri)));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // artist, album and year are left out; they hold the same empty string on every item.
        return ObjectUtils.equal(mediaUri, other.mediaUri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses only the URI, which equal items always share, so equals and hashCode agree.
        return mediaUri == null ? 0 : mediaUri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mediaUri);
        out.writeString(title);
        out.writeString(description);
        // The type goes as its name and createFromParcel turns it back with valueOf, so the order
        // of the four writes must match the reads.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
