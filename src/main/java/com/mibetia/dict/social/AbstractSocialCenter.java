/*
 * Keeps one social provider's OAuth access token and token secret in a private preference file,
 * under keys that include the provider name. The constructor loads both values, isAuthorized
 * checks them, and saveTokens updates the fields and the file together. Subclasses supply
 * completeAuthorization, which submitPin calls after storing the PIN.
 */
package com.mibetia.dict.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public abstract class AbstractSocialCenter {
    protected boolean succeeded;
    protected String providerName;
    protected String accessToken;
    protected String tokenSecret;
    protected String pin;
    protected Activity activity;

    public AbstractSocialCenter(Activity activity, String providerName) {
        this.activity = activity;
        this.providerName = providerName;

        // providerName and activity must already be set here, because the keys are built from the
        // name and the file is opened through the activity.
        accessToken = readToken(accessTokenKey());
        tokenSecret = readToken(tokenSecretKey());
    }

    /**
     * For provider "TWITTER" this gives
     * "AbstractSocialCenter::SHARED_PREFERENCE_TOKEN_TWITTER_ACCESS_TOKEN".
     */
    protected String accessTokenKey() {
        return "AbstractSocialCenter::SHARED_PREFERENCE_TOKEN_" + providerName
                + "_ACCESS_TOKEN";
    }

    protected String tokenSecretKey() {
        return "AbstractSocialCenter::SHARED_PREFERENCE_TOKEN_" + providerName
                + "_ACCESS_TOKEN_SECRET";
    }
    
    public boolean isAuthorized() {
        // Both values are required, and an empty string counts as missing.
        return accessToken != null && accessToken.length() > 0 && tokenSecret != null
                && tokenSecret.length() > 0;
    }

    /**
     * Returns null when the key is absent or the read throws, for example when a non-string value
     * is stored under that key. The error is logged.
     */
    protected String readToken(String tokenKey) {
        String token = null;
        SharedPreferences sp = activity.getBaseContext().getSharedPreferences(
                "AbstractSocialCenter::SHARED_PREFERENCE_TOKENS", Context.MODE_PRIVATE);

        try {
            token = sp.getString(tokenKey, null);
        } catch (Exception err) {
            Log.e(getClass().getName(), err.getMessage());
        }

        return token;
    }

    protected void writeToken(String tokenKey, String token) {
        SharedPreferences sp = activity.getBaseContext().getSharedPreferences(
                "AbstractSocialCenter::SHARED_PREFERENCE_TOKENS", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(tokenKey, token);
        editor.commit();
    }

    /**
     * The fields change first, so isAuthorized reflects the new tokens at once. Each value is then
     * committed to the file on its own.
     */
    protected void saveTokens(String accessToken, String tokenSecret) {
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
        writeToken(accessTokenKey(), this.accessToken);
        writeToken(tokenSecretKey(), this.tokenSecret);
    }

    public void submitPin(String pin) {
        // The PIN is stored before completeAuthorization runs, because subclasses read it from
        // this field.
        this.pin = pin;

        completeAuthorization();
    }

    protected abstract void completeAuthorization();
}
