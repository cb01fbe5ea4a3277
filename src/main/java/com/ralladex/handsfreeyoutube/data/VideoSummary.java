package com.ralladex.handsfreeyoutube.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Only id and title go through a Parcel. name, altTitle, thumbnailUrl and position come back null
 * or 0 after unparceling.
 */
public class VideoSummary implements Parcelable {
    private String name;
    private String id;
    private String title;
    private String altTitle;
    private String thumbnailUrl;
    private int position;

    /**
     * altTitle is not set here and stays null until setAltTitle is called. position starts at 0.
     */
    public VideoSummary(String name, String id, String title, String thumbnailUrl) {
        this.name  = name;
        this.id    = id;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * The read order must match writeToParcel exactly: id first, then title.
     */
    public VideoSummary(Parcel in) {
        id    = in.readString();
        title = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAltTitle() {
        return altTitle;
    }

    public void setAltTitle(String altTitle) {
        this.altTitle = altTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Adding a field here needs a matching read in the same position in the Parcel
        // constructor.
        parcel.writeString(id);
        parcel.writeString(title);
    }

    public static final Parcelable.Creator<VideoSummary> CREATOR = new Parcelable.Creator<VideoSummary>() {
        @Override
        public VideoSummary createFromParcel(Parcel in) {
            return new VideoSummary(in);
        }

        @Override
        public VideoSummary[] newArray(int size) {
            return new VideoSummary[size];
        }
    };

    @Override
    public String toString() {
        // altTitle, position and thumbnailUrl are left out, and null fields print as "null".
        return String.format("name: %s, id: %s, title: %s", name, id, title);
    }
}
