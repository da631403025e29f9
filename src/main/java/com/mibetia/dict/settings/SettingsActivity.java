/*
 * Shows the app's preference screen, themed from the saved settings, and shapes it for the device
 * and licence: it removes paid-only or device-specific items, wires click and change handlers, and
 * checks for text-to-speech voice data. The caller learns what happened through result codes.
 * RESULT_OK is the default, 38290 is set once a color or list setting changes, and 47525 is set
 * when the config screen item is tapped. The shared-preference listener is registered in onCreate
 * and removed in onDestroy. The voice check started in onCreate returns to onActivityResult under
 * request code 63535, which then enables or disables the voice items.
 */
package com.mibetia.dict.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.BillingManager;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.text.AppHelper;
import com.mibetia.dict.text.ScreenUtils;
import com.mibetia.dict.wordlists.FileManagerActivity;

public class SettingsActivity extends PreferenceActivity {
    private static final String logTag = SettingsActivity.class.getName();

    private Preference ttsInstallPreference;

    /**
     * Any change to a key that AppSettings counts as a color or list key sets result 38290. A
     * later change to some other key does not reset it back to RESULT_OK.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (AppSettings.getInstance().isColorOrListKey(key)) {
                setResult(38290);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is looked up by name and applied before super.onCreate, so the views are built
        // with it. getIdentifier gives 0 when no style of that name exists.
        setTheme(getResources().getIdentifier(AppSettings.getInstance().getThemeName(), "style",
                getPackageName()));
        super.onCreate(savedInstanceState);
        setTitle(AppSettings.getInstance().isFreeVersion() ? R.string.settings_name_free
                : R.string.settings_name_full);
        // This runs before the XML is inflated, so the widgets read and write the same preference
        // file that AppSettings uses.
        getPreferenceManager().setSharedPreferencesName(AppSettings.PREFS_NAME);
        addPreferencesFromResource(R.xml.settings);
        AppSettings appSettings = AppSettings.getInstance();

        // This is kept in a field because onActivityResult changes its summary, handler and
        // enabled state later.
        ttsInstallPreference = getPreferenceScreen().findPreference("voiceInstall");
        // The voice data check runs only when isTtsAskAgain holds. If no activity answers the
        // intent, the error is logged and the install item keeps the state set further down.
        if (appSettings.isTtsAskAgain()) {
            try {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, 63535);
            } catch (Exception eta) {
                Log.e(logTag, "Error while trying to launch activity for ACTION_CHECK_TTS_DATA!",
                        eta);
            }
        }

        appSettings.getPreferences().registerOnSharedPreferenceChangeListener(
                preferenceChangeListener);

        // Premium users lose the whole purchase category. Everyone else gets a handler that starts
        // the purchase flow with this activity.
        if (AppSettings.getInstance().isPremium()) {
            PreferenceCategory category = (PreferenceCategory) findPreference("fullversion");
            getPreferenceScreen().removePreference(category);
        } else {
            findPreference("buyfullversion")
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            BillingManager.getInstance().purchase(SettingsActivity.this);

                            return true;
                        }
                    });
        }

        // The screen closes with result 47525 in place of RESULT_OK.
        findPreference("configScreen").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                setResult(47525);

                finish();

                return true;
            }
        });

        // The notification is shown or cancelled at once. Returning true lets the new switch value
        // be saved.
        findPreference("translateClipboard").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if ((Boolean) newValue) {
                            AppHelper.showNotification();
                        } else {
                            AppHelper.cancelNotification();
                        }

                        return true;
                    }
                });

        // On Nook the whole voice category goes. On Amazon only the install item is removed.
        // Elsewhere the install item starts disabled until the voice check answers.
        if (appSettings.isNook()) {
            PreferenceCategory category = (PreferenceCategory) findPreference("category_voice");
            getPreferenceScreen().removePreference(category);
        } else if (appSettings.isAmazon()) {
            ((PreferenceCategory) findPreference("category_voice")).removePreference(ttsInstallPreference);
        } else {
            ttsInstallPreference.setEnabled(false);
        }

        // The tablet list option appears only on large screens.
        if (!ScreenUtils.isLargeScreen()) {
            ((PreferenceCategory) findPreference("category_look_feel"))
                    .removePreference(findPreference("listOnTablet"));
        }

        // Only premium users keep the files category. There, the file manager is started through
        // the application's current context, not through this activity.
        if (AppSettings.getInstance().isPremium()) {
            findPreference("fileManager").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // start the file manager activity
                    Intent intent = new Intent(StaticContextApplication.getCurrentContext(),
                            FileManagerActivity.class);
                    StaticContextApplication.getCurrentContext().startActivity(intent);

                    return true;
                }
            });
        } else {
            // not premium: remove the files category completely
            PreferenceCategory category = (PreferenceCategory) findPreference("files");
            getPreferenceScreen().removePreference(category);
        }

        // This is the default result if the user just leaves. The listener and the config item can
        // replace it afterwards.
        setResult(RESULT_OK);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate, so changes stop reaching a screen that is
        // gone.
        AppSettings.getInstance().getPreferences()
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the voice check is handled here. On pass, the install item loses its action, shows
        // ttVoiceInstall1 and is disabled, while speed and pitch are enabled. On any other code,
        // the install item launches the installer (with a toast if that launch fails), stays
        // enabled, and speed and pitch are disabled.
        if (requestCode == 63535) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                ttsInstallPreference.setOnPreferenceClickListener(null);
                ttsInstallPreference.setSummary(R.string.ttVoiceInstall1);
            } else {
                ttsInstallPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent installIntent = new Intent();
                            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            startActivity(installIntent);
                        } catch (Exception eti) {
                            Toast.makeText(SettingsActivity.this,
                                    "Please try to install TTS from the device's settings.",
                                    Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                });
            }

            ttsInstallPreference.setEnabled(resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);

            // Nook had the whole voice category removed in onCreate, so findPreference would
            // return null for these keys there.
            if (!AppSettings.getInstance().isNook()) {
                findPreference("voiceSpeed").setEnabled(
                        resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
                findPreference("voicePitch").setEnabled(
                        resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
            }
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
