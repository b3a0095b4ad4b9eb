/*
 * Static helpers that fetch a URL's body as text and trim simple HTML markup.
 * GetResultStringFromURL reads the response until end of stream or until 1 MiB has been read, and
 * decodes the bytes as a string. RemoveTagsFfromHTML removes one named tag, and GetLinkFromHTML
 * extracts an href target that contains "http".
 */
package com.jallevo.tabletennistime;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CliuUtils {

  /**
   * Returns "" when the connection or its input stream cannot be opened; an error during reading
   * keeps the bytes already read.
   */
  public static String GetResultStringFromURL(String a_strLink)
      throws MalformedURLException {
    final int BUFF_SIZE = 1024 * 1024;

    URL url = new URL(a_strLink);

    HttpURLConnection urlc = null;
    try {
      urlc = (HttpURLConnection) url.openConnection();
      InputStream cont;
      try {
        cont = urlc.getInputStream();
      } catch (IOException e) {
        return "";
      }

      int entry_count = 0;
      int total = 0;
      byte[] bytewrote = new byte[10240];
      ByteArrayOutputStream ostr = null;
      String sRet = "";
      BufferedInputStream istr = null;
      BufferedOutputStream bos = null;

      try {
        istr = new BufferedInputStream(cont, BUFF_SIZE);
        ostr = new ByteArrayOutputStream();
        bos = new BufferedOutputStream(ostr, BUFF_SIZE);

        // read at most BUFF_SIZE bytes
        while ((entry_count = istr.read(bytewrote)) != -1) {
          bos.write(bytewrote, 0, entry_count);
          total += entry_count;
          // The limit is checked after each write, so the result can exceed BUFF_SIZE (1048576
          // bytes) by less than one 10240-byte chunk.
          if (total >= BUFF_SIZE) {
            break;
          }
        }
      } catch (Exception e) {
        // keep whatever has been read so far
      }

      try {
        bos.flush();
        // Decodes with the platform default charset.
        sRet = new String(ostr.toByteArray());

        cont.close();
        istr.close();
        bos.close();
        ostr.close();
      } catch (Exception e) {
        Log.e(AppInfo.TAG, "LiuUtils.GetResultStringFromURL(): Error: " + e.toString());
      }
      return sRet;
    } catch (IOException e) {
      return "";
    } finally {
      urlc.disconnect();
    }
  }

  /**
   * Normalises closing tags and attribute ends, turns tabs and line breaks into spaces, then
   * removes every bare <tag> and </tag> and the first <tag ...> opening, once as given and once in
   * upper case. Example with tag "b": "x <b class="k">y</b>" loses "</b>", then the opening from
   * index 2 to its ">", leaving "x" + "y" = "xy", with no space kept between the parts.
   */
  public static String RemoveTagsFfromHTML(String s, String tag) {
    s = s.replaceAll("< /", "</");
    s = s.replaceAll("\" >", "\">");

    s = s.replaceAll("\t", " ");
    s = s.replaceAll("\r", " ");
    s = s.replaceAll("\n", " ");

    // second pass handles the upper case form of the tag
    for (int i = 0; i < 2; i++) {
      if (i != 0)
        tag = tag.toUpperCase();
      tag = tag.trim();
      int j = tag.length();

      if (s.indexOf("<" + tag + ">", 0) > -1)
        s = s.replaceAll("<" + tag + ">", "");

      if (s.indexOf("</" + tag + ">", 0) > -1)
        s = s.replaceAll("</" + tag + ">", "");

      int i1 = s.indexOf("<" + tag + " ", 0);
      // The search starts past "<tag", so a ">" inside the tag name is not matched.
      int i2 = s.indexOf(">", i1 + j + 1);
      if (i1 > -1 && i2 > -1) {
        String a = s.substring(0, i1).trim();
        String b = s.substring(i2 + 1, s.length()).trim();

        s = a + b;
      }
    }
    return s.trim();
  }

  /**
   * Takes the text from 6 characters after "href", which skips href=", up to the next "> and
   * returns it when it contains "http" or "HTTP"; otherwise the input is returned unchanged.
   */
  public static String GetLinkFromHTML(String s) {

    String t = s.replace("< /", "</");
    t = t.replace("\" >", "\">");

    int i = t.indexOf("href", 0);

    if (i < 0)
      i = t.indexOf("HREF", 0);

    int i3 = t.indexOf("\">", i);
    // Requiring i3 >= i + 6 also rejects an empty target.
    if (i < 0 || i3 < i + 6)
      return s;

    String s1 = t.substring(i + 6, i3);

    s1 = s1.trim();

    int i2 = s1.indexOf("http", 0);
    if (i2 < 0)
      i2 = s1.indexOf("HTTP", 0);
    if (i2 > -1)
      return s1;

    return s;
  }
}
