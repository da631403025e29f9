/*
 * Presents the recent-words list as swipeable pages in a ViewPager, one page per recent entry,
 * with the shown page's title bar placed in the action bar. onCreate loads recents, picks the
 * starting entry from saved state or the launching intent, records it in recents with
 * updateRecents, and then installs the adapter, which calls back through createPageView,
 * onPageShown, onPageHidden and getPageCount to build and refresh pages. When a page is selected,
 * setScreenByView syncs its buttons and queues a phrase search whose reply arrives on handler. The
 * callbacks share recents, currentIndex, speechMode, tapMode and pendingTranslation, and
 * currentIndex is kept as an index into recents. A tapped word is either spoken or looked up,
 * added to recents and paged to.
 */
package com.mibetia.dict.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.mibetia.dict.AdHandlerActivity;
import com.mibetia.dict.AppSettings;
import com.mibetia.dict.BillingManager;
import com.mibetia.dict.Speaker;
import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.detail.DetailPagerAdapter.PageTag;
import com.mibetia.dict.detail.DetailView.TapMode;
import com.mibetia.dict.detail.DetailView.WordTapListener;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.search2.WordSearcher.SearchType;
import com.mibetia.dict.text.AppHelper;
import com.mibetia.dict.text.WordFormatter;
import com.mibetia.dict.wordlists.WordListManager;
import com.mibetia.dict.wordlists.WordListManager.WordListType;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class DetailActivity extends AdHandlerActivity
		implements PageSource, Observer {
	private static final String TAG = DetailActivity.class.getName();

	private ViewPager pager;  
	/**
	 * Attached to the pager only from a runnable posted in onCreate, so adapter lookups made
	 * before that can fail; detailViewAt and pageViewAt turn such failures into null.
	 */
	private DetailPagerAdapter adapter;
	
	/**
	 * Last mode hint shown, kept so that a newer hint or onPause can cancel it.
	 */
	private Toast toast;
	/**
	 * True when a tap speaks the word instead of looking it up; read from settings in onCreate and
	 * refreshPageState, and flipped by the tap and speaker buttons.
	 */
	private boolean speechMode;
	/**
	 * True if a voice exists for either language of the entry, checked as type and 1 - type; this
	 * enables the speaker button.
	 */
	private boolean speechAvailable;
	/**
	 * Mode applied to each attached DetailView; setupPage copies it onto pages built later.
	 */
	private TapMode tapMode;
	
	/**
	 * Entry whose phrase search is outstanding, or null once its reply has been applied; read and
	 * written only while synchronized on handler.
	 */
	private Entry pendingTranslation;
	
	/**
	 * Backs the pages: page position i shows recents.get(i).
	 */
	private List<Entry> recents;
	/**
	 * Index into recents of the page shown; saved in the bundle under the RECENTS_IDX key and
	 * restored in onCreate.
	 */
	private int currentIndex;

	/**
	 * Receives the results of the latest phrase search (see setScreenByView); results are applied
	 * only if the page still shows the entry the search was queued for, so a late reply for a page
	 * the user has left is dropped.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DetailView detailView = currentDetailView();
			// Shares a lock with setScreenByView so pendingTranslation cannot be replaced between
			// this check and the update.
			synchronized (handler) {
				if (detailView != null && pendingTranslation != null
						&& detailView.getTranslation() != null 
						&& pendingTranslation.equals(detailView.getTranslation())) {
					// A first result with the same rank as the shown entry is taken to be that
					// entry and dropped; for ranks [12, 40, 41] and an entry of rank 12, [40, 41]
					// remain.
					List<Entry> phrases = (List<Entry>) msg.obj;
					if (phrases != null && phrases.size() != 0
							&& phrases.get(0).getRank() == detailView.getTranslation().getRank())
						phrases = phrases.subList(1, phrases.size());
					detailView.setPhraseSearch(false);
					detailView.setPhrases(phrases);
					progressBarFor(currentPageView()).setVisibility(View.GONE);
					// Clearing it makes the per-search handler of this search forward nothing
					// more, since its identity check now fails.
					pendingTranslation = null;
				}
			}
		}
	};

	/**
	 * Order matters: recents are loaded and the start entry chosen, updateRecents fixes
	 * currentIndex, and only then is the pager built; adapter attachment and first-page setup are
	 * posted so they run after layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		
		AppSettings config = AppSettings.getInstance();

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		WordListManager wlm = WordListManager.getInstance();
		try {
			// If loading fails, recents starts empty and the pager has no pages.
			recents = wlm.load(WordListType.Recents);
		} catch (IOException e) {
			recents = new ArrayList<Entry>();
		}
		
		boolean skipUpdate = false;
		Entry input = null;
		// A saved index means recreation: it is clamped into range, so 7 with 5 recents becomes 4,
		// and skipUpdate keeps the order of recents. With an empty list nothing is clamped and
		// input stays null.
		if (savedInstanceState != null && (currentIndex = savedInstanceState.getInt("com.mibetia.dict.RECENTS_IDX", -1)) != -1) {
			if (currentIndex >= recents.size() && recents.size() > 0)
				currentIndex = recents.size() - 1;
			if (currentIndex < recents.size()) {
				input = recents.get(currentIndex);
				skipUpdate = true;
			}
		} else {
			// Otherwise the entry comes from the intent's word index and language, with -1 passed
			// when an extra is absent; the NO_RECENTS_UPDATE extra keeps the order of recents.
			int wordIndex = getIntent().getIntExtra("com.mibetia.dict.WORD_IDX", -1);
			int wordLang = getIntent().getIntExtra("com.mibetia.dict.WORD_LANG", -1);
			skipUpdate = getIntent().getBooleanExtra("com.mibetia.dict.NO_RECENTS_UPDATE", false);
			input = WordSearcher.getInstance().getWordByIndex(wordIndex, wordLang);
		}
		
		if (input != null) {
			// 1 - type selects the other of the two languages, so speech counts as available if
			// either side has a voice.
			speechAvailable = Speaker.getInstance().isAvailable(input.getType()) 
					|| Speaker.getInstance().isAvailable(1 - input.getType());
			speechMode = config.isSpeechModeOnDetail();
		}

		// With a null input this changes nothing, and currentIndex stays as restored.
		updateRecents(wlm, input, skipUpdate);
		
		pager = (ViewPager) findViewById(R.detail.viewPager);
		adapter = new DetailPagerAdapter(this);
		
		pager.post(new Runnable() {
			public void run()	{
				pager.setAdapter(adapter);
			}
		});
		
		// Replace the pager's scroller via reflection
		try {
			// Sets a private field of the support ViewPager; if the field is missing or
			// inaccessible, the error is only logged and the default scroller stays.
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			scrollerField.set(pager, new FixedDurationScroller(getBaseContext()));
		} catch (NoSuchFieldException e) {
		    Log.e(TAG, e.getMessage(), e);
		} catch (IllegalArgumentException e) {
		    Log.e(TAG, e.getMessage(), e);
		} catch (IllegalAccessException e) {
		    Log.e(TAG, e.getMessage(), e);
		}
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				// Setup waits 300 ms, the same duration as the scale animation, and currentIndex
				// is read from the pager at that moment rather than taken from position.
				pager.postDelayed(new Runnable() {
					@Override
					public void run() {
						View v = adapter.pageViewAt(position);
						currentIndex = pager.getCurrentItem();
						setScreenByView(v);
					}
				}, 300); 
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any scroll movement cancels the presses the adapter holds pending.
				adapter.cancelPendingPresses();
			}

			// Records that a drag began, so an idle state reached straight after a drag, with no
			// settling phase, still plays the grow-back animation.
			private boolean wasDragging;
			@Override
			public void onPageScrollStateChanged(int state) {
				Animation an = null;
				if (state == ViewPager.SCROLL_STATE_SETTLING
						|| (wasDragging && state == ViewPager.SCROLL_STATE_IDLE)) {
					// Grows from 90% width and 95% height back to full size about the centre; the
					// dragging branch runs the reverse, so the pager shrinks while held.
					an = new ScaleAnimation(0.90f, 1f, 0.95f, 1f, 
							Animation.RELATIVE_TO_SELF, 0.5f, 
							Animation.RELATIVE_TO_SELF, 0.5f);
					wasDragging = false;
				} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					an = new ScaleAnimation(1f, 0.90f, 1f, 0.95f, 
							Animation.RELATIVE_TO_SELF, 0.5f, 
							Animation.RELATIVE_TO_SELF, 0.5f);
					wasDragging = true;
				}
					

				if (an != null) {
					// Fill-after keeps the end scale once the 300 ms animation ends, so the pager
					// stays shrunk for the whole drag.
					an.setFillAfter(true);
					an.setInterpolator(new AccelerateDecelerateInterpolator());
					an.setDuration(300);
					pager.startAnimation(an);	
				}
			}
		});
		
		pager.post(new Runnable() {
			public void run() {
				// Selecting item 0 again is not reported as a page change, so page 0, or a sole
				// page, is set up directly after the same 300 ms delay; other indexes go through
				// the page-change listener.
				if (recents.size() == 1 || currentIndex == 0) {
					pager.postDelayed(new Runnable() {
							@Override
							public void run() {
								View v = adapter.pageViewAt(0);
								setScreenByView(v);
							}}, 300);
				} else {
					pager.setCurrentItem(currentIndex);
				}
			}
		});

		// initial is true, so the hint appears here only when tap-mode help is enabled.
		applyTapMode((speechMode ? TapMode.Speech : TapMode.WordTap), true);
		
		hasInterstitialAds = true;
	}
	
	private DetailView currentDetailView() {
		return detailViewAt(pager.getCurrentItem());
	}
	
	/**
	 * Any exception from the adapter lookup yields null, so callers have to check the result.
	 */
	private DetailView detailViewAt(int position) {
		try {
			return DetailPagerAdapter.detailViewOf(adapter.pageViewAt(position));
		} catch (Exception e) {
			return null;
		}
	}

	private View currentPageView() {
		return pageViewAt(pager.getCurrentItem());
	}
	
	private View pageViewAt(int position) {
		try {
			return adapter.pageViewAt(position);
		} catch (Exception e) {
			return null;
		}
	}
	
	private void applyTapMode(TapMode mode, boolean initial) {
		tapMode = mode;

		// Reaches only pages attached to the pager now; pages built later take tapMode in
		// setupPage.
		for (int i = 0; i < pager.getChildCount(); ++i)
			((DetailView) pager.getChildAt(i).findViewById(R.detail_view.detailView)).setTapMode(mode);
		
		AppSettings settings = AppSettings.getInstance();
		// A user-triggered change (initial false) always shows the hint, while the initial call
		// shows it only when tap-mode help is enabled in settings.
		if (!initial || settings.isTapModeHelp()) {
			showModeToast(mode);
		}
	}
	
	private void applyTapMode(TapMode mode) {
		applyTapMode(mode, false);
	}

	private void showModeToast(TapMode mode) {
		// Cancelling the previous hint keeps hints from queueing up one after another.
		if (toast != null)
			toast.cancel();
		if (mode == TapMode.WordTap) {
			toast = Toast.makeText(this, "You are in word-tap mode! Tap on any word you would like to see detailed!", Toast.LENGTH_LONG);
		} else if (mode == TapMode.Speech) {
			toast = Toast.makeText(this, "You are in speech mode! Tap on any word you would like to hear pronounced!", Toast.LENGTH_LONG);
		}
		if (toast != null)
			toast.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the index is saved; recents are reloaded from storage in onCreate.
		outState.putInt("com.mibetia.dict.RECENTS_IDX", currentIndex);
	}
	
	/**
	 * Makes pageView the visible screen: its detached title bar becomes the action bar's custom
	 * view, then its buttons are synced with currentIndex, the zoom level and the speech state. A
	 * null view is ignored.
	 */
	public void setScreenByView(View pageView) {
		if (pageView != null) { 
			View titleBar = ((PageTag) pageView.getTag()).titleBar;
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(titleBar);
	
			DetailView detailView = DetailPagerAdapter.detailViewOf(pageView);
			
			// Reset scroll position
			((ScrollView) pageView.findViewById(R.detail_view.scrollView)).scrollTo(0, 0);

			favoritesButton(pageView).setSelected(detailView.isInFavorites());

			synchronized (handler) {
				// A search is queued only for a page that has no phrases yet; assigning
				// pendingTranslation here supersedes any earlier search, whose reply is then
				// dropped.
				if (detailView.getPhrases() == null) {
					final Entry searched = pendingTranslation = detailView.getTranslation();
					progressBarFor(pageView).setVisibility(View.VISIBLE);
					// Each search replies through its own handler, which passes the reply on only
					// while no newer search has replaced this one.
					WordSearcher.getInstance().queuePhraseSearch(
							WordFormatter.stripTrailingGroups(pendingTranslation.getStem()), 
							pendingTranslation.getType(), new Handler() {
								@Override
								public void handleMessage(Message msg) {
									if (searched == pendingTranslation)
										handler.handleMessage(msg);
								}
							});
				}
			}
			
			// Keeps navigation within recents: prev is disabled at index 0 and next at the last
			// index, so with 3 recents next is disabled at index 2.
			prevButton(pageView).setEnabled(currentIndex > 0);
			nextButton(pageView).setEnabled(currentIndex < recents.size() - 1);
			
			updateZoomButtons(pageView);
			
			tapButton(pageView).setSelected(!speechMode);
			speakerButton(pageView).setSelected(speechMode);
			speakerButton(pageView).setEnabled(speechAvailable);
		}
	}

	/**
	 * Sets currentIndex to the page of input. Unless skipUpdate, an existing copy is removed and
	 * the entry is added again; with skipUpdate, an entry already present stays put and keeps its
	 * index. After the reload, currentIndex becomes the last index whenever the entry was added;
	 * for example, a present entry at 2 of 5 with skipUpdate stays at 2, and otherwise becomes 4.
	 */
	private void updateRecents(final WordListManager wlm, Entry input, boolean skipUpdate) {
		EasyTracker tracker;
		
		if (input != null) {
			tracker = EasyTracker.getInstance(this);
			// The analytics event carries the headword as label and the entry type as value.
			tracker.send(MapBuilder.createEvent("detail", "open", input.getHeadword(), Long.valueOf(input.getType())).build());
		}
		
		if (recents != null && input != null) {
			boolean addToRecents = true;
			currentIndex = recents.indexOf(input);
			if (currentIndex >= 0 && !skipUpdate) {
				wlm.remove(WordListType.Recents, input);
			}
			if (currentIndex >= 0 && skipUpdate)
				addToRecents = false;
			if (addToRecents)
				wlm.add(WordListType.Recents, input);
	
			try {
				recents = wlm.load(WordListType.Recents);
				if (!skipUpdate || addToRecents)
					currentIndex = recents.size() - 1;
			} catch (IOException e) {
				Log.e(TAG, "Error while reading recents", e);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics activity tracking starts here and stops in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	    StaticContextApplication.addContext(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Observes the speaker only while resumed; onPause removes the observer and stops any
		// speech.
		Speaker.getInstance().addObserver(this);
		Speaker.getInstance().checkVoiceData(this);
	}

	@Override
	protected void onPause() {
		if (toast != null)
			toast.cancel();
		Speaker.getInstance().deleteObserver(this);
		Speaker.getInstance().stop();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		// Cancels the running search for the shown entry's language and stores the text size level
		// in settings so it carries over to the next visit.
		DetailView detailView = currentDetailView();
		if (detailView != null && detailView.getTranslation() != null)
			WordSearcher.getInstance().cancelSearch(detailView.getTranslation().getType());
	    StaticContextApplication.removeContext(this);
		AppSettings.getInstance().setZoomModeOnDetail(DetailLayout.getTextSizeLevel());
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		BillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
		// Billing sees every result; results for request code 63535 go on to the speaker's voice
		// check unless the activity is finishing.
		if (requestCode == 63535 && !isFinishing())
			Speaker.getInstance().onVoiceCheckResult(this, resultCode, data);
	}

	/**
	 * Called on speaker changes; asks the adapter to report its pages hidden, and onPageHidden
	 * recomputes speech availability and buttons for each page it receives.
	 */
	@Override
	public void update(Observable observable, Object data) {
		adapter.notifyPagesHidden();
	}

	/**
	 * Text size is static DetailLayout state shared by every page; only the current page's zoom
	 * buttons are re-checked against the new limits, and its draw infos are cleared.
	 */
	private void zoomOut() {
		DetailLayout.decreaseTextSize();
		updateZoomButtons(currentPageView());
		currentDetailView().clearDrawInfos();
	}

	private void zoomIn() {
		DetailLayout.increaseTextSize();
		updateZoomButtons(currentPageView());
		currentDetailView().clearDrawInfos();
	}

	private void updateZoomButtons(View pageView) {
		zoomInButton(pageView).setEnabled(DetailLayout.canIncreaseTextSize());
		zoomOutButton(pageView).setEnabled(DetailLayout.canDecreaseTextSize());
	}
	
	/**
	 * Inflates one page and detaches its title bar into the PageTag, where setScreenByView finds
	 * it and every button lookup starts. The favorites listener acts on currentDetailView, not on
	 * this page, because only the shown page's title bar is in the action bar.
	 */
	@Override
	public View createPageView(int position) {
		final DetailActivity activity = this;
		final AppSettings settings = AppSettings.getInstance();
		
		
		LayoutInflater inflater = LayoutInflater.from(this);
		final View pageView = inflater.inflate(R.layout.detail_view, null, false);
		
		PageTag tag = new PageTag();
		pageView.setTag(tag);

		// Extracting title bar
		View titleBar = pageView.findViewById(R.detail_view.titleBar);
		((ViewGroup) titleBar.getParent()).removeView(titleBar);
		titleBar.setBackgroundResource(0);
		tag.titleBar = titleBar;

		// Removing divider view
		View divider = titleBar.findViewById(R.detail_view.dividerView);
		((ViewGroup) divider.getParent()).removeView(divider);

		favoritesButton(pageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DetailView detailView = currentDetailView();
				Entry entry = detailView.getTranslation();
				EasyTracker tracker = EasyTracker.getInstance(activity);
				if (detailView.isInFavorites()) {
					WordListManager.getInstance().remove(WordListType.Favorites, entry);
					detailView.setInFavorites(false);
					v.setSelected(detailView.isInFavorites());
					tracker.send(MapBuilder.createEvent("detail", "favorites_remove", entry.getHeadword(), Long.valueOf(entry.getType())).build());
				} else {
					// The free version caps favorites at 20: with 19 stored the add succeeds,
					// while with 20, or if loading failed, the limit dialog appears instead.
					if (AppSettings.getInstance().isFreeVersion()) {
						List<Entry> favorites = null;
						try {
							favorites = WordListManager.getInstance().load(WordListType.Favorites);
						} catch (Exception e) {
							Log.e(TAG, "Error while getting favorites", e);
						}
						if (favorites != null && favorites.size() < 20) {
							WordListManager.getInstance().add(WordListType.Favorites, entry);
							detailView.setInFavorites(true);
							v.setSelected(detailView.isInFavorites());
							tracker.send(MapBuilder.createEvent("detail", "favorites_add", entry.getHeadword(), Long.valueOf(entry.getType())).build());
						} else {
							AppHelper.showFavoritesLimitDialog(activity);
							tracker.send(MapBuilder.createEvent("detail", "favorites_limit", entry.getHeadword(), Long.valueOf(entry.getType())).build());
						}
					} else {
						WordListManager.getInstance().add(WordListType.Favorites, entry);
						detailView.setInFavorites(true);
						v.setSelected(detailView.isInFavorites());
						tracker.send(MapBuilder.createEvent("detail", "favorites_add", entry.getHeadword(), Long.valueOf(entry.getType())).build());
					}
				}
			}	
		});
		
		zoomInButton(pageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomIn();
			}
		});
	
		zoomOutButton(pageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomOut();
			}
		});
		
		updateZoomButtons(pageView);

		prevButton(pageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentIndex > 0) {
					// The button stays disabled until setScreenByView sets its state again for the
					// newly selected page.
					v.setEnabled(false);
					currentIndex--;
					pager.setCurrentItem(currentIndex);
				}
			}
		});

		nextButton(pageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentIndex < recents.size() - 1) {
					v.setEnabled(false);
					currentIndex++;					
					pager.setCurrentItem(currentIndex);
				}
			}
		});

	
		final ImageButton tapButton = tapButton(pageView);
		final ImageButton speakerButton = speakerButton(pageView);
		
	    tapButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Acts only on a real change of mode; the setting is persisted so
					// refreshPageState reads the same mode back for other pages.
					if (!tapButton.isSelected()) {
						tapButton.setSelected(true);
						speakerButton.setSelected(false);
						settings.setSpeechModeOnDetail(false);
						applyTapMode(TapMode.WordTap);
						speechMode = false;
					}
				}
			}); 
	    
	    speakerButton.setOnClickListener(
	    	new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			if (!speakerButton.isSelected()) {
	    				speakerButton.setSelected(true);
	    				tapButton.setSelected(false);
	    				settings.setSpeechModeOnDetail(true);
	    				applyTapMode(TapMode.Speech);
	    				speechMode = true;
	    			}
	    		}
	    	});		

		// Position doubles as the index into recents.
		setupPage(recents.get(position), pageView);

		return pageView;
	}
	
	@Override
	public void onPageShown(View view, int position) {
		// A reused page view is rebound to the entry now at its position.
		setupPage(recents.get(position), view);
	}

	/**
	 * Binds entry to the page's DetailView, falling back to the current one when pageView is null:
	 * it installs the tap listener, favorites flag and speech buttons, then sets tap mode and the
	 * phrase-search flag before the translation itself.
	 */
	private void setupPage(Entry entry, View pageView) {
		final WordListManager wlm = WordListManager.getInstance();
	
		DetailView detailView = pageView != null ?
				(DetailView) pageView.findViewById(R.detail_view.detailView) :
				currentDetailView();
	    
		if (detailView != null) {
			final DetailView dv = detailView;
			detailView.setWordTapListener(new WordTapListener() {
				@Override
				public void onWordTap(String headword, int language) {
					if (dv.getTapMode() == TapMode.Speech) {
						if (Speaker.getInstance().isAvailable(language))
							Speaker.getInstance().speak(DetailActivity.this, WordFormatter.cleanTranslation(headword), language);
						else {
							String languageName = getString((language == 0 ? R.string.lang0 : R.string.lang1));
							// The resource string is used as a language code, so the dialog names
							// the language in the device's display language.
							languageName = (new Locale(languageName)).getDisplayLanguage();
							AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
							builder.setTitle("Not Available!")
								   .setMessage("Voice for " + languageName + " language is not availble on your device, so it is not possible to say this text!")
								   .setNegativeButton("Aww, I see!", null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					} else {
						// Looking up a tapped word is limited to the paid version; the free
						// version shows the purchase dialog.
						if (AppSettings.getInstance().isFreeVersion())
							AppHelper.showInAppPurchaseDialog(DetailActivity.this);
						else {
							// Only the first result is used.
							List<Entry> results = WordSearcher.getInstance().search(headword, language, 1, SearchType.WordTap);
							if (results != null && results.size() > 0) {
								Entry curr = currentDetailView().getTranslation();
								Entry tapped = results.get(0);
								EasyTracker tracker = EasyTracker.getInstance(DetailActivity.this);
								tracker.send(MapBuilder.createEvent("detail", "wordtap", curr.getHeadword() + ";" + tapped.getHeadword(), Long.valueOf(curr.getType())).build());
								WordListManager wlm = WordListManager.getInstance();
								
								// Comparing the index before and after updateRecents tells whether
								// the pages moved. On the last of 5 pages, tapping a word already
								// in recents leaves index 4, so the pages are only refreshed; from
								// index 2 the index becomes 4, or 5 for a new word, and the pager
								// moves.
								int lastIdx = currentIndex;
								updateRecents(wlm, tapped, false);
								if (currentIndex == lastIdx) {
									adapter.notifyPagesShown();
									setScreenByView(currentPageView());
								} else {
									adapter.notifyDataSetChanged();
									// Posting lets the pager process the data change before it
									// jumps to the new index.
									pager.post(new Runnable() {
										public void run()
										{
											pager.setCurrentItem(currentIndex);
											adapter.notifyPagesShown();
										}
									});
								}
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
								builder.setTitle("Not Found!")
									   .setMessage("The word '" + headword + "' could not be found!")
									   .setPositiveButton("That's bad", new DialogInterface.OnClickListener() {
										   @Override
										   public void onClick(DialogInterface dialog, int which) {
											   dialog.dismiss();
										   }
									   });
                                AlertDialog dialog = builder.create();
                                dialog.show();
							}
						}
					}
				}
			});
	
			try {
				// The flag comes from loading the whole favorites list; a read failure shows the
				// entry as not favorite.
				detailView.setInFavorites(wlm.load(WordListType.Favorites).contains(entry));
			} catch (IOException e) {
				detailView.setInFavorites(false);
			}
			
			refreshPageState(pageView, entry);

			detailView.setTapMode(tapMode);
			// The phrase-search flag is set before the translation; handler clears it once phrases
			// arrive.
			detailView.setPhraseSearch(true);
			detailView.setTranslation(entry);
		}
	}
	
	@Override
	public void onPageHidden(View pageView, int index) {
		// Refreshes the speech buttons of a page that is leaving view.
		refreshPageState(pageView, recents.get(index));
	}
	
	/**
	 * Recomputes speechAvailable and speechMode for entry and applies them to pageView's buttons;
	 * these shared fields end up holding the values of the last page refreshed.
	 */
	public synchronized void refreshPageState(View pageView, Entry entry) {
		speechAvailable = Speaker.getInstance().isAvailable(entry.getType()) 
				|| Speaker.getInstance().isAvailable(1 - entry.getType());
		speechMode = AppSettings.getInstance().isSpeechModeOnDetail();
		tapButton(pageView).setSelected(!speechMode);
		speakerButton(pageView).setSelected(speechMode);
		speakerButton(pageView).setEnabled(speechAvailable);
	}
	
	@Override
	public int getPageCount() {
		return recents.size();
	}
	
	private ImageButton prevButton(View pageView) {
		return findImageButton(pageView, R.detail_view.prevButton);
	}

	private ImageButton nextButton(View pageView) {
		return findImageButton(pageView, R.detail_view.nextButton);
	}

	private ImageButton favoritesButton(View pageView) {
		return findImageButton(pageView, R.detail_view.favoritesButton);
	}

	private ImageButton zoomInButton(View pageView) {
		return findImageButton(pageView, R.detail_view.zoomInButton);
	}

	private ImageButton zoomOutButton(View pageView) {
		return findImageButton(pageView, R.detail_view.zoomOutButton);
	}

	private ImageButton tapButton(View pageView) {
		return findImageButton(pageView, R.detail_view.tapButton);
	}

	private ImageButton speakerButton(View pageView) {
		return findImageButton(pageView, R.detail_view.speakerButton);
	}
	
	private ImageButton findImageButton(View pageView, int resourceId) {
		return (ImageButton)findChildView(pageView, resourceId);
	}
	
	private ProgressBar progressBarFor(View pageView) {
		return (ProgressBar) findChildView(pageView, R.detail_view.phraseProgress);
	}
	
	/**
	 * Every control lives in the detached title bar, so the lookup starts there rather than in
	 * pageView; pageView must carry a PageTag.
	 */
	private View findChildView(View pageView, int resourceId) {
		return ((PageTag) pageView.getTag()).titleBar.findViewById(resourceId);
	}
}
