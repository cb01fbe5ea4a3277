/*
 * Converts HTML text to plain text, decoding entities such as &amp; and dropping tags.
 */
package youtube.api;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlUtil {
  public static String stripHtml(String html) {
    Spanned res;
    // API 24 added the mode-flag overload; older releases use the one-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      res = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    } else {
      res = Html.fromHtml(html);
    }
    return res.toString();
  }
}
