/*
 * Shows a dictionary translation in a small dimmed popup for text passed in by a share or view
 * intent, by a colordict search action, or otherwise taken from the clipboard. onCreate styles the
 * window, moves the layout's title bar into the action bar and opens the dictionary database. It
 * then sends the text either to a direct rank and column lookup or to loadWord's prefix search.
 * Both paths end in showTranslation, which fills the DetailView, updates the recents and favorites
 * lists and queues a phrase search whose results are used only while the same entry is still
 * shown.
 */
package com.mibetia.dict;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetia.dict.search2.ColumnType;
import com.mibetia.dict.search2.DictionaryDatabase;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.detail.ClipboardHolder;
import com.mibetia.dict.detail.DetailView;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.text.AppHelper;
import com.mibetia.dict.text.WordFormatter;
import com.mibetia.dict.wordlists.WordListManager;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.util.List;

public class ShareTranslateActivity extends ActionBarActivity {
	private static final String LOG_TAG = ShareTranslateActivity.class.getName();
	/**
	 * Makes setTheme act only on its first call; onCreate resets it just before applying the
	 * transparent theme, so later setTheme calls during creation are ignored.
	 */
	protected boolean themeApplied;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		themeApplied = false;
		// The theme is looked up by name as a style resource and has to be in place before
		// super.onCreate runs.
		setTheme(getResources().getIdentifier(AppSettings.getInstance().getTransparentThemeName(), "style", getPackageName()));
		
		ActionBar actionBar;
		
