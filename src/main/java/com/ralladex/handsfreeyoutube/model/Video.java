/*
 * Models one video's metadata and builds it from several JSON shapes. The JSONObject constructor
 * reads the app's saved form, which toJson writes. fromSearchJson reads a flat result. The other
 * two factories read nested "snippet", "contentDetails" and "statistics" objects. Those factories
 * fill fields through setters and share parseDate for textual timestamps, while the saved form
 * keeps the publish time as epoch milliseconds. Equality and hashing use only the id, so sets and
 * lists treat two instances with the same id as one video.
 */
package com.ralladex.handsfreeyoutube.model;

import youtube.api.Duration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Video {

    private String id;

    private String title;

    private String channelId;

    private String channelTitle;

    private String description;

    /**
     * Kept apart from defaultThumbnail: the two nested-JSON factories set it to the default
     * thumbnail's URL, while fromSearchJson leaves it null.
     */
    private String thumbUrl;

    private Thumbnail defaultThumbnail;

    private Thumbnail mediumThumbnail;

    private Duration duration;

    private int views;

    private int likes;

    private int dislikes;

    private Calendar publishedAt;

    private int rank = 0;

    /**
     * Thumbnails and duration are rebuilt as new objects, so later changes to them on either
     * instance do not affect the other; strings and counts are copied as they are.
     */
    public Video(Video copy) {
        this.id = copy.getId();
        this.title = copy.getTitle();
        this.channelId = copy.getChannelId();
        this.channelTitle = copy.getChannelTitle();
        this.thumbUrl = copy.getThumbUrl();
        this.defaultThumbnail = copy.defaultThumbnail != null ? new Thumbnail(copy.defaultThumbnail) : null;
        this.mediumThumbnail = copy.mediumThumbnail != null ? new Thumbnail(copy.mediumThumbnail) : null;
        this.duration = copy.duration != null ? new Duration(copy.duration) : null;
        this.views = copy.views;
        this.likes = copy.likes;
        this.dislikes = copy.dislikes;
    }

    public Video(String id) {
        this.id = id;
    }

    public Video(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public Video(String id, String title, String channelId, String channelTitle, String thumbUrl) {
        this.id = id;
        this.title = title;
        this.channelId = channelId;
        this.channelTitle = channelTitle;
        this.thumbUrl = thumbUrl;
    }

    /**
     * Reads the format toJson writes. A missing "id" becomes "" rather than null, so equals and
     * hashCode get a non-null id from this path.
     */
    public Video(JSONObject video) {
        id = video.optString("id", "");
        title = video.optString("title");
        channelId = video.optString("channel_id");
        channelTitle = video.optString("channel_title");
        thumbUrl = video.optString("thumb_url");
        if (video.optJSONObject("default_thumbnail") != null) defaultThumbnail = new Thumbnail(video.optJSONObject("default_thumbnail"));
        if (video.optJSONObject("medium_thumbnail") != null) mediumThumbnail = new Thumbnail(video.optJSONObject("medium_thumbnail"));
        // A Duration is created here even when the key is missing, from the "" that optString
        // returns; toJson later writes "duration" only when its value is non-null.
        duration = new Duration(video.optString("duration"));
        views = video.optInt("views_count");
        likes = video.optInt("likes_count");
        dislikes = video.optInt("dislikes_count");
        // getLong throws JSONException when "published_at" is missing or not a number; the empty
        // catch then leaves publishedAt null, and toJson omits the key in that case.
        try {
            Calendar publishedAt = Calendar.getInstance();
            publishedAt.setTimeInMillis(video.getLong("published_at"));
            this.publishedAt = publishedAt;
        } catch (JSONException e) {}
    }

    /**
     * Expects a flat object with id, title and channel fields at the top level, a plain "views"
     * number, and thumbnails under "small" and "medium".
     */
    public static Video fromSearchJson(JSONObject video) {
        Video ytVideo = new Video(video.optString("id"));
        ytVideo.setTitle(video.optString("title"));
        ytVideo.setChannelId(video.optString("channel_id"));
        ytVideo.setChannelTitle(video.optString("channel_title"));

        try {
            // parseDate signals an unreadable time with IllegalArgumentException, which is caught
            // here so the video is still returned, with publishedAt left null.
            if (video.has("published_at")) ytVideo.setPublishedAt(parseDate(video.optString("published_at")));
        } catch (IllegalArgumentException e) {}

        // The duration is set only when the key exists, so a missing duration stays null rather
        // than being built from "".
        if (video.has("duration")) ytVideo.setDuration(new Duration(video.optString("duration")));
        ytVideo.setViews(video.optInt("views"));

        JSONObject thumbnails = video.optJSONObject("thumbnails");
        if (thumbnails != null) {
            // The "small" entry becomes the default thumbnail; unlike the nested factories,
            // thumbUrl is not set from it.
            if (thumbnails.has("small")) ytVideo.setDefaultThumbnail(new Thumbnail(thumbnails.optJSONObject("small").optString("url"),
                    thumbnails.optJSONObject("small").optInt("width"), thumbnails.optJSONObject("small").optInt("height")));
            if (thumbnails.has("medium")) ytVideo.setMediumThumbnail(new Thumbnail(thumbnails.optJSONObject("medium").optString("url"),
                    thumbnails.optJSONObject("medium").optInt("width"), thumbnails.optJSONObject("medium").optInt("height")));
        }

        return ytVideo;
    }

    /**
     * Returns null when there is no "snippet". Otherwise the id comes from
     * snippet.resourceId.videoId, not from a top-level field. Unlike fromSearchJson, an unreadable
     * "publishedAt" is not caught here, so parseDate's IllegalArgumentException reaches the
     * caller.
     */
    public static Video fromPlaylistItemJson(JSONObject video) {
        JSONObject snippet = video.optJSONObject("snippet");
        if (snippet != null) {
            String videoId = snippet.optJSONObject("resourceId").optString("videoId");
            Video ytVideo = new Video(videoId);
            ytVideo.setTitle(snippet.optString("title"));
            ytVideo.setChannelId(snippet.optString("channelId"));
            ytVideo.setChannelTitle(snippet.optString("channelTitle"));
            ytVideo.setPublishedAt(parseDate(snippet.optString("publishedAt")));

            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            if (thumbnails != null) {
                JSONObject dthumb = thumbnails.optJSONObject("default");
                if (dthumb != null && dthumb.optString("url") != null) {
                    // The default thumbnail's URL also becomes thumbUrl, which the saved form
                    // stores as "thumb_url".
                    ytVideo.thumbUrl = dthumb.optString("url");
                    ytVideo.setDefaultThumbnail(new Thumbnail(dthumb.optString("url"),
                            dthumb.optInt("width"), dthumb.optInt("height")));
                }

                JSONObject mthumb = thumbnails.optJSONObject("medium");
                if (mthumb != null && mthumb.optString("url") != null) {
                    ytVideo.setMediumThumbnail(new Thumbnail(mthumb.optString("url"),
                            mthumb.optInt("width"), mthumb.optInt("height")));
                }
            }

            // "contentDetails" is read from the outer object, beside "snippet" rather than inside
            // it.
            JSONObject contentDetails = video.optJSONObject("contentDetails");
            if (contentDetails != null) {
                String durationStr = contentDetails.optString("duration");
                if (durationStr != null) {
                    ytVideo.setDuration(new Duration(durationStr));
                }
            }

            return ytVideo;
        } else return null;
    }

    /**
     * Handles the snippet as fromPlaylistItemJson does, but takes the id from the top level. A
     * missing snippet still yields a Video holding only the id plus any duration and views. optInt
     * also converts numeric strings, so a "viewCount" of "12345" gives 12345 views.
     */
    public static Video fromVideoJson(JSONObject video) {
        String id = video.optString("id");
        Video ytVideo = new Video(id);

        JSONObject snippet = video.optJSONObject("snippet");
        if (snippet != null) {
            ytVideo.setTitle(snippet.optString("title"));
            ytVideo.setChannelId(snippet.optString("channelId"));
            ytVideo.setChannelTitle(snippet.optString("channelTitle"));
            ytVideo.setPublishedAt(parseDate(snippet.optString("publishedAt")));

            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            if (thumbnails != null) {
                JSONObject dthumb = thumbnails.optJSONObject("default");
                if (dthumb != null && dthumb.optString("url") != null) {
                    ytVideo.thumbUrl = dthumb.optString("url");
                    ytVideo.setDefaultThumbnail(new Thumbnail(dthumb.optString("url"),
                            dthumb.optInt("width"), dthumb.optInt("height")));
                }
                JSONObject mthumb = thumbnails.optJSONObject("medium");
                if (mthumb != null && mthumb.optString("url") != null) {
                    ytVideo.setMediumThumbnail(new Thumbnail(mthumb.optString("url"),
                            mthumb.optInt("width"), mthumb.optInt("height")));
                }
            }
        }
        JSONObject contentDetails = video.optJSONObject("contentDetails");
        if (contentDetails != null) {
            String durationStr = contentDetails.optString("duration");
            if (durationStr != null) {
                ytVideo.setDuration(new Duration(durationStr));
            }
        }

        JSONObject statistics = video.optJSONObject("statistics");
        if (statistics != null) {
            ytVideo.setViews(statistics.optInt("viewCount"));
        }

        return ytVideo;
    }

    /**
     * Parses the date and time up to whole seconds in UTC, e.g. "2020-01-02T03:04:05Z" reads as
     * 03:04:05 UTC; parse ignores the trailing text.
     */
    private static Calendar parseDate(String dateString) {
        if (dateString == null) throw new IllegalArgumentException("Date string cannot be null");

        // A new formatter is made on each call, so no formatter state is shared between calls or
        // threads. The pattern stops at whole seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        java.util.Date date;
        try {
            date = dateFormat.parse(dateString);
        } catch (ParseException e) {
            // Any text the pattern can't read becomes IllegalArgumentException, including the ""
            // that optString gives for a missing key.
            throw new IllegalArgumentException("Invalid date string");
        }
        // The GregorianCalendar uses the default time zone but holds the same instant that was
        // parsed as UTC.
        Calendar calendarDate = new GregorianCalendar();
        calendarDate.setTime(date);
        return calendarDate;
    }

    public void setMediumThumbnail(Thumbnail mediumThumbnail) {
        this.mediumThumbnail = mediumThumbnail;
    }

    public void setPublishedAt(Calendar publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setViews(int views) {
        this.views = views;
    }

    /**
     * Inverse of the JSONObject constructor. The publish time is written as epoch milliseconds and
     * thumbnails are nested through Thumbnail.toJson. Duration, thumbnails and publish time are
     * left out when absent, and org.json drops any key whose put value is null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("channel_id", channelId);
        o.put("channel_title", channelTitle);
        o.put("thumb_url", thumbUrl);
        if (getDefaultThumbnail() != null) o.put("default_thumbnail", getDefaultThumbnail().toJson());
        if (getMediumThumbnail() != null) o.put("medium_thumbnail", getMediumThumbnail().toJson());
        if (duration != null && duration.getValue() != null) o.put("duration", duration.getValue());
        o.put("views_count", views);
        o.put("likes_count", likes);
        o.put("dislikes_count", dislikes);
        if (publishedAt != null) o.put("published_at", publishedAt.getTimeInMillis());
        return o;
    }

    public String getDescription() {
        return description;
    }

    public String getChannelId() {
        return channelId;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so title, counts and every other field are ignored.
        return o instanceof Video && ((Video) o).getId().equals(id);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal ids give equal hashes; a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public Thumbnail getDefaultThumbnail() {
        return defaultThumbnail;
    }

    public int getDislikes() {
        return dislikes;
    }

    public Duration getDuration() {
        return duration;
    }

    public String getId() {
        return id;
    }

    public int getLikes() {
        return likes;
    }

    public Thumbnail getMediumThumbnail() {
        return mediumThumbnail;
    }

    public Calendar getPublishedAt() {
        return publishedAt;
    }

    public int getRank() {
        return rank;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getViews() {
        return views;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public String toString() {
        // For example, id "abc" with title "Song" prints "abc: Song", and without a title it
        // prints just "abc".
        if (title == null) return id;
        else return id + ": " + title;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public void setDefaultThumbnail(Thumbnail defaultThumbnail) {
        this.defaultThumbnail = defaultThumbnail;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public void setThumbnail(Thumbnail thumbnail) {

    }

    public void setLikes(int likes) {
        this.likes = likes;
    }
}
