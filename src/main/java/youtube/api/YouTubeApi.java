/*
 * Percent-encodes strings as UTF-8 form data, rethrowing the checked encoding exception unchecked,
 * and holds a public debug flag.
 */
package youtube.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class YouTubeApi {
  public static boolean debug = false;

  public static String urlEncode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
