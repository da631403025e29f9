/*
 * Posts a status update to Twitter through twitter4j, using PIN-based OAuth when no saved token
 * works. postStatus first tries on a background thread with the stored token. If that fails or no
 * token exists, startLogin drops the token, fetches a request token and opens SocialPageActivity
 * with the authorization URL. A PIN passed to submitPin reaches completeAuthorization, which
 * trades the request token and PIN for an access token, saves it and posts any pending status.
 * Results appear in dialogs on the UI thread, and a failure dialog's retry calls postStatus again.
 */
package com.mibetia.dict.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.mibetia.dict.engpol.free.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterSocialCenter extends AbstractSocialCenter implements DialogInterface.OnClickListener {
    private static final String logTag = TwitterSocialCenter.class.getName();

    protected RequestToken requestToken;
    protected AccessToken oauthToken;

    protected Twitter twitter;
    protected String statusText;

    public TwitterSocialCenter(Activity inActivity) {
        // The provider name chooses the preference keys, and the base constructor has loaded the
        // saved tokens before initTwitter uses them.
        super(inActivity, "TWITTER");

        // Both properties are set before the factory builds a client, because twitter4j reads this
        // configuration from system properties.
        System.setProperty("twitter4j.oauth.consumerKey",
                "YOUR_TWITTER_CONSUMER_KEY");
        System.setProperty("twitter4j.oauth.consumerSecret",
                "YOUR_TWITTER_CONSUMER_SECRET");
        
        initTwitter();
    }

    protected void initTwitter() {
        try {
            twitter = new TwitterFactory().getInstance();
        } catch (Exception err) {
            Log.e(logTag, "Error initing twitter", err);
        }
        
        // The saved token is attached only when isAuthorized holds. A failure is logged and leaves
        // the client without a token.
        if (isAuthorized()) {
            try {
                oauthToken = new AccessToken(accessToken, tokenSecret);
                twitter.setOAuthAccessToken(oauthToken);
            } catch (Exception err) {
                Log.e(logTag, "Error setting access token for twitter", err);
            }
        }
    }

    protected void startLogin() {
        // The network calls run off the UI thread. If shutting down the old client fails, the
        // error is logged and login continues.
        new Thread() {
            public void run() {
                try {
                    try {
                        twitter.shutdown();
                    } catch (Exception err) {
                        Log.e(logTag, "Error while twitter shutdown before init!", err);
                    }

                    // The saved access token failed or is missing, so it is forgotten before the
                    // new client is made; initTwitter would otherwise set it again.
                    accessToken = null;
                    tokenSecret = null;
                    initTwitter();

                    // The request token is kept because completeAuthorization needs it together
                    // with the PIN.
                    requestToken = twitter.getOAuthRequestToken();

                    oauthToken = null;

                    String authUrl = requestToken.getAuthorizationURL();

                    Intent intent = new Intent(activity, SocialPageActivity.class);
                    intent.putExtra("SocialPageActivity::INTENT_URL", authUrl);
                    
                    // Mode 1 means login only and mode 0 means a status is waiting, so
                    // SocialPageActivity labels its button to match.
                    if (statusText == null) {
                        intent.putExtra("SocialPageActivity::MODE", 1);
                    } else {
                        intent.putExtra("SocialPageActivity::MODE", 0);
                    }

                    // The result under request code 1 goes to the activity, not to this class.
                    activity.startActivityForResult(intent, 1);
                } catch (Exception err) {
                    // Any failure while fetching the request token shows the failure dialog on the
                    // UI thread.
                    Log.e(logTag, "Error while initing twitter!", err);
                    
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showResultDialog(false);
                        }
                    });
                }
            }
        }.start();
    }

    public void postStatus(String status) {
        // The text is stored before the thread starts, so the dialog wording and a later retry
        // both see it.
        statusText = status;

        new Thread() {
            public void run() {
                boolean statusPosted = false;

                try {
                    // When the client is not authorized, or updateStatus throws (for example with
                    // a revoked token), statusPosted stays false and login starts.
                    if (isAuthorized()) {
                        twitter.updateStatus(statusText);
                        statusPosted = true;
                        
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                showResultDialog(true);
                            }
                        });
                    }
                } catch (Exception err) {
                    Log.e(logTag, "Error while status update", err);
                }

                if (!statusPosted) {
                    startLogin();
                }
            }
        }.start();
    }

    @Override
    protected void completeAuthorization() {
        new Thread() {
            public void run() {
                try {
                    // This needs the requestToken set by startLogin and the pin set by submitPin.
                    oauthToken = twitter.getOAuthAccessToken(requestToken, pin);
                    saveTokens(oauthToken.getToken(), oauthToken.getTokenSecret());

                    // With no status pending this was only a login, and the dialog uses the login
                    // wording.
                    if (statusText != null) {
                        twitter.updateStatus(statusText);
                        
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                showResultDialog(true);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                showResultDialog(true);
                            }
                        });
                    }
                } catch (Exception errpin) {
                    // A failure here is only logged, so no dialog is shown.
                    Log.e(logTag, "Error while getting pin!", errpin);
                }
            }
        }.start();
    }
    
    protected void showResultDialog(boolean aSucceeded) {
        // A null statusText selects the login messages. The retry button is added only on failure.
        succeeded = aSucceeded;
        
        AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
        alertBox.setTitle(aSucceeded ? activity.getString(R.string.successTitle) : activity.getString(R.string.failureTitle));
        
        if (statusText == null) {
            alertBox.setMessage(aSucceeded ? activity.getString(R.string.twitterLoginSuccess) : activity.getString(R.string.twitterLoginFailure));
        } else {
            alertBox.setMessage(aSucceeded ? activity.getString(R.string.twitterShareSuccess) : activity.getString(R.string.twitterShareFailure));
        }
        
        if (!aSucceeded) {
            alertBox.setPositiveButton(activity.getString(R.string.tryAgain), TwitterSocialCenter.this);
        }
        
        alertBox.setNegativeButton(activity.getString(R.string.closeDialog), TwitterSocialCenter.this);
        
        alertBox.show();
    }

    public void onClick(DialogInterface dialog, int which) {
        // Close only dismisses the dialog. Try again reruns postStatus with the same text.
        switch (which) {
            case AlertDialog.BUTTON_NEGATIVE:
                break;
            case AlertDialog.BUTTON_POSITIVE:
                if (!succeeded) {
                    postStatus(statusText);
                }
                break;
        }
    }
}
