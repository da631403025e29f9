/*
 * Shows one wiki page inside a WebView under a custom action bar. onCreate moves the layout's
 * title bar into the action bar and keeps link navigation inside the WebView. onResume reads the
 * title and URL extras and loads the page each time the activity comes back to the front. The back
 * key steps back through the WebView's history before the activity handles it.
 */
package com.mibetia.dict.wiki;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mibetia.dict.AdHandlerActivity;
import com.mibetia.dict.engpol.free.R;

public class WikiPageActivity extends AdHandlerActivity {

  private static final String TAG = WikiPageActivity.class.getName();

  private WebView webView;



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wiki_detail);


    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);

    // Move the layout's title bar into the action bar as its custom view
    View customActionBar = findViewById(R.wiki_detail.titleBar);
    ((ViewGroup)customActionBar.getParent()).removeView(customActionBar);
    // Clearing the background lets the action bar's own background show behind the moved title
    // bar.
    customActionBar.setBackgroundResource(0);
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setCustomView(customActionBar);

    webView = (WebView)findViewById(R.wiki_detail.webview);
    webView.setWebViewClient(new WebViewClient()
    {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url)
      {
        // Loading the link here and returning true keeps navigation in this WebView rather than
        // handing the URL to another app.
        view.loadUrl(url);
        return true;
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    TextView title = (TextView)findViewById(R.wiki_detail.title);
    String titleBarText = getIntent().getStringExtra("WikiPageActivity::INTENT_TITLE");
    title.setText(titleBarText);

    String url = getIntent().getStringExtra("WikiPageActivity::INTENT_URL");
    String formattedUrl = Uri.parse(url).toString();
    webView.loadUrl(formattedUrl);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // When the WebView has page history, back goes one page back and consumes the event; otherwise
    // the default key handling runs.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
    {
      webView.goBack();
      return true;
    }
    else
      return super.onKeyUp(keyCode, event);
  }

}
