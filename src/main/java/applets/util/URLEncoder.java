package applets.util;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a whole URL: the characters that make up its structure, letters and digits stay as
 * they are, and every other character is written as %XX of its UTF-8 bytes.
 */
public class URLEncoder {

  private static final String KEPT = "-_.!~*'();/?:@&=+$,%#";

  public static String encode(String url) {
    StringBuilder sb = new StringBuilder();
    for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xff);
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || KEPT.indexOf(c) >= 0) {
        sb.append(c);
      } else {
        sb.append('%').append(String.format("%02X", b & 0xff));
      }
    }
    return sb.toString();
  }
}
