package shared.net.uri.util;

import android.net.Uri;

public class UrlBuilder {

  /**
   * The prefix followed by the URL-encoded value, e.g. a store address and a package name.
   */
  public static Uri build(String prefix, String value) {
    return Uri.parse(prefix + Uri.encode(value));
  }
}
