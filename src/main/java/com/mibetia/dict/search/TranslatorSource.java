/*
 * Provides a two-box translator: the user types text, presses translate, and one TranslateTask
 * result is written into the output box. createHeader and createContentView build or reuse the
 * title-bar buttons and text boxes and keep them in a ViewHolder, which onHide discards.
 * languageIndex is loaded from and saved to AppSettings and picks the direction. The language
 * selector flips it and also swaps the boxes' text. Errors re-enable the button and show an alert
 * dialog.
 */
package com.mibetia.dict.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.Speaker;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.text.ScreenUtils;
import com.mibetia.dict.translate.TranslateTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TranslatorSource extends DelayedSearchAdapter<TranslateTask.Provider> implements TranslateTask.Callback {
    private static final String TAG = TranslatorSource.class.getName();
    /**
     * Source language, 0 or 1; the target is 1 - languageIndex.
     */
    private int languageIndex;
    private ViewHolder views;

    public TranslatorSource(TranslateTask.Provider provider) {
        super(provider);
        languageIndex = AppSettings.getInstance().getActualLang();
    }

    @Override
    public void onHide() {
        super.onHide();
        // Views are dropped on hide and rebuilt by createHeader/createContentView. A translation
        // that arrives while they are null is dropped.
        views = null;
    }

    @Override
    public int getThemeAttr() {
        return R.attr.tabicon_translator;
    }

    @Override
    public String getDescription() {
        return StaticContextApplication.getAppInstance().getResources().getString(value == TranslateTask.Provider.GoogleTranslate ? R.string.datasource_desc_google_translator : R.string.datasource_desc_bing_translator);
    }

    /**
     * Text from the shared search box is ignored; this source translates only its own input box on
     * a button press.
     */
    @Override
    public void onTextChanged(CharSequence query, int start, int before, int count) {

    }

    @Override
    public void onTranslated(String translation, int languageIndex) {
        if (views == null) return;
        EditText resultText = (EditText) views.resultText.findViewById(R.gtrans.tfTranslatedText);
        resultText.setText(translation);
        // Re-enabled here because the translate click disabled it until a reply.
        views.translateButton.setEnabled(true);
    }

    @Override
    public void onError(Exception e) {
        String error = null;
        if (views != null) views.translateButton.setEnabled(true);
        lastQuery = null;
        // online comes from the base class; when offline, a fixed message replaces the exception
        // text, and a missing exception or message becomes a generic one.
        if (!online) {
            error = "No internet connection!";
        } else {
            error = e != null ? e.getLocalizedMessage() : null;
            if (error == null) error = "Unknown error!";
        }

        // A bracketed part is removed only when the closing bracket ends the text: "Failed [x]"
        // has start 7, end 10 and length 10, so it becomes "Failed ", while "Failed [x] now" is
        // kept whole.
        StringBuilder result = new StringBuilder(error);
        int start = result.indexOf("[");
        int end = result.indexOf("]") + 1;
        if (start != -1 && end != 0 && start < end && result.length() <= end) {
            result.delete(result.indexOf("["), result.indexOf("]") + 1);
        }

        Context ctx = StaticContextApplication.getCurrentContext();
        AlertDialog errorDialog = new AlertDialog.Builder(ctx).create();
        errorDialog.setTitle("We've encountered a problem!");
        errorDialog.setMessage(result.toString());
        errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.gtOkTextLabel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errorDialog.show();
        SourceRegistry.sourceChanged.notifyObservers(this);
    }

    @Override
    protected long getDelayMillis() {
        return 0;
    }

    @Override
    protected String getCategory() {
        return value.name();
    }

    @Override
    protected int getSourceIndex() {
        return value.ordinal();
    }

    @Override
    public int getFromLangResId() {
        return languageIndex == 0 ? R.string.wcLang0 : R.string.wcLang1;
    }

    @Override
    public int getToLangResId() {
        return languageIndex == 0 ? R.string.wcLang1 : R.string.wcLang0;
    }

    @Override
    public View createHeader(ViewGroup parent) {
        ensureViews();
        // Built once per ViewHolder; a title bar already in parent is reused, else one is
        // inflated.
        if (views.titleBar == null) {
            View v = parent.findViewById(R.id.translatorTitleBar);
            if (v == null) v = LayoutInflater.from(StaticContextApplication.getCurrentContext()).inflate(R.layout.translator_titlebar, null);
            views.titleBar = v;
            views.translateButton = (ImageButton) v.findViewById(R.id.translatorTranslate);
            views.translateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trimmed input becomes the query, and hasPendingQuery decides whether it
                    // is sent. The button stays disabled until onTranslated or onError re-enables
                    // it, so one request runs at a time.
                    pendingQuery = views.inputText.getText().toString().trim();
                    if (hasPendingQuery()) {
                        views.translateButton.setEnabled(false);
                        lastQuery = pendingQuery;
                        TranslateTask.start(value, languageIndex, pendingQuery, TranslatorSource.this);
                    }
                }
            });
            views.speakButton = (ImageButton) v.findViewById(R.id.translatorSpeak);
            views.speakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = views.resultText.getText().toString().trim();
                    // Speaks the output box in the target language, 1 - languageIndex.
                    Speaker.getInstance().speak(StaticContextApplication.getAppInstance(), text, 1 - languageIndex);
                }
            });
            views.shareButton = (ImageButton) v.findViewById(R.id.translatorShare);
            views.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareTranslation(views.inputText.getText().toString().trim(), views.resultText.getText().toString().trim());
                }
            });
            // All three buttons start disabled; the input box's watcher enables them once it has
            // text.
            setButtonState(views.translateButton, false);
            setButtonState(views.shareButton, false);
            setButtonState(views.speakButton, false);
        }
        return views.titleBar;
    }

    @Override
    public View createContentView(ViewGroup parent) {
        ensureViews();
        // Any earlier content view in parent is removed before a fresh layout is inflated, so only
        // one copy is shown.
        if (views.background == null) {
            final Context ctx = StaticContextApplication.getAppInstance();
            View v = parent.findViewById(R.gtrans.Background);
            if (v != null) {
                parent.removeView(v);
            }
            views.background = LayoutInflater.from(StaticContextApplication.getCurrentContext()).inflate(R.layout.gtrans, null);
            views.resultText = (EditText) views.background.findViewById(R.gtrans.tfTranslatedText);
            // Lets the user select the output text.
            enableTextSelection(views.resultText);
            views.inputText = (EditText) views.background.findViewById(R.gtrans.tfTranslatandText);
            views.inputText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Buttons follow whether the input is non-empty. They may still be null if
                    // createHeader has not run, which setButtonState tolerates.
                    boolean buttonState = s.length() > 0;
                    setButtonState(views.translateButton, buttonState);
                    setButtonState(views.shareButton, buttonState);
                    setButtonState(views.speakButton, buttonState);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            final TextView label = (TextView) views.background.findViewById(R.gtrans.lblTextLabel);
            label.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // A touch-down within 25 dp of the label's right padding edge clears both
                        // boxes; other touches pass through unhandled. For a 300 px label with 10
                        // px padding and 25 dp equal to 50 px, any x above 240 clears.
                        if (event.getX() > label.getMeasuredWidth() - label.getPaddingRight() - ScreenUtils.dpToPx(25, ctx)) {
                            views.inputText.setText("");
                            views.resultText.setText("");
                            handled = true;
                        }
                    }

                    return handled;
                }
            });
        }
        return views.background;
    }

    @Override
    public View.OnClickListener getClickListener(final View langSelector) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 0 and 1 and saves it, then relabels the selector.
                languageIndex = 1 - languageIndex;
                AppSettings.getInstance().setActualLang(languageIndex);
                TextView fromText = (TextView) langSelector.findViewById(R.langChangeBar.fromLangText);
                TextView toText = (TextView) langSelector.findViewById(R.langChangeBar.toLangText);
                fromText.setText(getFromLangResId());
                toText.setText(getToLangResId());
                String result = views.resultText.getText().toString().trim();
                // With an existing translation, input and output swap so the previous result
                // becomes the text to translate back.
                if (!TextUtils.isEmpty(result)) {
                    String input = views.inputText.getText().toString().trim();
                    views.inputText.setText(result);
                    views.resultText.setText(input);
                }
            }
        };
    }

    /**
     * Calls setTextIsSelectable through reflection; any failure to find or call it is logged and
     * the box stays as it is.
     */
    private void enableTextSelection(EditText editText) {
        Method method = null;
        try {
            method = editText.getClass().getMethod("setTextIsSelectable", boolean.class);
            method.invoke(editText, true);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "This error is ok", e);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "This error is ok", e);
        } catch (IllegalAccessException e) {
            Log.d(TAG, "This error is ok", e);
        } catch (InvocationTargetException e) {
            Log.d(TAG, "This error is ok", e);
        }
    }

    /**
     * Null-checks the view, since the input watcher may fire before createHeader has built the
     * buttons.
     */
    private void setButtonState(View view, boolean state) {

        if (view != null) {
            view.setClickable(state);
            view.setEnabled(state);
        }

    }

    /**
     * Sends the input and result with both language names as plain text through an ACTION_SEND
     * intent started from the current context.
     */
    private void shareTranslation(String input, String result) {
        Context ctx = StaticContextApplication.getCurrentContext();
        String fromLine = "From " + ctx.getString(getFromLangResId()) + ":\n";
        String inputLine = "\t" + input;
        String toLine = "To " + ctx.getString(getToLangResId()) + ":\n";
        String resultLine = "\t" + result;
        String share = "Your Quillmark Lexicon translation\n\n" + fromLine + inputLine + "\n\n" + toLine + resultLine + "\n\n";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, share);
        ctx.startActivity(sendIntent);
    }

    /**
     * Recreates the holder after onHide cleared it; header and content then rebuild their views
     * into it.
     */
    private void ensureViews() {
        if (views == null) views = new ViewHolder();
    }

    /**
     * Holds the views of one showing; onHide drops it whole.
     */
    private class ViewHolder {
        private View background;
        private View titleBar;
        private EditText resultText;
        private EditText inputText;
        private ImageButton translateButton;
        private ImageButton shareButton;
        private ImageButton speakButton;
    }

}
