/*
 * Keeps an API error body and reads the domain of its first error entry, leaving domain null when
 * the body lacks that structure.
 */
package youtube.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorResponse {
  String body;

  ErrorResponse(String body) {
    this.body = body;
    JSONObject root;
    try {
      root = new JSONObject(body);
      JSONArray errors = root.getJSONObject("error").getJSONArray("errors");
      String reason = errors.getJSONObject(0).getString("reason");
      domain = errors.getJSONObject(0).getString("domain");
    }
    catch (JSONException e) {
      // A parse failure is only printed; the raw body stays available through toString.
      e.printStackTrace();
    }
  }

  private String domain;

  public String getDomain() {
    return domain;
  }

  @Override
  public String toString() {
    return body;
  }
}
