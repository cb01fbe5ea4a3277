/*
 * Wraps YouTube Data API calls for keyword search, related videos, a channel's recent activities
 * and one video's statistics. Each public call takes a key from ApiKeyManager and runs a search or
 * activities request. It turns each item into a Video with a UTC publish date and three thumbnail
 * sizes, then most paths send a second videos request for duration and view count, matched back by
 * id. A quota error (domain "usageLimits" or "youtube.quota") marks the key used as invalid and
 * repeats the call with the key the manager then returns. The request fields hold the latest
 * in-flight requests so a newer call, or cancelRequests, can cancel them.
 */
package com.ralladex.handsfreeyoutube.data;

import android.util.Log;

import com.ralladex.handsfreeyoutube.model.Thumbnail;
import com.ralladex.handsfreeyoutube.model.Video;
import com.ralladex.handsfreeyoutube.network.ApiKeyManager;

import youtube.api.ActivitiesCallback;
import youtube.api.ActivitiesRequest;
import youtube.api.ActivityList;
import youtube.api.ErrorResponse;
import youtube.api.SearchCallback;
import youtube.api.SearchRequest;
import youtube.api.SearchResults;
import youtube.api.Thumbnails;
import youtube.api.VideoList;
import youtube.api.VideoListRequest;
import youtube.api.VideosCallback;
import youtube.api.VideosRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class YouTubeDataManager {
    /**
     * Receives keyword search events. onSearchResults comes first with snippet data only;
     * onDetailsLoaded follows with the same array once views and durations are filled in, and only
     * when the search returned at least one item.
     */
    public interface SearchListener {
        void onSearchResults(Video[] videos);
        void onSearchFailed();
        void onDetailsLoaded(Video[] videos);
        void onMissingKey();
    }

    /**
     * onLoaded is also used when the details lookup fails or meets a non-quota error, in which
     * case the videos carry no views or durations; onFailed is used only when there is no key or
     * the search itself fails.
     */
    public interface RelatedVideosListener {
        void onLoaded(Video[] videos);
        void onFailed();
    }

    /**
     * onFailed gets the requested id when there is no key, the response has no items, or a
     * non-quota error occurs.
     */
    public interface StatisticsListener {
        void onLoaded(String videoId, int views, int likes, int dislikes);
        void onFailed(String videoId);
    }

    /**
     * onLoaded is also called with the snippet-only list when the details lookup fails, so only a
     * missing key or a failed activities request reaches onFailed.
     */
    public interface ChannelUploadsListener {
        void onLoaded(ArrayList<Video> videos);
        void onFailed();
    }

    /**
     * Latest keyword search; cancelled by cancelRequests and by the next searchVideos call.
     */
    private SearchRequest searchRequest;
    /**
     * Latest related-videos search; only a later fetchRelatedVideos call cancels it.
     */
    private SearchRequest relatedSearchRequest;
    /**
     * Set by fetchStatistics; cancelled by cancelRequests and by searchVideos.
     */
    private VideoListRequest statisticsRequest;
    /**
     * Set by fetchDetails; cancelled only by fetchRelatedVideos, not by cancelRequests.
     */
    private VideoListRequest detailsRequest;
    /**
     * Read when each search callback runs, so replacing it with setListener redirects events of a
     * search already in flight.
     */
    private SearchListener listener;

    /**
     * Parses the RFC 3339 "publishedAt" value into a Calendar. The pattern has no zone or fraction
     * part, and parse(String) stops at the end of the pattern, so "2015-06-01T12:30:00.000Z" reads
     * as 12:30:00 UTC and the ".000Z" is dropped.
     */
    static Calendar parseDate(String dateString) {
        if (dateString == null) {
            throw new IllegalArgumentException("Date string cannot be null");
        }

        // Format for RFC 3339
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // The pattern has no zone, so UTC is set here; otherwise the digits would be read in the
        // device's default zone and shift the instant.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = isoFormat.parse(dateString);
        } catch (ParseException e) {
            // The checked ParseException becomes an unchecked exception, and no caller in this
            // class catches it, so it leaves the response callback that called parseDate.
            throw new IllegalArgumentException("Invalid date string");
        }

        // The calendar uses the default zone but holds the same instant as the parsed UTC date.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        return cal;
    }

    /**
     * Cancels only the keyword search and its statistics lookup; related, details and channel
     * requests keep running.
     */
    public void cancelRequests() {
        if (searchRequest != null) {
            searchRequest.cancel();
        }

        if (statisticsRequest != null) {
            statisticsRequest.cancel();
        }
    }

    /**
     * Builds the query, sends the search, maps the items into Videos, reports them, then fetches
     * statistics for the same array and reports it again.
     */
    public void searchVideos(final String query, final String extraKeywords,
                             final String categoryId) {
        // Without a listener nothing could receive the results, so no request is sent.
        if (listener == null) {
            Log.w("YouTubeDataManager", "Search listener is not set. Search request " +
                    "is ignored.");
            return;
        }

        // Cancelling both earlier requests stops a previous search or its statistics from
        // reporting after this one starts.
        if (searchRequest != null) {
            searchRequest.cancel();
        }

        if (statisticsRequest != null) {
            statisticsRequest.cancel();
        }

        // Read on every call, so a retry after a quota error picks up whatever key the manager now
        // returns.
        final String apiKey = ApiKeyManager.getInstance().getKey();
        if (apiKey == null) {
            // The quota retry below calls this method again, so the retry chain ends here once the
            // manager has no key.
            listener.onMissingKey();
            return;
        }

        String queryString = query;
        // Extra keywords are added with one space only when not blank: "cats" and "funny" give
        // "cats funny", while "cats" and "  " give "cats".
        if (extraKeywords != null && !extraKeywords.trim().isEmpty()) {
            queryString += " " + extraKeywords;
        }

        searchRequest = new SearchRequest();
        searchRequest.setPart("snippet");
        searchRequest.setQuery(queryString);
        searchRequest.setType("video");
        searchRequest.setMaxResults(50);
        searchRequest.setOrder("relevance");
        // Limits the response to the id and snippet fields that the mapping loop below reads.
        searchRequest.setFields("items(id(videoId),snippet(publishedAt,channelId,title,thumbnails,channelTitle))");
        searchRequest.setKey(apiKey);

        // A null category searches all categories.
        if (categoryId != null) {
            searchRequest.setVideoCategoryId(categoryId);
        }

        searchRequest.setCallback(new SearchCallback() {
            @Override
            public void onSuccess(SearchResults searchResults) {
                // One Video per item, in the order the API returned them.
                int arrayLength = searchResults.size();
                final Video[] videos = new Video[arrayLength];
                for (int i = 0; i < arrayLength; ++i) {
                    SearchResults.SearchItem item = searchResults.get(i);

                    String videoId = item.getId().getVideoId();
                    String videoTitle = item.getSnippet().getTitle();
                    String channelId = item.getSnippet().getChannelId();
                    String channelTitle = item.getSnippet().getChannelTitle();
                    // The default thumbnail URL goes to the constructor; the loop below also
                    // stores it, with its size, as a Thumbnail.
                    String thumbnailUrl = item.getSnippet().getThumbnails().getDefaultThumbnail().getUrl();
                    videos[i] = new Video(videoId, videoTitle, channelId, channelTitle,
                            thumbnailUrl);

                    String publishedDate = item.getSnippet().getPublishedAt();
                    videos[i].setPublishedAt(parseDate(publishedDate));

                    // Default, medium and high thumbnails are each copied with URL, width and
                    // height.
                    Thumbnail defaultTn = new Thumbnail(item.getSnippet().getThumbnails()
                            .getDefaultThumbnail().getUrl(),
                            item.getSnippet().getThumbnails().getDefaultThumbnail().getWidth(),
                            item.getSnippet().getThumbnails().getDefaultThumbnail().getHeight());
                    videos[i].setDefaultThumbnail(defaultTn);

                    Thumbnail mediumTn = new Thumbnail(item.getSnippet().getThumbnails()
                            .getMediumThumbnail().getUrl(),
                            item.getSnippet().getThumbnails().getMediumThumbnail().getWidth(),
                            item.getSnippet().getThumbnails().getMediumThumbnail().getHeight());
                    videos[i].setMediumThumbnail(mediumTn);

                    Thumbnail tn = new Thumbnail(item.getSnippet().getThumbnails().getHighThumbnail().getUrl(),
                            item.getSnippet().getThumbnails().getHighThumbnail().getWidth(),
                            item.getSnippet().getThumbnails().getHighThumbnail().getHeight());
                    videos[i].setThumbnail(tn);
                }
                // Results are shown before statistics arrive; an empty result ends here without a
                // statistics request.
                listener.onSearchResults(videos);
                final int count = arrayLength;
                if (count == 0) {
                    return;
                }

                // Statistics are written into this same array, so the Video objects passed to
                // onSearchResults get updated in place.
                fetchStatistics(videos, new VideosCallback() {
                    // The key of the latest request, the one to mark when it meets a quota error.
                    private String usedKey = apiKey;

                    @Override
                    public void onFailure() {

                    }

                    @Override
                    public void onSuccess(VideoList videoList) {
                        // Every result is checked against every returned item by id, at most 50 by
                        // 50; a result with no match keeps its defaults.
                        for (int i = 0; i < count; ++i) {
                            int idListSize = videoList.size();
                            for (int a = 0; a < idListSize; ++a) {
                                if (videos[i].getId().equals(videoList.get(a).getId())) {
                                    videos[i].setViews(videoList.get(a).getStatistics().getViewCount());
                                    videos[i].setDuration(videoList.get(a).getContentDetails().getDuration());
                                    break;
                                }
                            }
                        }
                        // Sends the same array that was given to onSearchResults, now with views
                        // and durations.
                        listener.onDetailsLoaded(videos);
                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        // The key is marked, usedKey moves to the key now current so a second
                        // quota error marks that one, and the same callback object is reused for
                        // the retry.
                        if (errorResponse.getDomain().equals("usageLimits") ||
                                errorResponse.getDomain().equals("youtube.quota")) {
                            ApiKeyManager.getInstance().markKeyInvalid(usedKey);
                            usedKey = ApiKeyManager.getInstance().getKey();
                            fetchStatistics(videos, this);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                listener.onSearchFailed();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                // Only apiKey, the key of this search, is marked; the full search is then
                // repeated, which re-reads the key and cancels nothing still active.
                if (errorResponse.getDomain().equals("usageLimits") ||
                        errorResponse.getDomain().equals("youtube.quota")) {
                    ApiKeyManager.getInstance().markKeyInvalid(apiKey);
                    searchVideos(query, extraKeywords, categoryId);
                } else {
                    listener.onSearchFailed();
                }
            }
        });

        searchRequest.execute();
    }

    /**
     * Reads recent activities of the channel, keeps uploads and playlist additions as Videos, then
     * adds durations and view counts before reporting the list.
     */
    public void fetchChannelUploads(final String channelId,
                                    final ChannelUploadsListener channelListener) {
        final String apiKey = ApiKeyManager.getInstance().getKey();
        if (apiKey == null) {
            channelListener.onFailed();
            return;
        }

        ActivitiesRequest request = new ActivitiesRequest();

        StringBuilder sb = new StringBuilder();
        // The query string is built by hand, so the parts, fields and key are spelled out here
        // instead of set through setters.
        sb.append("part=snippet,contentDetails&channelId=").append(channelId);
        sb.append("&maxResults=50").append("&fields=items(snippet(publishedAt,title,");
        sb.append("thumbnails,channelTitle,type),contentDetails(upload,playlistItem))");
        sb.append("&key=").append(apiKey);
        String url = sb.toString();

        /*
         * This callback only retrieves snippets as well as upload and playlist item video ids
         * and stores them into a list. Then, it requests detailed video information for all
         * the videos. The callback of this request adds detailed information of videos to
         * corresponding video objects and returns the whole list to the provided
         * ChannelUploadsListener.
         */
        request.fetch(url, new ActivitiesCallback() {
            @Override
            public void onSuccess(ActivityList activityList) {
                final ArrayList<Video> videos = new ArrayList<>();
                int activityCount = activityList.size();

                for (int i = 0; i < activityCount; ++i) {
                    ActivityList.ActivityItem item = activityList.get(i);
                    // Other activity types, such as likes or comments, are skipped, so the list
                    // can be shorter than the number of activities.
                    if (item.getSnippet().getType().equals("upload") ||
                            item.getSnippet().getType().equals("playlistItem")) {
                        String videoId;
                        // Uploads carry the id in contentDetails.upload, playlist additions in
                        // contentDetails.playlistItem.resourceId.
                        if (item.getSnippet().getType().equals("upload")) {
                            videoId = item.getContentDetails().getUpload().getVideoId();
                        } else {
                            videoId = item.getContentDetails().playlistItem.resourceId.videoId;
                        }
                        String title = item.getSnippet().getTitle();
                        String channelTitle = item.getSnippet().getChannelTitle();
                        String thumbnailUrl = item.getSnippet().getThumbnails().getDefaultThumbnail().getUrl();

                        // The channel id comes from the argument, not from the activity.
                        Video video = new Video(videoId, title, channelId, channelTitle,
                                thumbnailUrl);

                        String publishedDate = item.getSnippet().getPublishedAt();
                        video.setPublishedAt(parseDate(publishedDate));

                        // Set video thumbnails
                        Thumbnails thumbnails = item.getSnippet().getThumbnails();

                        Thumbnail defaultTn = new Thumbnail(thumbnails.getDefaultThumbnail()
                                .getUrl(),
                                thumbnails.getDefaultThumbnail().getWidth(),
                                thumbnails.getDefaultThumbnail().getHeight());
                        video.setDefaultThumbnail(defaultTn);

                        Thumbnail mediumTn = new Thumbnail(thumbnails.getMediumThumbnail()
                                .getUrl(),
                                thumbnails.getMediumThumbnail().getWidth(),
                                thumbnails.getMediumThumbnail().getHeight());
                        video.setMediumThumbnail(mediumTn);

                        Thumbnail tn = new Thumbnail(thumbnails.getHighThumbnail().getUrl(),
                                thumbnails.getHighThumbnail().getWidth(),
                                thumbnails.getHighThumbnail().getHeight());
                        video.setThumbnail(tn);

                        // The same video id can appear twice if it was both uploaded and added to
                        // a playlist.
                        videos.add(video);
                    }
                }

                // Reports the empty list at once, skipping a details request for no ids.
                if (videos.size() == 0) {
                    channelListener.onLoaded(videos);
                    return;
                }

                // The list is sent through the array-based details path, which asks for duration
                // and view count but not category.
                fetchDetailsForList(videos, new VideosCallback() {
                    // The key of the latest request, the one to mark when it meets a quota error.
                    private String usedKey = apiKey;

                    @Override
                    public void onSuccess(VideoList videoList) {
                        // Details are matched by id, as a video may be left out of the response
                        // or listed more than once in the activities.
                        int listSize = videoList.size();
                        for (Video video : videos) {
                            for (int i = 0; i < listSize; ++i) {
                                if (video.getId().equals(videoList.get(i).getId())) {
                                    video.setViews(videoList.get(i).getStatistics().getViewCount());
                                    video.setDuration(videoList.get(i).getContentDetails().getDuration());
                                    break;
                                }
                            }
                        }
                        channelListener.onLoaded(videos);
                    }

                    // A failed details lookup still reports the snippet-only list, not onFailed.
                    @Override
                    public void onFailure() {
                        channelListener.onLoaded(videos);
                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        if (errorResponse.getDomain().equals("usageLimits") ||
                                errorResponse.getDomain().equals("youtube.quota")) {
                            // Marks the key of the latest details attempt and retries only the
                            // details lookup, not the activities request.
                            ApiKeyManager.getInstance().markKeyInvalid(usedKey);
                            usedKey = ApiKeyManager.getInstance().getKey();
                            fetchDetailsForList(videos, this);
                        } else {
                            channelListener.onLoaded(videos);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                channelListener.onFailed();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                if (errorResponse.getDomain().equals("usageLimits") ||
                        errorResponse.getDomain().equals("youtube.quota")) {
                    // Repeats the whole call, which reads the key again and ends in onFailed once
                    // there is none.
                    ApiKeyManager.getInstance().markKeyInvalid(apiKey);
                    fetchChannelUploads(channelId, channelListener);
                } else {
                    channelListener.onFailed();
                }
            }
        });
    }

    /**
     * Copies the list into an array so it can go through the array-based details path. The order
     * is kept.
     */
    private void fetchDetailsForList(ArrayList<Video> videos, VideosCallback callback) {
        int count = videos.size();
        Video[] videoArray = new Video[count];
        for (int i = 0; i < count; ++i) {
            videoArray[i] = videos.get(i);
        }
        // requestDetailsArray turns the array back into a list for requestDetails, so the round
        // trip ends at a request that no field holds.
        fetchDetailsArray(videoArray, callback);
    }

    /**
     * Always leaves out the category fields; the request is not stored, so no cancel call reaches
     * it.
     */
    final void fetchDetailsArray(Video[] videos, VideosCallback callback) {
        requestDetailsArray(videos, false, callback);
    }

    /**
     * Stores the request in detailsRequest so a later fetchRelatedVideos can cancel it. The ids
     * are added before the key check, so with no key the request object stays stored but is never
     * executed.
     */
    final void fetchDetails(Video[] videos, boolean fetchCategory, VideosCallback callback) {
        detailsRequest = new VideoListRequest();
        for (Video video : videos) {
            detailsRequest.addId(video.getId());
        }

        String apiKey = ApiKeyManager.getInstance().getKey();
        if (apiKey == null) {
            callback.onFailure();
            return;
        }
        detailsRequest.setKey(apiKey);

        // Category ids come only with the snippet part, which costs more quota, so it is asked for
        // only when the caller sorts by category.
        if (fetchCategory) {
            detailsRequest.setFields("items(id,snippet(categoryId),contentDetails(duration),statistics(viewCount))");
            detailsRequest.setParts("snippet", "contentDetails", "statistics");
        } else {
            detailsRequest.setFields("items(id,contentDetails(duration),statistics(viewCount))");
            detailsRequest.setParts("contentDetails", "statistics");
        }
        detailsRequest.setCallback(callback);
        detailsRequest.execute();
    }

    /**
     * Same request as fetchDetails without category, but kept in statisticsRequest so keyword
     * search and cancelRequests can cancel it.
     */
    private void fetchStatistics(Video[] videos, VideosCallback callback) {
        statisticsRequest = new VideoListRequest();
        for (Video video : videos) {
            statisticsRequest.addId(video.getId());
        }
        String apiKey = ApiKeyManager.getInstance().getKey();
        // A missing key is reported through onFailure of the given callback.
        if (apiKey == null) {
            callback.onFailure();
            return;
        }
        statisticsRequest.setKey(apiKey);
        statisticsRequest.setFields("items(id,contentDetails(duration),statistics(viewCount))");
        statisticsRequest.setParts("contentDetails", "statistics");
        statisticsRequest.setCallback(callback);
        statisticsRequest.execute();
    }

    private void requestDetailsArray(Video[] videos, boolean fetchCategory,
                                     VideosCallback callback) {
        // Arrays.asList is wrapped in a new ArrayList so requestDetails gets the list type it
        // declares.
        ArrayList<Video> videosList = new ArrayList<>(Arrays.asList(videos));
        requestDetails(videosList, fetchCategory, callback);
    }

    private void requestDetails(ArrayList<Video> videos, boolean fetchCategory,
                                VideosCallback callback) {
        // A local request, unlike fetchDetails and fetchStatistics; nothing in this class can
        // cancel it.
        VideoListRequest request = new VideoListRequest();
        for (Video video : videos) {
            request.addId(video.getId());
        }

        String apiKey = ApiKeyManager.getInstance().getKey();
        if (apiKey == null) {
            callback.onFailure();
            return;
        }
        request.setKey(apiKey);

        if (fetchCategory) {
            request.setFields("items(id,snippet(categoryId),contentDetails(duration),statistics(viewCount))");
            request.setParts("snippet", "contentDetails", "statistics");
        } else {
            request.setFields("items(id,contentDetails(duration),statistics(viewCount))");
            request.setParts("contentDetails", "statistics");
        }
        request.setCallback(callback);
        request.execute();
    }

    /**
     * Searches videos related to videoId, fetches their details and, when a category is given,
     * reorders them so that videos in that category come first.
     */
    public void fetchRelatedVideos(final String videoId, final String categoryId,
                                   final RelatedVideosListener videosListener) {

        // Cancelling the earlier search and its details lookup keeps an earlier call from
        // reporting after this one starts.
        if (relatedSearchRequest != null) {
            relatedSearchRequest.cancel();
        }

        if (detailsRequest != null) {
            detailsRequest.cancel();
        }


        // With a category, 50 results are asked for so that, after sorting, the 16 kept can favour
        // that category; without one, 16 are used directly.
        int maxResults = 16;
        if (categoryId != null) {
            maxResults = 50;
        }

        final String apiKey = ApiKeyManager.getInstance().getKey();
        if (apiKey == null) {
            videosListener.onFailed();
            return;
        }

        relatedSearchRequest = new SearchRequest();
        relatedSearchRequest.setPart("snippet");
        relatedSearchRequest.setFields("items(id(videoId),snippet(publishedAt,channelId,title,thumbnails,channelTitle))");
        relatedSearchRequest.setMaxResults(maxResults);
        relatedSearchRequest.setRelatedToVideoId(videoId);
        relatedSearchRequest.setType("video");
        relatedSearchRequest.setKey(apiKey);

        if (categoryId != null) {
            relatedSearchRequest.setVideoCategoryId(categoryId);
        }

        relatedSearchRequest.setCallback(new SearchCallback() {
            @Override
            public void onSuccess(SearchResults relatedVids) {
                int arrayLength = relatedVids.size();

                final Video[] relVids = new Video[arrayLength];

                for (int i = 0; i < arrayLength; ++i) {
                    // Set attributes of video
                    SearchResults.SearchItem result = relatedVids.get(i);
                    String id = result.getId().getVideoId();
                    String title = result.getSnippet().getTitle();
                    String channelId = result.getSnippet().getChannelId();
                    String channelTitle = result.getSnippet().getChannelTitle();
                    String thumbnailUrl = result.getSnippet().getThumbnails().getDefaultThumbnail().getUrl();

                    Video item = new Video(id, title, channelId, channelTitle, thumbnailUrl);

                    // Logs each related id and title at debug level.
                    Log.d("YouTubeDataManager", id + ", " + title);

                    relVids[i] = item;

                    String publishedDate = result.getSnippet().getPublishedAt();
                    relVids[i].setPublishedAt(parseDate(publishedDate));

                    // Set video thumbnails
                    Thumbnails thumbnails = result.getSnippet().getThumbnails();
                    Thumbnail defaultTn = new Thumbnail(thumbnails.getDefaultThumbnail().getUrl(),
                            thumbnails.getDefaultThumbnail().getWidth(),
                            thumbnails.getDefaultThumbnail().getHeight());
                    relVids[i].setDefaultThumbnail(defaultTn);

                    Thumbnail mediumTn = new Thumbnail(thumbnails.getMediumThumbnail().getUrl(),
                            thumbnails.getMediumThumbnail().getWidth(),
                            thumbnails.getMediumThumbnail().getHeight());
                    relVids[i].setMediumThumbnail(mediumTn);

                    Thumbnail tn = new Thumbnail(thumbnails.getHighThumbnail().getUrl(),
                            thumbnails.getHighThumbnail().getWidth(),
                            thumbnails.getHighThumbnail().getHeight());
                    relVids[i].setThumbnail(tn);
                }

                final int count = arrayLength;

                // Category ids are fetched only when they are used for sorting below.
                boolean fetchCategory = false;
                if (categoryId != null) {
                    fetchCategory = true;
                }
                fetchDetails(relVids, fetchCategory, new VideosCallback() {
                    // The key of the latest request, the one to mark when it meets a quota error.
                    private String usedKey = apiKey;

                    @Override
                    public void onFailure() {
                        videosListener.onLoaded(relVids);
                    }

                    @Override
                    public void onSuccess(VideoList videoList) {
                        // Details are matched by id over the count search results, as a private or
                        // removed video is left out of the response.
                        for (int i = 0; i < count; ++i) {
                            for (int a = 0; a < videoList.size(); ++a) {
                                if (!relVids[i].getId().equals(videoList.get(a).getId())) {
                                    continue;
                                }
                                relVids[i].setViews(videoList.get(a).getStatistics().getViewCount());
                                relVids[i].setDuration(videoList.get(a).getContentDetails().getDuration());
                                // The snippet is present only when category was requested; the
                                // category id is kept in the Video's description field, which the
                                // sorting below compares.
                                if (videoList.get(a).getSnippet() != null) {
                                    relVids[i].setDescription(videoList.get(a).getSnippet().getCategoryId());
                                }
                                break;
                            }
                        }
                        // A stable split: matching videos first, the rest after, each in search
                        // order. With 50 results of which 10 match, the output is those 10 then
                        // the first 6 others.
                        if (categoryId != null) {
                            ArrayList<Video> relList = new ArrayList<>(relVids.length);
                            for (Video video : relVids) {
                                // A video with no details, and so a null description, falls in the
                                // second group.
                                if (video.getDescription() != null &&
                                        video.getDescription().equals(categoryId)) {
                                    relList.add(video);
                                }
                            }
                            for (Video video : relVids) {
                                if (video.getDescription() == null ||
                                        !video.getDescription().equals(categoryId)) {
                                    relList.add(video);
                                }
                            }

                            int size = relList.size();
                            Video[] videos = new Video[size];
                            relList.toArray(videos);
                            // Only the first 16 of the sorted list are delivered; with 16 or fewer
                            // all are.
                            if (size > 16) {
                                Video[] newVideos = new Video[16];
                                System.arraycopy(videos, 0, newVideos, 0, 16);
                                videosListener.onLoaded(newVideos);
                            } else {
                                videosListener.onLoaded(videos);
                            }
                        } else {
                            videosListener.onLoaded(relVids);
                        }
                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {
                        // The retry asks for the categories too, so the category order is kept.
                        if (errorResponse.getDomain().equals("usageLimits") ||
                                errorResponse.getDomain().equals("youtube.quota")) {
                            ApiKeyManager.getInstance().markKeyInvalid(usedKey);
                            usedKey = ApiKeyManager.getInstance().getKey();
                            // Passes categoryId != null, the same value as fetchCategory, so the
                            // retried details still carry categories.
                            fetchDetails(relVids, categoryId != null, this);
                        } else {
                            // A non-quota error delivers the search results as returned, without
                            // the category ordering or the cut to 16.
                            videosListener.onLoaded(relVids);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.d("YouTubeDataManager", "Failed to get related videos. An error occured.");
                // Unlike a details failure, a failed search reports onFailed.
                videosListener.onFailed();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                if (errorResponse.getDomain().equals("usageLimits") ||
                        errorResponse.getDomain().equals("youtube.quota")) {
                    ApiKeyManager.getInstance().markKeyInvalid(apiKey);
                    // Repeats the whole call; it re-reads the key, cancels the earlier request
                    // objects and ends in onFailed once no key is left.
                    fetchRelatedVideos(videoId, categoryId, videosListener);
                } else {
                    videosListener.onFailed();
                }
            }
        });

        relatedSearchRequest.execute();
    }

    /**
     * The listener parameter shadows the search listener field; every call in this method goes to
     * the parameter.
     */
    public void fetchVideoStatistics(String videoId, final StatisticsListener listener) {
        final String apiKey = ApiKeyManager.getInstance().getKey();
        if (apiKey == null) {
            listener.onFailed(videoId);
            return;
        }

        VideosRequest request = new VideosRequest();
        StringBuilder sb = new StringBuilder();
        // Asks only for the statistics part and the three counts that are reported.
        sb.append("part=statistics").append("&fields=items(id,statistics(viewCount,likeCount,");
        sb.append("dislikeCount))").append("&id=").append(videoId).append("&key=").append(apiKey);
        String url = sb.toString();

        request.fetch(url, new VideosCallback() {
            @Override
            public void onSuccess(VideoList videoList) {
                // An empty list, as for an unknown or removed id, counts as a failure.
                if (videoList.size() == 0) {
                    listener.onFailed(videoId);
                    return;
                }

                // Only the first item is read, since a single id was requested.
                VideoList.VideoStatistics statistics = videoList.get(0).getStatistics();
                listener.onLoaded(videoId, statistics.getViewCount(), statistics.getLikeCount(),
                        statistics.getDislikeCount());
            }

            @Override
            public void onFailure() {
                listener.onFailed(videoId);
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                if (errorResponse.getDomain().equals("usageLimits") ||
                        errorResponse.getDomain().equals("youtube.quota")) {
                    // Marks the key this call used and repeats the call, which reads the next key
                    // and ends in onFailed when none is left.
                    ApiKeyManager.getInstance().markKeyInvalid(apiKey);
                    fetchVideoStatistics(videoId, listener);
                } else {
                    listener.onFailed(videoId);
                }
            }
        });
    }

    /**
     * Must be called before searchVideos; a later call replaces the listener for searches already
     * running as well.
     */
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }
}
