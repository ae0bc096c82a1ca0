package com.mivorio.dev872461.app997192;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a path under assets/ for an ASSET track and an http(s) url
 * for a URL or STREAM track. It is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names match the track types of the resource arrays and the
     * saved playlist file ("asset", "url", "stream").
     */
    public enum Source {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * A missing or unknown type is read as a bundled asset.
         */
        static Source of(String type) {
            // Matching ignores case, so "Stream" and "STREAM" both read as STREAM.
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return ASSET;
        }

        String type() {
            // Locale.US keeps the lower-casing independent of the device language.
            return name().toLowerCase(Locale.US);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public boolean isRemote() {
        return source == Source.URL || source == Source.STREAM;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only a remote file has an address worth sharing: assets are inside the app and a live
     * stream is not a file.
     */
    public boolean hasShareableUri() {
        return source == Source.URL;
    }

    /**
     * Description and tags are not compared; the same uri under another title counts as a
     * different track.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && TextUtils.equals(uri, other.uri) &&
                TextUtils.equals(title, other.title);
    }

    /**
     * Two missing items count as the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * A stand-in that is the same as no real track.
     */
    public static AudioItem empty() {
        // source is null, so isRemote, isAsset and hasShareableUri are all false.
        return new AudioItem("", "", "", null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel exactly; add new fields at the end of both.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The enum goes as its name, and null stays null.
        dest.writeString(source == null ? null : source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String source = in.readString();
            // valueOf throws on a name that is not a Source.
            item.source = source == null ? null : Source.valueOf(source);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
