/*
 * Shows the words of one export file. Each resume sets the title from an intent extra and loads
 * the file's words on a new thread. The UI thread then renders each entry as a bold word above its
 * italic translations.
 */
package com.mibetia.dict.wordlists;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.widget.TextView;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;

import java.util.List;

public class FileDetailsActivity extends ActionBarActivity {

  private TextView wordsView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // The theme is looked up by its style name from settings and applied before super.onCreate, so
    // the layout is built with it.
    setTheme(getResources().getIdentifier(AppSettings.getInstance().getThemeName(), "style", getPackageName()));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_details);

    wordsView = (TextView)findViewById(R.id.words);

  }

  @Override
  protected void onResume()
  {
    super.onResume();
    setTitle(getIntent().getStringExtra("FileDetailsActivity::INTENT_EXTRA_FILE_NAME"));

    new Thread(new Runnable() {
      @Override
      public void run() {
        // A missing file id extra falls back to 0.
        List<ExportDatabase.WordRow> words = ExportDatabase.getInstance().getWords(getIntent().getIntExtra("FileDetailsActivity::INTENT_EXTRA_FILE_ID", 0));
        final StringBuilder builder = new StringBuilder();
        for (ExportDatabase.WordRow word : words)
          builder.append("<b>").append(word.word).append("</b><br><i>").append(word.translations).append("</i><br><br>");
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            wordsView.setText(Html.fromHtml(builder.toString()));
          }
        });
      }
    }).start();

  }

}
