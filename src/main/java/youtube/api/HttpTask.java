/*
 * Performs one HTTP request on an AsyncTask background thread and hands the outcome to a Listener
 * on the main thread. doInBackground opens the connection, sends any headers and body, and reads
 * the whole response text; a step that fails returns null instead of throwing. onPostExecute then
 * turns null into onFailure and anything else into onResponse, so a response carries a status code
 * and a body for error statuses as well as for success.
 */
package youtube.api;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpTask extends AsyncTask<String, Void, HttpResponse> {
  public interface Listener {
    void onResponse(HttpResponse response);

    void onFailure();
  }

  private Listener listener;

  private Map<String, String> headers;
  private String method;
  private String body;

  public HttpTask(Listener listener) {
    method = "GET";
    headers = new HashMap<>();
    this.listener = listener;
  }

  /**
   * getInputStream throws for error statuses such as 404, so the error stream is read instead,
   * which lets callers see the API's error body.
   */
  private InputStream getResponseStream(HttpURLConnection c) {
    try {
      return c.getInputStream();
    } catch (IOException e) {}

    return c.getErrorStream();
  }

  private String readStream(InputStream is) {
    if (is == null) return null;
    StringBuilder buf = new StringBuilder();

    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

      String line;
      // readLine drops line breaks, so the body comes back as its lines joined together.
      while ((line = reader.readLine()) != null) {
        buf.append(line);
      }

      return buf.toString();
    } catch (IOException e) {} finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  @Override
  protected HttpResponse doInBackground(String... strings) {
    URL url;

    try {
      url = new URL(strings[0]);
    } catch (MalformedURLException e) {
      return null;
    }

    HttpURLConnection c;

    try {
      c = (HttpURLConnection) url.openConnection();
    } catch (IOException e) {
      return null;
    }

    try {
      c.setRequestMethod(method);
    } catch (ProtocolException e) {
      return null;
    }

    for (String key : headers.keySet()) {
      c.addRequestProperty(key, headers.get(key));
    }

    // A body is written only when set, and setDoOutput must come before getOutputStream.
    if (body != null) {
      try {
        c.setDoOutput(true);

        OutputStream os = c.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(body);
        writer.flush();
        writer.close();
        os.close();
      } catch (IOException e) {
        return null;
      }
    }

    int code;
    try {
      c.connect();
      code = c.getResponseCode();
    } catch (IOException e) {
      return null;
    }

    InputStream is = getResponseStream(c);
    // A missing or unreadable body counts as failure even after a status code was received.
    if (is == null) return null;

    String body = readStream(is);
    if (body == null) return null;

    return new HttpResponse(code, body);
  }

  @Override
  protected void onPostExecute(HttpResponse response) {
    // After cancel(true) AsyncTask calls onCancelled instead of this method, so a cancelled task
    // reports nothing.
    if (listener == null) return;
    if (response == null) listener.onFailure();
    else                  listener.onResponse(response);
  }
}
