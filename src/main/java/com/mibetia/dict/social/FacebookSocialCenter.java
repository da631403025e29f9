/*
 * Posts a message to the user's Facebook feed with the Facebook Android SDK and reports the
 * outcome in a dialog. shareMessage starts authorization, and onComplete(Bundle) then sends an
 * asynchronous POST to me/feed. The request callbacks switch to the UI thread to show the result
 * dialog. The Facebook client and its request runner are static: the first instance creates them
 * and later instances share them. A failure dialog offers a retry that calls shareMessage again
 * with the stored message.
 */
package com.mibetia.dict.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.text.AppLinks;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class FacebookSocialCenter implements Facebook.DialogListener, DialogInterface.OnClickListener, AsyncFacebookRunner.RequestListener {
    /**
     * These permissions are requested on every authorize call.
     */
    protected static final String[] permissions = {"publish_stream", "read_stream", "offline_access"};
    protected static Facebook facebook;
    protected static AsyncFacebookRunner requestRunner;
    private Activity activity;
    private String message;
    private boolean succeeded;
    private boolean sharing;
    
    public FacebookSocialCenter(Activity inActivity) {
        // initialize the object
        activity = inActivity;
        
        // Only the first instance creates the client and runner, so every later instance talks
        // through the same pair.
        if (facebook == null) {
            facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        }
        
        if (requestRunner == null) {
            requestRunner = new AsyncFacebookRunner(facebook);
        }
        
        sharing = false;
    }
    
    public void shareMessage(String message) {
        this.message = message;
        this.sharing = true;
        // The outcome of authorization arrives through this object's DialogListener methods.
        facebook.authorize(activity, permissions, -1, FacebookSocialCenter.this);
    }
    
    public void onCancel() {
        Log.e(getClass().getName(), "Cancel");
    }

    public void onComplete(Bundle values) {
        // sharing is set only by shareMessage and never cleared, so a completed authorization
        // posts only after a share was asked for.
        if (sharing) {
            try {
                Bundle params = new Bundle();
                params.putString("message", message);
                params.putString("name", "Posted by " + activity.getString(com.jess.ui.R.string.app_name));
                params.putString("link", AppLinks.getAppLink(activity));
                params.putString("caption", "");
                params.putString("description", "");
                params.putString("picture", activity.getString(R.string.iconUrl));
                
                // The state argument comes back to the request callbacks, which do not use it.
                requestRunner.request("me/feed", params, "POST", FacebookSocialCenter.this, "foo");
            } catch (Exception err) {
                Log.e(getClass().getName(), err.getMessage());
            }
        }
    }
    
    private void showResultDialog(boolean aSucceeded) {
        // The result is remembered so onClick can tell whether a retry applies. Title and message
        // are picked from the outcome and the sharing flag.
        succeeded = aSucceeded;
        
        AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
        alertBox.setTitle(aSucceeded ? activity.getString(R.string.successTitle) : activity.getString(R.string.failureTitle));
        
        if (sharing) {
            alertBox.setMessage(aSucceeded ? activity.getString(R.string.facebookShareSuccess) : activity.getString(R.string.facebookShareFailure));
        } else {
            alertBox.setMessage(aSucceeded ? activity.getString(R.string.facebookLoginSuccess) : activity.getString(R.string.facebookLoginFailure));
        }
        
        if (!aSucceeded) {
            alertBox.setPositiveButton(activity.getString(R.string.tryAgain), FacebookSocialCenter.this);
        }
        
        alertBox.setNegativeButton(activity.getString(R.string.closeDialog), FacebookSocialCenter.this);
        
        alertBox.show();
    }

    public void onComplete(final String response, Object state) {
        // The feed answers the new post's id; an error body, such as a refused permission, means
        // nothing was posted.
        boolean posted;
        try {
            posted = new JSONObject(response).has("id");
        } catch (Exception err) {
            posted = false;
        }
        final boolean aSucceeded = posted;
        // The dialog must be built on the UI thread, so the result is handed there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showResultDialog(aSucceeded);
            }
        });
    }

    public void onFacebookError(final FacebookError ex) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showResultDialog(false);
            }
        });
    }

    public void onFacebookError(FacebookError ex, Object state) {
        // Errors at request level reuse the dialog-level handling and show the failure dialog.
        onFacebookError(ex);
    }

    public void onError(DialogError ex) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                showResultDialog(false);
            }
        });
    }
    /**
     * I/O, missing-file and bad-URL errors are only logged, so the user sees no dialog for them.
     */
    public void onIOException(IOException e, Object state) {
        Log.e(getClass().getName(), e.getMessage());
    }

    public void onFileNotFoundException(FileNotFoundException e, Object state) {
        Log.e(getClass().getName(), e.getMessage());
    }

    public void onMalformedURLException(MalformedURLException e, Object state) {
        Log.e(getClass().getName(), e.getMessage());
    }

    public void onClick(DialogInterface dialog, int which) {
        // Close only dismisses the dialog. Try again exists only on failure and reruns the whole
        // share, including authorization.
        switch (which) {
            case AlertDialog.BUTTON_NEGATIVE:
                break;
            case AlertDialog.BUTTON_POSITIVE:
                if (!succeeded) {
                    shareMessage(message);
                }
                break;
        }
    }
}
