package com.mibetia.dict.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.social.FacebookSocialCenter;
import com.mibetia.dict.social.TwitterSocialCenter;
import com.mibetia.dict.text.AppHelper;
import com.mibetia.dict.text.AppLinks;
import com.mibetia.dict.text.LinkShortener;

import java.util.Calendar;

public class Info extends Activity {
	private TwitterSocialCenter twitterClient;
	private FacebookSocialCenter facebookClient;
	
	private AlertDialog facebookDialog;
	private EditText facebookText;
	
	private AlertDialog twitterDialog;
	private EditText twitterText;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// pick it up. The theme name is resolved to a style resource id by name at runtime.
		setTheme(getResources().getIdentifier(AppSettings.getInstance().getThemeName(), "style", getPackageName()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		
		TextView tv = (TextView)findViewById(R.info.version);
		// The version label is the version string, ": ", then getVersionName(), which is empty if
		// the package lookup failed.
		tv.setText(getString(R.string.version) + ": " + getVersionName());
		
		int year = Calendar.getInstance().get(Calendar.YEAR);
		final String copyright = String.format(getString(R.string.copyright), year);
		tv = (TextView)findViewById(R.info.copyright);
		tv.setText(copyright);
		
		Button btIcon = (Button) findViewById(R.info.btnWebpageButton);
		btIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.exampleapps.example"));			
				startActivity(browserIntent);
			}
		});
		
		btIcon = (Button) findViewById(R.info.btnFacebookButton);
		btIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/pages/Example-Apps/000000000000000"));			
				startActivity(browserIntent);
			}
		});
		
		btIcon = (Button) findViewById(R.info.btnFollowButton);
		btIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/exampledev"));			
				startActivity(browserIntent);
			}
		});
		
		btIcon = (Button) findViewById(R.info.btnLikeButton);
		btIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/exampledev"));			
				startActivity(browserIntent);
			}
		});
		
		btIcon = (Button) findViewById(R.info.btnShareButton);
		btIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The share text is reset on every open, so edits made in an earlier open are
				// dropped. facebookText and facebookDialog are assigned further down in onCreate,
				// before any click can arrive.
				facebookText.setText(getString(R.string.shareText));
				facebookDialog.show();
				toggleKeyboard();
			}
		});
		
		btIcon = (Button) findViewById(R.info.btnTweetButton);
		btIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Shortening reports back through a callback. The dialog opens only when
				// onShortened delivers the short URL, with text of the form shareText, ": ",
				// shortUrl.
				LinkShortener.shorten(AppLinks.getLink(Info.this), new LinkShortener.ShortenCallback(){
					@Override
					public void onShortened(String shortUrl) {
						twitterText.setText(getString(R.string.shareText) + ": " + shortUrl);
						twitterDialog.show();
						toggleKeyboard();
					}});
			}
		});

		btIcon = (Button) findViewById(R.info.btnEmail);
		btIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// An ACTION_SEND intent goes to a fixed support address. createChooser lets the
				// user pick which app sends it.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "support.android@exampledev.example" });
				// The subject is built as wcLang0, " - ", wcLang1, the app name and the version
				// name, separated by spaces.
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.wcLang0) + " - " + 
						getResources().getString(R.string.wcLang1) +" " + getResources().getString(com.jess.ui.R.string.app_name) + " " + getVersionName());
				startActivity(Intent.createChooser(intent, getString(R.string.infEmailTextLabel)));
			}
		});
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// The same layout is inflated twice so that each dialog owns its own EditText instance.
		View layoutFacebook = inflater.inflate(R.layout.alert_dialog_editor, null);
		facebookText = (EditText) layoutFacebook.findViewById(R.id.alert_dialog_editor);
		
		View layoutTwitter = inflater.inflate(R.layout.alert_dialog_editor, null);
		twitterText = (EditText) layoutTwitter.findViewById(R.id.alert_dialog_editor);
		
		facebookDialog = new AlertDialog.Builder(this)
        	.setView(layoutFacebook)
        	.create();
		// Positive button: the keyboard is hidden before submitShare(2), which posts facebookText
		// through facebookClient.
		facebookDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Send to Facebook", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(facebookText);
				submitShare(2);
			}
		});
		// Cancel also hides the keyboard, because toggleKeyboard forced it open when the dialog
		// was shown.
		facebookDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(facebookText);
				dialog.cancel();
			}
		});
		
		
		twitterDialog = new AlertDialog.Builder(this)
	    	.setView(layoutTwitter)
	    	.create();
		// Positive button: submitShare(1) posts twitterText through twitterClient.
		twitterDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Send to Twitter", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(twitterText);
				submitShare(1);
			}
		});
		twitterDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(twitterText);
				dialog.cancel();
			}
		});
		
		// The clients are created last. They are only used from later callbacks (submitShare,
		// onActivityResult), never during onCreate.
		twitterClient = new TwitterSocialCenter(this);
		facebookClient = new FacebookSocialCenter(this);
	}
	
	
	/**
	 * The keyboard is dismissed from the window the given EditText is attached to, with no flags.
	 */
	protected void hideKeyboard(EditText editText){
		InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Code 1 selects the twitter client and code 2 the facebook client. Any other code does
	 * nothing.
	 */
	protected void submitShare(int code){
		switch(code){
		case 1:
			twitterClient.postStatus(twitterText.getText().toString());
			break;
		case 2:
			facebookClient.shareMessage(facebookText.getText().toString());
			break;
		}
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		boolean handled;
		
		// Volume keys are delegated to AppHelper, whose boolean says whether the event was
		// consumed. All other keys get the default Activity handling.
		switch(keyCode){
		case KeyEvent.KEYCODE_VOLUME_UP:
			handled = AppHelper.raiseVolume(this);
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			handled = AppHelper.lowerVolume(this);
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		
		return handled;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled, and only request code 1. Its intent must carry the
		// PIN under the key "SocialPageActivity::INTENT_PIN", which is forwarded to twitterClient.
		// Other codes are ignored.
		if (resultCode == Activity.RESULT_OK){
			switch(requestCode){
			case 1:				
				String pin = data.getStringExtra("SocialPageActivity::INTENT_PIN");
				twitterClient.submitPin(pin);
				break;
			}
		}
	}


	/**
	 * Returns the installed package's versionName. Any exception is logged and an empty string is
	 * returned instead.
	 */
	private String getVersionName(){
    	String result = "";
    	try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			result = packageInfo.versionName;
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
    	return result;
    }
	
	/**
	 * SHOW_FORCED toggling flips the soft keyboard's state. It is called right after a dialog is
	 * shown so the user can edit the text, and the dialog buttons hide it again.
	 */
	private void toggleKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
