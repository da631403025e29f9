/*
 * Shows a web page for signing in, next to a field for a PIN and OK and Cancel buttons. The caller
 * passes the URL and a mode as intent extras. OK returns RESULT_OK with the typed PIN added to the
 * same intent; Cancel returns RESULT_CANCELED.
 */
package com.mibetia.dict.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.text.AppHelper;

public class SocialPageActivity extends Activity implements View.OnClickListener {
    private EditText pinEditText;
    protected Button okButton;
    protected WebView webView;
    protected String url;
    protected int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);

        pinEditText = (EditText) findViewById(R.share.pinCode);
        okButton = (Button) findViewById(R.share.okButton);
        webView = (WebView) findViewById(R.share.webView);

        // Every link opens inside this WebView and is not handed to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return true;
            }
        });

        findViewById(R.share.okButton).setOnClickListener(this);
        findViewById(R.share.cancelButton).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The extras are read in onResume, so the URL is loaded again each time the activity
        // returns to the foreground.
        url = getIntent().getStringExtra("SocialPageActivity::INTENT_URL");
        mode = getIntent().getIntExtra("SocialPageActivity::MODE", 0);
        
        // Mode 0 labels the button as share, and any other mode labels it OK. A missing extra
        // counts as mode 0.
        if (mode == 0) {
            okButton.setText(R.string.buttonShare);
        } else {
            okButton.setText(R.string.buttonOk);
        }
        
        webView.loadUrl(url);
    }

    public void onClick(View view) {
        // The launching intent is reused as the result, so the caller also gets back the URL and
        // mode extras.
        Intent intent = getIntent();

        switch (view.getId()) {
        case R.share.cancelButton:
            setResult(RESULT_CANCELED, intent);
            finish();
            break;
        case R.share.okButton:
            // An empty field yields an empty string, not null.
            intent.putExtra("SocialPageActivity::INTENT_PIN", pinEditText.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys go to AppHelper, whose return value tells whether the key was consumed.
        // All other keys get the default handling.
        boolean ret = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            ret = AppHelper.lowerVolume(this);
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
            ret = AppHelper.raiseVolume(this);
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
            break;
        }

        return ret;
    }
}