		// Window features and flags must be set before the content view, so all of this runs ahead
		// of setContentView; the window is sized from dimension resources and dims what lies
		// behind it by half.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND ,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams lp = getWindow().getAttributes(); 
		lp.width = getResources().getDimensionPixelSize(R.dimen.share_translate_width); 
		lp.height = getResources().getDimensionPixelSize(R.dimen.share_translate_height); 
		lp.alpha = 1.0f; 
		lp.dimAmount = 0.5f; 
		getWindow().setAttributes(lp);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_translate);
		
		// The title bar is detached from the inflated layout and reused as the action bar's custom
		// view, with its background cleared and its divider removed.
		View titleBar = findViewById(R.detail_view.titleBar);
		((ViewGroup) titleBar.getParent()).removeView(titleBar);
		titleBar.setBackgroundResource(0);
		
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(titleBar);
		
		View dividerView = titleBar.findViewById(R.detail_view.dividerView);
		((ViewGroup) dividerView.getParent()).removeView(dividerView);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		boolean error = false;
		TextView sourceTitle = (TextView) findViewById(R.detail_view.sourceTitle);
		
		final DetailView detailView = (DetailView) findViewById(R.detail_view.detailView);
		setupTitleBar(detailView);
		
		try {
			DictionaryManager.getInstance().openDatabase();
		} catch (IOException e) {
			// Any IOException is treated as a database that is not yet downloaded: it is closed
			// again and error skips all intent handling below. The dialog cannot be cancelled, so
			// OK, which finishes the activity, is the only way out.
			DictionaryManager.getInstance().closeDatabase();
			error = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("The dictionary database has not been downloaded yet! Please start dictionary to download!")
					.setCancelable(false)
					.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {										
							dialog.dismiss();
							ShareTranslateActivity.this.finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		if (!error) {
			// Each branch sets the source title first and replaces it with a fixed message when no
			// usable text arrives; only this share branch trims text and rejects blank text, the
			// others leave trimming to loadWord.
			if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)) {
				String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				sourceTitle.setText(R.string.title_source_share);
				if (text != null) {
					text = text.trim();
					if (text.length() > 0) {
						loadWord(text);
					} else {
						sourceTitle.setText("Nothing to translate!");
					}
				} else {
					sourceTitle.setText("Nothing to translate!");
				}
			} else if (Intent.ACTION_VIEW.equals(action)) {
				sourceTitle.setText(R.string.title_source_quicksearch);
				String text = intent.getDataString();
				if (text != null) {
					// The data string is expected as "rank,column". Any failure (no comma, or
					// numbers that do not parse) falls through to a normal word lookup of the
					// whole string.
					String[] parts = text.split(",");
					try {
						int rank = Integer.parseInt(parts[0]);
						int column = Integer.parseInt(parts[1]);
						
						Entry entry = WordSearcher.getInstance().getWordByIndex(rank, column);
						
						showTranslation("Quick search", entry);
					} catch (Exception e) {
						loadWord(text);
					}
				} else {
					sourceTitle.setText("Nothing to translate!");
				}
			} else if ("colordict.intent.action.SEARCH".equals(action)) {
				String text = intent.getStringExtra("EXTRA_QUERY");
				sourceTitle.setText(R.string.title_source_share);
				if (text != null) {
					loadWord(text);
				} else {
					sourceTitle.setText("Nothing to translate!");
				}
			} else {
				String text = ClipboardHolder.getClipboard().load(this);
				sourceTitle.setText(R.string.title_source_clipboard);
				if (text != null) {
					loadWord(text);
				} else {
					sourceTitle.setText("Nothing to translate!");
				}
			}
			
			// In the free version an overlay covers the result and the buy dialog is shown; its
			// button finishes the popup.
			if (AppSettings.getInstance().isFreeVersion()) {
				findViewById(R.share_translate.freeOverlay).setVisibility(View.VISIBLE);
				AppHelper.showBuyDialog(ShareTranslateActivity.this, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ShareTranslateActivity.this.finish();
					}
				});
			}
		}
	}
	
	@Override
	public void setTheme(int resid) {
		if (!themeApplied) {
			themeApplied = true;
			super.setTheme(resid);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stopping cancels WordSearcher searches for indices 0 and 1, the same two indices that
		// loadWord queries.
		WordSearcher.getInstance().cancelSearch(0);
		WordSearcher.getInstance().cancelSearch(1);
		
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Looks up only the first line of the text, trimmed and lower-cased, against indices 0 and 1
	 * using progressively shorter prefixes, then shows the best-scoring entry or the not-found
	 * message.
	 */
	private void loadWord(String text) {
		String reqWord;
		if (text.contains("\n")) {
			reqWord = text.substring(0, text.indexOf("\n"));
		} else {
			reqWord = text;
		}
		
		if (reqWord != null) {
			reqWord = reqWord.trim();
			if (reqWord.length() > 0) {
				reqWord = reqWord.toLowerCase();
			}
		}
		
		DictionaryDatabase database = DictionaryManager.getInstance().getDatabase();
		Entry entry = null;
		
		try {
			// The trailing space means the first pass strips only that space, so the prefixes run
			// from the full word down by one character per try.
			String prefix = reqWord + " ";
			
			// Tries is length minus 3, clamped to 1..4: a 7-letter word gets 4 prefixes (7 down to
			// 4 letters), a 5-letter word gets 2, and a word of 4 or fewer letters, even an empty
			// one, gets 1.
			int tries = Math.max(Math.min(4, reqWord.length() - 3), 1);
			int bestScore0 = Integer.MAX_VALUE;
			int bestScore1 = Integer.MAX_VALUE;
			Entry bestEntry0 = null;
			Entry bestEntry1 = null;
			
			for (int i = 0; i < tries; i++) {
				prefix = prefix.substring(0, prefix.length() - 1);
				int trimmed = reqWord.length() - prefix.length();
				
				int rank0 = database.search(prefix, ColumnType.WORD, false, 0);
				
				if (rank0 != -1) {
					Entry e = WordSearcher.getInstance().getWordByIndex(rank0, 0);
					
					// Score is the characters cut from the query plus twice the mismatch with the
					// found stem. For "running", if each search finds stem "run": "running" scores
					// 0+2*4=8, "runnin" 1+2*3=7, "runni" 2+2*2=6 and "runn" 3+2*1=5. Because the
					// test is >=, a later, shorter prefix wins a tie.
					int score0 = trimmed + unmatchedLength(prefix, e.getStem().toLowerCase()) * 2;
					if (bestScore0 >= score0) {
						bestScore0 = score0;
						bestEntry0 = e;
					}
				}
				
				int rank1 = database.search(prefix, ColumnType.WORD, false, 1);
				
				if (rank1 != -1) {
					Entry e = WordSearcher.getInstance().getWordByIndex(rank1, 1);
					
					int score1 = trimmed + unmatchedLength(prefix, e.getStem().toLowerCase()) * 2;
					if (bestScore1 >= score1) {
						bestScore1 = score1;
						bestEntry1 = e;
					}
				}
			}
			
			// The lower of the two best scores wins, with index 0 winning a tie, and it is
			// accepted only below 6; in the example "runn" at 5 passes, while a score of 6 would
			// show as not found.
			if (bestScore0 > bestScore1) {
				entry = bestScore1 < 6? bestEntry1 : null;
			} else {
				entry = bestScore0 < 6? bestEntry0 : null;
			}
			
			showTranslation(reqWord, entry);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error while looking up word", e);
			ShareTranslateActivity.this.finish();			
		}
	}

	private void setupTitleBar(DetailView detailView) {
		// Swap the visibility of the title bar children; the favorites button always ends up visible
		ImageButton favoritesButton = (ImageButton) findViewById(R.detail_view.favoritesButton);
		
		ViewGroup root = (ViewGroup) findViewById(R.detail_view.titleBar);
		if (root != null) {
			int count = root.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = root.getChildAt(i);
				if (v.getVisibility() == View.VISIBLE && v != favoritesButton) {
					v.setVisibility(View.GONE);
				} else {
					v.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// After the swap, the favorites button is pinned to the parent's right edge with no right
		// margin.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favoritesButton.getLayoutParams();
		params.addRule(RelativeLayout.LEFT_OF, -1);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = 0;
		favoritesButton.setLayoutParams(params);
	}

	/**
	 * With an entry, fills the detail view, removes any earlier copy of it from recents before
	 * adding it, and binds the favorites toggle; without one, shows the not-found text built from
	 * the requested word.
	 */
	private void showTranslation(String word, final Entry entry) {
		final DetailView detailView = (DetailView) findViewById(R.detail_view.detailView);
		
		TextView notFound = null;

		if (entry != null) {
			detailView.setTranslation(entry);
			
			final ImageButton favoritesButton = (ImageButton) findViewById(R.detail_view.favoritesButton);
			
			final WordListManager wordListManager = WordListManager.getInstance();
			wordListManager.remove(WordListManager.WordListType.Recents, entry);
			wordListManager.add(WordListManager.WordListType.Recents, entry);
			
			// The selected state mirrors favorites membership; a click toggles it first, then adds
			// or removes the entry to match the new state.
			favoritesButton.setSelected(WordListManager.getInstance().contains(WordListManager.WordListType.Favorites, entry));
			
			favoritesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					favoritesButton.setSelected(!favoritesButton.isSelected());
					if (favoritesButton.isSelected()) {
						wordListManager.add(WordListManager.WordListType.Favorites, entry);
					} else {
						wordListManager.remove(WordListManager.WordListType.Favorites, entry);
					}
				}
			});
			
			// Phrase-search mode stays on until the handler delivers results; the query is the
			// stem without its trailing groups, plus the entry's type.
			detailView.setPhraseSearch(true);
			WordSearcher.getInstance().queuePhraseSearch(WordFormatter.stripTrailingGroups(entry.getStem()), entry.getType(), new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Results are applied only if the detail view still shows this entry, so a
					// late reply for an earlier word is dropped.
					if (
							detailView != null && entry != null &&
							detailView.getTranslation() != null && 
							entry.equals(detailView.getTranslation())) {
						List<Entry> entries = (List<Entry>)msg.obj;
						if (entries == null || entries.size() == 0 || 
								entries.get(0).getRank() != detailView.getTranslation().getRank()) {
							// Nothing to strip
						} else {
							// Strip first entry as it is the exact word we are
							// looking for
							entries = entries.subList(1, entries.size());
						}
						
						detailView.setPhraseSearch(false);
						detailView.setPhrases(entries);					
					}
				}
			});
		} else {
			notFound = (TextView) findViewById(R.detail_view.notFound);
			notFound.setText(getString(R.string.text_not_found, word));
			notFound.setVisibility(View.VISIBLE);			
		}
	}
	
	// Returns how many characters of the longer string lie beyond the common prefix
	private int unmatchedLength(String word, String stem) {
		// For "runn" against "run" the loop stops at i = 3, giving 4 - 3 = 1; identical strings
		// give 0.
		int len = Math.min(word.length(), stem.length());
		int i;
		for (i = 0; i < len; i++) {
			if (word.charAt(i) != stem.charAt(i)) {
				break;
			}
		}
		
		return Math.max(word.length(), stem.length()) - i;
	}
}
