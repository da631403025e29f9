/*
 * Lists saved export files and acts on the adapter's open, export and delete callbacks. The list
 * is read from the export database on a background thread on every resume and after each delete,
 * then handed to the adapter on the UI thread. Open starts FileDetailsActivity. Export writes the
 * words as CSV or HTML to a folder on external storage and offers the file through a send intent.
 * Delete asks for confirmation first.
 */
package com.mibetia.dict.wordlists;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.mibetia.dict.AppSettings;
import com.mibetia.dict.engpol.free.R;
import com.google.analytics.tracking.android.x;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public class FileManagerActivity extends ActionBarActivity implements FileListAdapter.FileActionListener {

  private ListView listView;
  private FileListAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    setTheme(getResources().getIdentifier(AppSettings.getInstance().getThemeName(), "style", getPackageName()));
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_manager);

    this.listView = (ListView)findViewById(android.R.id.list);

    this.adapter = new FileListAdapter(this);
    this.listView.setAdapter(this.adapter);

  }

  @Override
  protected void onResume()
  {
    super.onResume();

    setTitle("Settings/" + getString(R.string.file_manager));
    loadFiles();

  }

  private void loadFiles()
  {
    new Thread(new Runnable() {
      @Override
      public void run() {
        final List<ExportDatabase.ExportFile> files = ExportDatabase.getInstance().getFiles();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            adapter.setFiles(files);
          }
        });
      }
    }).start();
  }

  @Override
  public void onOpen(ExportDatabase.ExportFile file) {
    Intent intent = new Intent(FileManagerActivity.this, FileDetailsActivity.class);
    // These extra keys must match the ones FileDetailsActivity reads.
    intent.putExtra("FileDetailsActivity::INTENT_EXTRA_FILE_ID", file.fileId);
    intent.putExtra("FileDetailsActivity::INTENT_EXTRA_FILE_NAME", file.fileName);
    startActivity(intent);
  }

  @Override
  public void onEmail(final ExportDatabase.ExportFile file)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.export).setItems(R.array.export_menu, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // Item 0 of the export_menu array chooses CSV; any other item chooses HTML.
        if (which == 0) exportCsv(file); else exportHtml(file);
      }
    });
    builder.show();
  }

  @Override
  public void onDelete(final ExportDatabase.ExportFile file)
  {

    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.export);
    builder.setMessage(String.format(getString(R.string.file_delete_confirm), file.fileName));
    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        // The delete runs on the UI thread; the reload that follows reads the list on a background
        // thread.
        ExportDatabase.getInstance().deleteFile(file.fileId);
        loadFiles();
      }
    });

    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    builder.show();
  }

  private void exportCsv(final ExportDatabase.ExportFile file)
  {
    // Runs on the UI thread from the dialog click; each word gives one line "word,translations",
    // with both fields passed through csvField.
    List<ExportDatabase.WordRow> words = ExportDatabase.getInstance().getWords(file.fileId);
    StringBuilder builder = new StringBuilder();
    for (ExportDatabase.WordRow word : words)
      builder.append(csvField(word.word)).append(',').append(csvField(word.translations)).append('\n');

    writeFile(file, builder.toString(), file.fileName + ".csv");
  }

  /** A CSV field, quoted when it holds a comma, a quote or a line break ("a, b" becomes "\"a, b\""). */
  private static String csvField(String field) {
    // Embedded quotes are doubled inside the quoted field, so say "hi" becomes "say ""hi""".
    return field.matches("(?s).*[,\"\r\n].*") ? "\"" + field.replace("\"", "\"\"") + "\"" : field;
  }

  private void exportHtml(final ExportDatabase.ExportFile file) {

    List<ExportDatabase.WordRow> words = ExportDatabase.getInstance().getWords(file.fileId);
    StringBuilder html = new StringBuilder();
    // content.getBytes() uses the platform default charset, which is UTF-8 on Android and agrees
    // with this declared charset.
    html.append("<html><head><meta charset=\"UTF-8\"></head><body>");
    for (ExportDatabase.WordRow word : words)
      html.append("<b>").append(word.word).append("</b>").append("<br>").append("<i>").append(word.translations).append("</i>").append("<br><br>");
    html.append("</body></html>");

    writeFile(file, html.toString(), file.fileName + ".html");
  }

  private void writeFile(ExportDatabase.ExportFile file, String content, String fileName) {

    File storageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AcmeDictionary");
    // mkdirs leaves an existing folder as it is; if the folder can't be made, opening the file
    // below fails and the error toast is shown.
    storageDir.mkdirs();

    // Each character in this list is replaced by '_' in the file name, so "My list: 1.csv" becomes
    // "My_list__1.csv"; the dot before the extension is kept.
    String bad = "!@#$%^&*() `=+{}[];:'\",<>?/";
    char[] badChar = bad.toCharArray();
    for (int i = 0; i < badChar.length; i++) {

      if (fileName.indexOf(String.valueOf(badChar[i])) > -1)
        fileName = fileName.replace(badChar[i], '_');

    }

    File targetFile = new File(storageDir, fileName);
    FileOutputStream stream = null;
    try {
      // If the file can't be opened, a general error toast is shown and nothing is written or
      // shared.
      stream = new FileOutputStream(targetFile);
    } catch (FileNotFoundException e) {
      x.a(e);
      Toast.makeText(this, R.string.error_general, Toast.LENGTH_LONG).show();
      return;
    }

    boolean written = false;
    try {
      stream.write(content.getBytes());
      written = true;
    } catch (Exception e) {
      x.a(e);
    }

    try {
      // The stream is closed whether or not the write succeeded.
      stream.close();
    } catch (Exception ex) {
      x.a(ex);
    }

    // A file that could not be written whole is not shared.
    if (written)
      shareFile(targetFile, file);
    else
      Toast.makeText(this, R.string.error_general, Toast.LENGTH_LONG).show();
  }

  private void shareFile(File sourceFile, ExportDatabase.ExportFile exportFile) {

    Uri uri = Uri.fromFile(sourceFile);
    Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_word_list));
    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
    // The HTML export goes out as HTML, the CSV export as CSV.
    emailIntent.setType(sourceFile.getName().endsWith(".html") ? "text/html" : "application/csv");
    startActivity(emailIntent);
  }
}
