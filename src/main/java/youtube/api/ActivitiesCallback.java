/*
 * Receives a fetched activity list, an API error, or a failure.
 */
package youtube.api;

public interface ActivitiesCallback {
  void onSuccess(ActivityList result);
  void onError(ErrorResponse response);
  void onFailure();
}
