/*
 * Looks up wiki pages for a query off the UI thread in two requests. An opensearch call returns
 * matching titles, and the first 20 of them become results. A query call then fetches the
 * lead-section wikitext of those titles, which becomes plain-text extracts and mobile page URLs.
 * start() builds and runs a task and records it in two static maps under one lock; onPostExecute
 * hands the results or the error to the recorded callback on the UI thread and drops both entries.
 * Each task owns its HTTP client, which is shut down when the background work ends.
 */
package com.mibetia.dict.wiki;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;

public class WikiSearchTask extends AsyncTask<String, Void, Boolean> {

  private static final String logTag = WikiSearchTask.class.getName();

  /**
   * Maps each callback to its pending task, and the next map holds the reverse; both are touched
   * only while holding the lock on pendingByCallback, and a task whose entry is gone delivers
   * nothing.
   */
  static private Map<SearchCallback, WikiSearchTask> pendingByCallback = new HashMap<>();

  static private Map<WikiSearchTask, SearchCallback> callbackByTask = new HashMap<>();

  /**
   * Language codes indexed by langIndex and read once from string resources; any index other than
   * 0 or 1 makes start() throw ArrayIndexOutOfBoundsException.
   */
  static private String[] languages = new String[2];


  static {
    languages[0] = StaticContextApplication.getAppInstance().getString(R.string.lang0);
    languages[1] = StaticContextApplication.getAppInstance().getString(R.string.lang1);
  }

  public enum WikiSource {
    Wikipedia,
  }

  private HttpClient client;

  private String langCode;

  private String query;

  private Exception error;

  private ArrayList<WikiResult> results;

  private int langIndex;

  @Override
  protected Boolean doInBackground(String... params) {
    try {
      return performSearch(params);
    } finally {
      // The client is this task's own, so its connections are closed once both requests are done.
      client.getConnectionManager().shutdown();
    }
  }

  @Override
  protected void onPostExecute(Boolean result) {
    deliverResult(result);
  }

  public static void start(SearchCallback callback, String query, int langIndex)
  {

    synchronized (pendingByCallback) {
      // The task is in both maps before execute(), so its entry exists by the time deliverResult
      // looks for it.
      WikiSearchTask wikiSearchTask = new WikiSearchTask(query, languages[langIndex], langIndex);
      pendingByCallback.put(callback, wikiSearchTask);
      callbackByTask.put(wikiSearchTask, callback);

      wikiSearchTask.execute();
    }
  }

  public WikiSearchTask(String query, String langCode, int langIndex) {
    this.langCode = langCode;
    this.langIndex = langIndex;
    this.query = query;
    this.client = new DefaultHttpClient();
  }

  protected Boolean performSearch(String...params) {

    try {
      String responseJson = fetch(String.format(
          System.getProperty("dict.wiki.url", "https://%s.wikipedia.org") + "/w/api.php?action=opensearch&search=%s&format=json",
          langCode,
          Uri.encode(this.query)));
      // Element 1 of the opensearch reply is read as the array of titles; a failed fetch yields
      // text that does not parse, so the search ends in the catch below.
      JSONArray response = new JSONArray(responseJson);
      String titles = collectTitles(response.getJSONArray(1));
      titles = Uri.encode(titles);

      // Asks for the wikitext of section 0 of every listed title in one request; the pipe-joined
      // titles were encoded as one parameter, so "Cat|Catalan" is sent as Cat%7CCatalan.
      String pagesJson = fetch(String.format(System.getProperty("dict.wiki.url", "https://%s.wikipedia.org") + "/w/api.php?action=query&titles=%s&prop=revisions&rvprop=content&rvsection=0&format=json",
          langCode,
          titles));

      JSONObject page = new JSONObject(pagesJson);
      page = page.optJSONObject("query");
      page = page.optJSONObject("pages");
      parsePages(page);

    }
    catch (Exception ex)
    {
      Log.e(getClass().getName(), ex.getMessage(), ex);
      // deliverResult picks onError by this field, not by the returned flag.
      error = ex;
      return false;
    }

    return true;
  }

  /**
   * Reads the whole response body byte by byte into a growing buffer and decodes it as UTF-8; any
   * failure is logged and an empty string is returned instead.
   */
  private String fetch(String url)
  {
    String content = "";

    try {
      HttpGet request = new HttpGet(url);
      request.setHeader("Content-Type", "application/json;charset=utf-8");

      HttpResponse response = client.execute(request);
      BufferedInputStream inputStream = new BufferedInputStream(response.getEntity().getContent(), 1024);
      ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(1024);
      int current;
      while ((current = inputStream.read()) != -1)
        byteArrayBuffer.append((byte) current);
      inputStream.close();
      content = new String(byteArrayBuffer.toByteArray(), "UTF-8");
    }
    catch (Exception ex)
    {
      Log.e(getClass().getName(), "URL: " + url + ", Message: " + ex.getMessage(), ex);
    }

    return content;
  }

  /**
   * Runs on the UI thread. Only a task that is still registered calls back, and both of its map
   * entries are removed before the callback runs.
   */
  protected void deliverResult(Boolean success) {

    synchronized (pendingByCallback) {
      if (callbackByTask.containsKey(this)) {

        SearchCallback callback = callbackByTask.remove(this);
        pendingByCallback.remove(callback);
        if (error != null)
          callback.onError(error);
        else
          callback.onResults(results, langIndex);
      }
    }
  }

