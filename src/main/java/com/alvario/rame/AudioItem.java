/*
 * Holds one track. The constructor turns a null uri, title or description into "" and a null mode
 * into FILE, so the string checks never see null, while artist, album and year may stay null. A
 * parcel carries seven strings in a fixed order that CREATOR reads back in the same order.
 */
package com.alvario.rame;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a playlist: a local asset (no scheme), a file URL or a live stream. */
public class AudioItem implements Parcelable {

    public enum Mode {
        FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** "live" (the track type in the resources) is LIVE, anything else FILE. */
        static Mode fromType(String type) {
            // equalsIgnoreCase returns false for null, so a missing type is FILE, and "LIVE" is
            // LIVE.
            return "live".equalsIgnoreCase(type) ? LIVE : FILE;
        }
    }

    /**
     * empty() returns this one instance, whose fields are public, so a change to it shows for
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Mode.FILE);

    public String title, artist, album, year, uri, description;
    public Mode mode;

    public AudioItem(String uri, String title, String description, Mode mode) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.mode = mode != null ? mode : Mode.FILE;
    }

    /** A web address worth sharing. */
    public boolean hasUri() {
        return uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8);
    }

    public boolean isPlayable() {
        return uri.length() > 0;
    }

    /** An asset in the playlist's folderPath. */
    public boolean isLocal() {
        return isPlayable() && !uri.contains("://");
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static String normalizeUri(String uri) {
        String s = uri == null ? "" : uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // artist, album and year are left out, so items that differ only in those tags are equal.
        return uri.equals(other.uri) && title.equals(other.title)
                && description.equals(other.description) && mode == other.mode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, mode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(mode.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow writeToParcel's order.
            // valueOf needs the exact name written there.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Mode.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
