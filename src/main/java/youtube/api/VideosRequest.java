/*
 * Fetches videos by sending a caller-built query to the videos endpoint through ApiRequest: 200
 * becomes a VideoList, another status an ErrorResponse, and a transport or parse failure calls
 * onFailure. When YouTubeApi.debug is set, the URL and raw response body are logged under the
 * YouTubeAPI tag.
 */
package youtube.api;

import android.util.Log;

import org.json.JSONException;

public class VideosRequest {
  public void fetch(String query, final VideosCallback callback) {
    if (YouTubeApi.debug) Log.d("YouTubeAPI", "VideosRequest#list");

    // The query is appended unchanged, so its values must already be URL-encoded.
    String url = "https://www.googleapis.com/youtube/v3/videos?"+query;

    if (YouTubeApi.debug) Log.d("YouTubeAPI", "URL: "+url);

    ApiRequest request = new ApiRequest();
    request.setTimeout(0);
    request.setUrl(url);
    request.setCallback(new ApiRequest.Callback() {
      @Override
      public void onResponse(HttpResponse response) {

        if (YouTubeApi.debug) Log.d("YouTubeAPI", "VideosRequest response: "+response.getBody());

        int code = response.getCode();
        if (code != 200) callback.onError(new ErrorResponse(response.getBody()));
        else {
          try {
            VideoList result = new VideoList(response.getBody());
            callback.onSuccess(result);
          }
          catch (JSONException e) {
            callback.onFailure();
          }
        }
      }

      @Override
      public void onFailure() {
        callback.onFailure();
      }
    });
    request.execute();
  }
}