  /**
   * Rebuilds results with one WikiResult for each title, up to the first 20, and returns the
   * titles joined by "|", so ["Cat","Catalan"] gives "Cat|Catalan"; an empty array gives null.
   */
  private String collectTitles(JSONArray titles) {
    String result = null;
    results = new ArrayList<>();
    int titlesLength = 20;

    if (titles.length() <= 20)
      titlesLength = titles.length();

    for (int idx = 0; idx < titlesLength; idx++)
    {
      String curTitle = titles.optString(idx);
      if (result == null)
        result = curTitle;
      else
        result += "|" + curTitle;

      WikiResult item = new WikiResult();
      item.setTitle(curTitle);
      item.setLang(langIndex);
      results.add(item);
    }

    return result;
  }

  private void parsePages(JSONObject pages)
  {
    if (pages == null)
      return;

    Iterator<String> i = pages.keys();
    while (i.hasNext())
    {
      String nextKey = i.next();
      JSONObject page = pages.optJSONObject(nextKey);
      if (page != null)
        fillPage(page);
    }
  }

  /**
   * Updates every result whose title matches ignoring case: it sets the mobile URL and, when the
   * page has a revision, the cleaned text of the first revision's "*" field.
   */
  private void fillPage(JSONObject page)
  {
    String title = page.optString("title");
    for (WikiResult result : results)
    {
      if (result.getTitle().equalsIgnoreCase(title))
      {
        result.setUrl(String.format("https://%s.m.wikipedia.org/wiki/%s", languages[langIndex], result.getTitle().replace("/", "%2F")));
        JSONArray revisions = page.optJSONArray("revisions");
        if ((revisions != null) && (revisions.length() > 0))
        {
          JSONObject revision = revisions.optJSONObject(0);
          if (revision != null)
          {
            String extract = revision.optString("*");
            extract = cleanText(extract);
            result.setExtract(extract);
          }
        }
      }
    }
  }

  // Removes spans from openMarkup to closeMarkup; when nestingMarkup occurs inside a span,
  // the span is extended to the following closeMarkup.
  private String stripMarkup(String openMarkup, String nestingMarkup, String closeMarkup, String text) {
    StringBuilder builder = new StringBuilder(text);
    int openStart = builder.indexOf(openMarkup);
    // Offset past the current marker at which the next close is searched for; once a nested close
    // is skipped it becomes the close length, so the search moves past that close.
    int openEnd = openMarkup.length();
    int closeStart = 0;
    int closeEnd = closeMarkup.length();
    int nestingStart = 0;
    int nestingEnd = nestingMarkup.length();

    // An empty openMarkup makes openEnd zero, so the text comes back unchanged.
    while((openStart != -1) && (openEnd != 0))
    {
      closeStart = openStart;
      int unclosed = 0;
      do {
        // Each nesting marker before a close needs a close of its own, so the search moves past
        // that many more. For example, "{{a{{b}}c}}" and "{{a{{b{{c}}d}}e}}" are removed whole.
        nestingStart = builder.indexOf(nestingMarkup, closeStart + openEnd);
        closeStart = builder.indexOf(closeMarkup, closeStart + openEnd);
        // An open marker with no close ends the whole strip: "a{{b}}c{{d" loses "{{b}}" and comes
        // back as "ac{{d".
        if (closeStart == -1)
          return builder.toString();

        while ((nestingStart > 0) && (nestingStart < closeStart)) {
          unclosed++;
          nestingStart = builder.indexOf(nestingMarkup, nestingStart + nestingEnd);
        }

        if (unclosed > 0) {
          unclosed--;
          openEnd = closeEnd;
        } else {
          break;
        }
      } while (true);

      // Deletes from the open marker through the end of its close, then searches again from the
      // start because the deletion shifts every later index: "x{{a}}y" becomes "xy".
      builder.delete(openStart, closeStart + closeEnd);
      openStart = builder.indexOf(openMarkup);
      openEnd = openMarkup.length();
    }

    return builder.toString();
  }

  private String cleanText(String originalString)
  {
    if (originalString == null)
      return "";

    // Redirect markers become "See", doubled apostrophes and heading equals signs are dropped, and
    // every line break is removed before the span stripping below.
    String extract = originalString
           .replace("#REDIRECT", "See")
           .replace("#\ufffdTIR\ufffdNY\ufffdT\ufffdS", "See")
           .replace("''", "")
           .replace("==", "")
           .replace("===", "")
           .replace("\n", "")
           .replace("\r", "");

    // remove tables
    extract = stripMarkup("{|", "{|", "|}", extract);
    // remove templates
    extract = stripMarkup("{{", "{{", "}}", extract);
    // remove files and images
    extract = stripMarkup("[[File:", "[[", "]]", extract);
    extract = stripMarkup("[[Image:", "[[", "]]", extract);
    // remove link targets: "[[target|" of a piped link; a link without a pipe stays whole
    extract = extract.replaceAll("\\[\\[[^\\[\\]|]*\\|", "");
    // remove comments
    extract = stripMarkup("<!--", "<!--", "-->", extract);
    // remove tags
    extract = stripMarkup("<", "<", ">", extract);

    // With the piped targets gone, the remaining link brackets are dropped so only the link text
    // stays; a "()" left empty by earlier stripping, as from "({{IPA}})", is removed too.
    extract = extract
           .replace("[[", "")
           .replace("]]", "")
           .replace("()", "");

    // removing text inside square braces
    extract = stripMarkup("[", "[", "]", extract);

    return extract.trim();
  }

  /**
   * Gets at most one of these calls for each task that start() registered, on the UI thread from
   * onPostExecute.
   */
  public interface SearchCallback {
    void onResults(List<WikiResult> results, int langIndex);
    void onError(Exception ex);
  }
}
