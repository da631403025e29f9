/*
 * Runs the dictionary's main screen: a search field and language bar in the action bar, a
 * navigation drawer driven by DrawerController, and a list or grid of entries for the selected
 * SearchProvider. onCreate builds the layout and drawer. The search field, voice button and
 * language bar only exist after onCreateOptionsMenu, so a source chosen earlier is kept in
 * currentPage with pendingPageUpdate and replayed then. onSourceSelected swaps the action-bar
 * header, the language bar and either a custom content view or the shared WordListAdapter. Item
 * clicks go to openItem or openWikiPage. Lifecycle methods save scroll positions, start an import,
 * route activity results and release shared singletons when finishing.
 */
package com.mibetia.dict;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.detail.DetailActivity;
import com.mibetia.dict.detail.FloatingDetailActivity;
import com.mibetia.dict.drawer.BaseTabAdapter;
import com.mibetia.dict.drawer.DrawerController;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;
import com.mibetia.dict.info.Info;
import com.mibetia.dict.license.LicenseManager;
import com.mibetia.dict.search.ResultSource;
import com.mibetia.dict.search.SearchProvider;
import com.mibetia.dict.search.SourceRegistry;
import com.mibetia.dict.search2.WordSearcher;
import com.mibetia.dict.settings.SettingsActivity;
import com.mibetia.dict.text.AppHelper;
import com.mibetia.dict.text.ComponentSwitcher;
import com.mibetia.dict.text.ScreenUtils;
import com.mibetia.dict.wiki.WikiPageActivity;
import com.mibetia.dict.wordlists.ImportTask;
import com.mibetia.dict.wordlists.WordListManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jess.ui.TwoWayGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class ReferenceActivity extends AdHandlerActivity implements BaseTabAdapter.SourceListener, Observer {
	/**
	 * Read once when the class loads; openItem compares the stored interstitial counter against
	 * it.
	 */
	private static final int interstitialFrequency = StaticContextApplication.getIntegerResource(R.integer.interstitialDisplayFrequency);
	private static final String logTag = ReferenceActivity.class.getName();
	private ImageButton langChangeIcon;
	private TextView fromLangText;
	private TextView toLangText;
	private View langChangeBar;
	private View actionView;
	private EditText searchEditText;

	/**
	 * Switches to the registry's other source of the same type as the current page. If that source
	 * is not visible, it is enabled in preferences and the visible list and drawer are rebuilt
	 * first. The index is then looked up again, because it was -1 before the rebuild.
	 */
	private View.OnClickListener langChangeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentPage != null) {
				SourceRegistry registry = SourceRegistry.getInstance();
				SearchProvider otherSource = registry.findSameTypeOther(currentPage);
				int idx = registry.indexOfVisible(otherSource);

				if (idx == -1) {
					otherSource.setEnabledInPrefs(true);
					registry.updateVisibleSources();
					tabController.refresh();
					idx = registry.indexOfVisible(otherSource);
				}
				tabController.selectItem(idx);
			}
		}

	};
	/**
	 * Set when a source is selected before the action view exists; onCreateOptionsMenu checks it
	 * to replay the selection.
	 */
	private boolean pendingPageUpdate;
	/**
	 * Points at referenceGrid when the grid layout was inflated, otherwise at referenceList.
	 * Exactly one of the two concrete views is non-null.
	 */
	private AdapterView<ListAdapter> referenceView;
	private ListView referenceList;
	private WordListAdapter wordListAdapter;
	private FrameLayout referenceContainer;
	private TwoWayGridView referenceGrid;

	private ListView naviList;
	private ListView tabList;
	/**
	 * The source shown now. onStop and onSourceSelected store the view's first visible position
	 * into it.
	 */
	private SearchProvider currentPage;
	private DrawerController tabController;
	private ViewGroup actionBarParent;
	private View contentView;
	private View mainLayout;
	/**
	 * Keeps onResume from starting a second import while one is still running.
	 */
	private boolean importRunning;
	private ProgressDialog progressDialog;
	/**
	 * True when the activity is recreated from saved state; onStart then skips the startup dialog.
	 */
	private boolean restoredFromState;

	/**
	 * Kept across configuration changes through onRetainCustomNonConfigurationInstance, so
	 * onResume can tell whether the intent was already passed to the drawer.
	 */
	private Intent lastIntent;
	/**
	 * Set by releaseResources so onDestroy does not release a second time after onPause already
	 * did.
	 */
	private boolean destroyed;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a.a.a.a.c.a(this, new com.a.a.a_2());
		// Recorded here because savedInstanceState is not available in onStart.
		restoredFromState = savedInstanceState != null;
		destroyed = false;

		StaticContextApplication.addContext(this);

		AppSettings settings = AppSettings.getInstance();
		// Returns the Intent handed over by onRetainCustomNonConfigurationInstance before a
		// configuration change, or null on a fresh start.
		lastIntent = (Intent) getLastCustomNonConfigurationInstance();

		setContentView(R.layout.newmain);
		mainLayout = findViewById(R.main.mainLayout);
		// Next lines are needed for sliding menu

		drawerLayout = (DrawerLayout) this.findViewById(R.id.slidingmenulayout);
		// Besides the standard toggle behaviour, it hides the keyboard while the drawer slides
		// open and shows it again once the drawer is closed.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer_light, R.string.title_search_menu,
				R.string.searchtextHint) {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// Slide events also fire while the drawer closes; the keyboard is only hidden
				// while the drawer is not yet fully open.
				if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					ScreenUtils.hideKeyboardIfNeeded(ReferenceActivity.this, mainLayout, searchEditText);
				}
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				ScreenUtils.showKeyboard(ReferenceActivity.this, searchEditText);

			}
		};

		// Replaces the default up arrow with the drawer icon; onCreateOptionsMenu later turns the
		// home button on.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer_light);

		AppSettings.ListLayout listLayout = settings.getListLayout();
		FrameLayout mainLayoutHolder = (FrameLayout) this.findViewById(R.id.mainlayoutholder);
		// The grid is used only on large screens: always with USE_GRID, or with USE_LIST_PORTRAIT
		// when the device is in landscape. Every other case gets the list layout.
		if (ScreenUtils.isLargeScreen() && (listLayout == AppSettings.ListLayout.USE_GRID
				|| (listLayout == AppSettings.ListLayout.USE_LIST_PORTRAIT && ScreenUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE))) {
			mainLayoutHolder.addView(getLayoutInflater().inflate(R.layout.maingrid, null));
		} else {
			mainLayoutHolder.addView(getLayoutInflater().inflate(R.layout.mainlist, null));
		}

		progressDialog = new ProgressDialog(this);

		referenceContainer = (FrameLayout) findViewById(R.main.referenceContainer);
		referenceList = (ListView) findViewById(R.main.referenceList);
		referenceGrid = (TwoWayGridView) findViewById(R.main.referenceGrid);
		// Later code branches on referenceList != null to choose between the list and grid APIs.
		referenceView = referenceGrid != null ? referenceGrid : referenceList;

		naviList = (ListView) findViewById(R.main.naviList);
		View headerView = getLayoutInflater().inflate(R.layout.tablist_header, null);
		// The header is added before DrawerController receives naviList, so it is in place before
		// any adapter is set.
		naviList.addHeaderView(headerView);

		tabList = (ListView) findViewById(R.main.tabList);

		tabController = new DrawerController(naviList, tabList, this, drawerLayout, drawerToggle);

		referenceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Entry item = (Entry) adapterView.getItemAtPosition(position);
				// Rows with type -1, and null rows, do nothing.
				if (item == null || item.getType() == -1) {
					// nothing to open for empty or header rows
				} else {
					if (item.getSource() == Entry.Source.SourceWiki) {
						openWikiPage(item);
					} else if (item != null) {
						// Entries from a searchable page are opened with saveToDb true.
						openItem(item, currentPage.isSearchable());
					}
				}
			}
		});

		referenceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Only the first touch hides the keyboard. Returning false lets the view go on
				// with its normal scrolling and clicking.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ScreenUtils.hideKeyboardIfNeeded(ReferenceActivity.this, mainLayout, searchEditText);
				}
				return false;
			}
		});

		setupFooterButtons();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Brings the drawer indicator in line with the drawer state restored in onCreate.
		drawerToggle.syncState();
	}

	/**
	 * Binds the info, settings and rate buttons to one listener that dispatches on view id.
	 */
	private void setupFooterButtons() {
		View.OnClickListener footerButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = null;
				int requestCode = -1;

				switch (view.getId()) {
				case R.tabFooter.settingsButton:
					intent = new Intent(ReferenceActivity.this, SettingsActivity.class);
					// This code is checked in onActivityResult to react to result codes 38290 and
					// 47525 from settings.
					requestCode = 50434;
					break;
				case R.tabFooter.infoButton:
					intent = new Intent(ReferenceActivity.this, Info.class);
					break;
				case R.tabFooter.rateButton:
					// The rate button opens no activity, so intent stays null and the code below
					// is skipped.
					new com.quatalor.Quatalor(ReferenceActivity.this).tryShowRatingPrompt(true);
				}

				if (intent != null) {
					ScreenUtils.hideKeyboardIfNeeded(ReferenceActivity.this, mainLayout, searchEditText);
					// A requestCode of -1 means no result is wanted.
					if (requestCode == -1) {
						startActivity(intent);
					} else {
						startActivityForResult(intent, requestCode);
					}
				}
			}
		};

		((ImageButton) findViewById(R.tabFooter.infoButton)).setOnClickListener(footerButtonListener);
		((ImageButton) findViewById(R.tabFooter.settingsButton)).setOnClickListener(footerButtonListener);
		((ImageButton) findViewById(R.tabFooter.rateButton)).setOnClickListener(footerButtonListener);

	}

	/**
	 * Looks up the language bar views either inside customViewLayout or in the activity layout.
	 * The custom layout wins when the activity has no icon or the layout has its own icon. In that
	 * case all four fields come from it.
	 */
	private void setupLangChangeBar(View customViewLayout) {
		langChangeIcon = (ImageButton) this.findViewById(R.langChangeBar.langChangeIcon);

		if (langChangeIcon == null || customViewLayout.findViewById(R.langChangeBar.langChangeIcon) != null) {
			langChangeIcon = (ImageButton) customViewLayout.findViewById(R.langChangeBar.langChangeIcon);
			fromLangText = (TextView) customViewLayout.findViewById(R.langChangeBar.fromLangText);
			toLangText = (TextView) customViewLayout.findViewById(R.langChangeBar.toLangText);
			langChangeBar = customViewLayout.findViewById(R.langChangeBar.baseLayout);
		} else {
			fromLangText = (TextView) findViewById(R.langChangeBar.fromLangText);
			toLangText = (TextView) findViewById(R.langChangeBar.toLangText);
			langChangeBar = findViewById(R.main.langChangeBar);
		}

		// The icon can be missing from both places, so the listener is set only when one was
		// found.
		if (langChangeIcon != null) {
			langChangeIcon.setOnClickListener(langChangeClickListener);
		}
	}

	/**
	 * Binds the search field, language bar and voice button in the menu item's action view. Called
	 * from onCreateOptionsMenu, so until then actionView and searchEditText are null.
	 */
	private void initActionBarElements(MenuItem item) {
		Log.d("!!!!START!!!!", "initActionBarElements started");
		actionView = MenuItemCompat.getActionView(item);
		setupLangChangeBar(actionView);

		searchEditText = (EditText) actionView.findViewById(R.bar0.EditText);

		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					// a tap on the clear icon at the right edge empties the field
					if (motionEvent.getX() > searchEditText.getMeasuredWidth() - searchEditText.getPaddingRight() - ScreenUtils.dpToPx(25,
							ReferenceActivity.this)) {
						searchEditText.setText("");
						return true;
					}
					// A tap on an already focused field gets no focus-change callback, so the open
					// drawer is closed here instead.
					if (searchEditText.hasFocus() && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
						drawerLayout.closeDrawers();
						return false;
					}
				}
				return false;
			}
		});
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
						drawerLayout.closeDrawers();
					}
				}
			}
		});

		// Registering as an observer lets update() scroll the list when the registry reports a new
		// position. onPause and onDestroy remove it again.
		SourceRegistry.getInstance().attachTo(searchEditText);
		SourceRegistry.positionChanged.addObserver(this);

		// initiate the voice input button
		ImageButton imgVoiceInput = (ImageButton) actionView.findViewById(R.bar0.ImageButtonVoiceInput);
		Speaker.getInstance().checkVoiceData(this);
		PackageManager packageManager = getPackageManager();
		// get the request ready
		final Intent voiceInput = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Without any activity that can handle speech recognition, the voice button is hidden.
		List<ResolveInfo> list = packageManager.queryIntentActivities(voiceInput, 0);
		if (list.size() == 0) {
			imgVoiceInput.setVisibility(View.GONE);
		} else {
			imgVoiceInput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Defaults to lang0. It switches to lang1 only when a ResultSource's value is
					// an Integer other than 0.
					int baseLangResId = R.string.lang0;

					voiceInput.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					if (currentPage instanceof ResultSource) {
						Object sourceValue = ((ResultSource) currentPage).getValue();
						if (sourceValue instanceof Integer) {
							baseLangResId = ((Integer) sourceValue == 0 ? R.string.lang0 : R.string.lang1);
						}
					}

					Locale locale = new Locale(getString(baseLangResId));
					String languageValue = locale.getLanguage();
					// A language string without a country gets the device's default country, but
					// only if some available locale has that language and country. Example: "en"
					// with default country GB becomes "en-GB" when an en_GB locale exists,
					// otherwise it stays "en".
					if (locale.getCountry() == null || locale.getCountry().length() == 0) {
						Locale[] locales = Locale.getAvailableLocales();
						String defaultCountry = Locale.getDefault().getCountry();
						for (Locale eachLocale : locales) {
							if (languageValue.equalsIgnoreCase(eachLocale.getLanguage()) && defaultCountry.equalsIgnoreCase(eachLocale.getCountry())) {
								languageValue = languageValue + "-" + defaultCountry;
								break;
							}
						}
					} else {
						languageValue = languageValue + "-" + locale.getCountry();
					}
					voiceInput.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageValue);

					// Code 7890 matches the branch in onActivityResult that copies the first
					// recognition result into the search field.
					startActivityForResult(voiceInput, 7890);
				}
			});
		}

		Log.d("!!!!START!!!!", "initActionBarElements finished");
	}

	@Override
	protected void onStart() {
		Log.d("!!!!!START!!!!!", "onstart start time:" + System.currentTimeMillis());

		super.onStart();

		EasyTracker tracker = EasyTracker.getInstance(this);
		tracker.activityStart(this);

		AppSettings settings = AppSettings.getInstance();
		if (settings.isTranslateClipboard()) {
			AppHelper.showNotification();
		}

		// Shows the startup dialog only on a fresh creation, not after recreation from saved
		// state.
		if (!restoredFromState) {
			showStartupDialog();
		}

		// Sends one analytics event with the tabs setting, then records the send so the event is
		// not sent again until the settings report it due.
		if (settings.isSendTabsStatDue()) {
			tracker.send(MapBuilder.createEvent("usage", "tabsenabled", String.valueOf(settings.isTabsEnabled()), 1l).build());
			settings.recordSendTabsStat();
		}
		ScreenUtils.showKeyboard(this, searchEditText);
		Log.d("!!!!!START!!!!!", "onstart end time:" + System.currentTimeMillis());

	}

	@Override
	protected void onStop() {
		if (currentPage != null) {
			// Stores the scroll position so onSourceSelected can restore it when this source is
			// shown again.
			currentPage.setScrollPosition(referenceView.getFirstVisiblePosition());
		}
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		Log.d("!!!!!START!!!!!", "onresume start time:" + System.currentTimeMillis());

		super.onResume();

		if (tabController != null) {
			Intent intent = getIntent();
			// Only an Intent not equal to the retained one is passed to the drawer. The search is
			// restarted on every resume.
			if (!intent.equals(lastIntent)) {
				lastIntent = intent;
				tabController.readIntent(getIntent());
			}

			tabController.restartSearch();
		}

		AppSettings settings = AppSettings.getInstance();

		// Paid builds start the import once. It is skipped when any of the three store flags is
		// set or when the filter import was already checked.
		if (!importRunning && settings.isPayed() && !(settings.isAmazon() || settings.isNook() || settings.isMobiroo())
				&& !settings.isFilterImportChecked()) {
			importRunning = true;
			ImportTask importTask = new ImportTask(this, new ImportTask.ImportCallback() {
				@Override
				public void onComplete() {
					// Clears the flag, refreshes the drawer to show imported data and dismisses
					// the blocking dialog. Any exception from the dismissal is only logged.
					importRunning = false;
					if (tabController != null)
						tabController.refresh();
					try {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
						Log.d(logTag, "Error while dismissing dialog", e);
					}
				}
			});
			progressDialog.setMessage(getString(R.string.import_in_progress));
			// Not cancelable, so the user cannot dismiss the dialog while the import runs; only
			// onComplete dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
			importTask.execute();
		}

		Log.d("!!!!!START!!!!!", "onresume end time:" + System.currentTimeMillis());

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return lastIntent;
	}

	@Override
	protected void onPause() {
		if (tabController != null) {
			tabController.pause();
		}

		// Releases the shared singletons as soon as the activity is finishing rather than waiting
		// for onDestroy. releaseResources sets destroyed so onDestroy skips the second release.
		if (isFinishing()) {
			SourceRegistry.positionChanged.deleteObserver(this);
			releaseResources();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		SourceRegistry.positionChanged.deleteObserver(this);
		if (wordListAdapter != null)
			wordListAdapter.release();
		if (!destroyed) {
			releaseResources();
		}
		BillingManager.getInstance().dispose();
		super.onDestroy();
	}

	/**
	 * Resets shared singletons and unregisters the context. It is synchronized and sets destroyed
	 * first, so onPause and onDestroy run it only once between them.
	 */
	private synchronized void releaseResources() {
		destroyed = true;
		WordListManager.getInstance().release();
		WordSearcher.getInstance().reset();
		Speaker.getInstance().shutdown();
		StaticContextApplication.removeContext(this);
		LicenseManager.destroyInstance();
		SourceRegistry.getInstance().reset();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu, menu);
		// Action-bar views exist only from this point on, so a selection deferred by
		// onSourceSelected is replayed below.
		initActionBarElements(menu.findItem(R.id.quickSearch));
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		if (pendingPageUpdate) {
			// Posted so the replay runs after the menu views are attached. currentPage is cleared
			// first so the pending page is treated as a fresh selection, not as the page being
			// left.
			actionView.post(new Runnable() {
				@Override
				public void run() {
					SearchProvider oldPage = currentPage;
					currentPage = null;
					onSourceSelected(oldPage);
				}
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return drawerToggle.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The billing manager sees every result before the request codes below are checked.
		BillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
		// Result 38290 from settings relaunches the app's launch activity and then kills the
		// current process. Result 47525 opens the drawer instead.
		if (requestCode == 50434 && resultCode == 38290) {
			// restart the application
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			android.os.Process.killProcess(android.os.Process.myPid());
		} else if (requestCode == 50434 && resultCode == 47525) {
			drawerLayout.openDrawer(Gravity.LEFT);
		} else if (requestCode == 63535) {
			if (!isFinishing()) {
				Speaker.getInstance().onVoiceCheckResult(this, resultCode, data);

				if (AppSettings.getInstance().isFreeStoreVersion()) {
					BillingManager.getInstance().addObserver(new Observer() {
						@Override
						public void update(Observable observable, Object o) {
							BillingManager.getInstance().removeObserver(this);
							checkVersionAndPrompt();
						}
					});
					BillingManager.getInstance().init();
				}
			}
		} else if (requestCode == 7890 && data != null) {
			ArrayList<String> heard = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (heard.size() > 0) {
				String wordHeard = heard.get(0);
				searchEditText.setText(wordHeard);
			}
		}
	}

	/**
	 * When a full edition is installed next to the free one, a dialog offers to start it, keep
	 * this one or uninstall this one. Otherwise a purchase dialog is shown, but only when the
	 * stored counter is 0.
	 */
	private void checkVersionAndPrompt() {
		if (!isFinishing()) {
			String packageName = getPackageName();
			// Removes the five characters of ".free" to get the name of the full package. Example:
			// "x.y.free" becomes "x.y".
			if (packageName.endsWith(".free")) {
				packageName = packageName.substring(0, packageName.length() - 5);
			}

			if (ComponentSwitcher.isPackageInstalled(this, packageName)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(StaticContextApplication.getCurrentContext());
				final String fullPackageName = packageName;
				builder.setMessage("You have the FULL version of the dictionary installed, but still using the FREE version. Choose what you would like to do!")
						.setCancelable(false).setPositiveButton("Start the FULL version", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent i = getPackageManager().getLaunchIntentForPackage(fullPackageName);
								startActivity(i);
								finish();
							}
						}).setNeutralButton("Just leave me with this!", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).setNegativeButton("Uninstall FREE version!", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent packageUninstallIntent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName()));
								startActivity(packageUninstallIntent);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				final AppSettings settings = AppSettings.getInstance();
				int counter = settings.getFreePopupCounter();
				// The counter cycles 0,1,2,3,4,5 and back to 0: at 5 it is set to -1 and then
				// incremented to 0. So the purchase dialog comes up on one call in six, and only
				// for the free version.
				if (counter == 0) {
					if (settings.isFreeVersion()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(StaticContextApplication.getCurrentContext());
						builder.setMessage(
								"You are using the FREE version of the application.\n\n" + "Do you want to buy the full version for "
										+ BillingManager.getInstance().getPrice() + "?\n\n" + "Full version extensions:\n"
										+ getString(R.string.full_version_functions)).setCancelable(false)
								.setPositiveButton(R.string.buy_take_me_there, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										BillingManager.getInstance().purchase(ReferenceActivity.this);
									}
								}).setNegativeButton(R.string.buy_not_this_time, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else if (counter == 5) {
					counter = -1;
				}

				counter++;
				settings.setFreePopupCounter(counter);
			}
		}
	}

	/**
	 * Shows newSource. When the action view is not built yet, it only records the source and sets
	 * pendingPageUpdate. Otherwise it saves the old page's scroll position, swaps the old header
	 * (or the shared action view) for the new one at the same index, rebinds the language bar, and
	 * shows either the source's own content view or the shared list adapter with its saved scroll
	 * position.
	 */
	@Override
	public void onSourceSelected(SearchProvider newSource) {
		boolean listWasHidden = true;
		if (actionView == null) {
			pendingPageUpdate = true;
			currentPage = newSource;
		} else {
			// Looked up once and cached; headers are swapped in and out of this same parent on
			// later calls.
			if (actionBarParent == null) {
				actionBarParent = (ViewGroup) actionView.getParent();
			}

			View headerView = null;
			if (currentPage != null) {
				currentPage.setScrollPosition(referenceView.getFirstVisiblePosition());
				// A source that creates no header falls back to the shared search action view.
				headerView = currentPage.createHeader(actionBarParent);
			}
			if (headerView == null) {
				headerView = actionView;
			}

			View newHeaderView = newSource.createHeader(actionBarParent);
			if (newHeaderView == null) {
				newHeaderView = actionView;
			}
			currentPage = newSource;

			View newContentView = currentPage.createContentView(referenceContainer);
			// On the very first selection there is no previous content view, so listWasHidden stays
			// false and the reference view's visibility is left as it is.
			if (contentView == null) {
				listWasHidden = false;
			}

			if (contentView != null) {
				referenceContainer.removeView(contentView);
			}
			contentView = newContentView;

			if (contentView == null) {
				// The adapter is created once, as a plain or detailed type depending on list or
				// grid, and afterwards only has its source replaced.
				if (wordListAdapter == null) {
					if (referenceList != null) {
						wordListAdapter = new WordListAdapter(newSource);
					} else {
						wordListAdapter = new DetailedWordListAdapter(newSource);
					}

					referenceView.setAdapter(wordListAdapter);
				} else {
					wordListAdapter.setSource(newSource);
				}
			}

			if (headerView != newHeaderView) {
				int index = actionBarParent.indexOfChild(headerView);
				// An index of -1 means the old header is not in the parent, so the new one goes
				// first.
				if (index == -1 || index > actionBarParent.getChildCount()) {
					index = 0;
				}

				actionBarParent.removeView(headerView);

				// A header can still be attached elsewhere; it is detached first because a view
				// may have only one parent.
				if (newHeaderView.getParent() != null) {
					((ViewGroup) newHeaderView.getParent()).removeView(newHeaderView);
				}

				actionBarParent.addView(newHeaderView, index);
				setupLangChangeBar(newHeaderView);
			} else if (langChangeBar == null) {
				setupLangChangeBar(newHeaderView);
			}

			// A from-language resource id of -1 means the source has no language pair, and the bar
			// is hidden.
			if (currentPage.getFromLangResId() != -1) {
				langChangeBar.setVisibility(View.VISIBLE);
				fromLangText.setText(currentPage.getFromLangResId());

				// setting toLanguage
				toLangText.setText(currentPage.getToLangResId());
				// A source-specific listener takes the place of the default same-type switch.
				View.OnClickListener customOnClickListener = currentPage.getClickListener(langChangeBar);
				if (customOnClickListener == null) {
					customOnClickListener = langChangeClickListener;
				}

				langChangeIcon.setOnClickListener(customOnClickListener);
			} else {
				if (langChangeBar != null) {
					langChangeBar.setVisibility(View.GONE);
				}
				if (langChangeIcon != null) {
					langChangeIcon.setOnClickListener(null);
				}
			}

			if (contentView == null) {
				if (listWasHidden) {
					referenceView.setVisibility(View.VISIBLE);
				}
				if (referenceList != null) {
					referenceList.setSelectionFromTop(newSource.getScrollPosition(), 0);
				} else {
					referenceGrid.setSelection(newSource.getScrollPosition());
				}
			} else {
				// A source with its own content view hides the list or grid. The content view is
				// added only if it is not attached yet.
				referenceView.setVisibility(View.GONE);
				if (contentView.getParent() == null) {
					referenceContainer.addView(contentView);
				}
			}
		}
	}

	@Override
	protected boolean allowsInterstitial() {
		return true;
	}

	@Override
	public void onEntrySelected(final Entry item) {
		// Runs on the UI thread, so the activity is opened there whatever thread the selection is
		// reported from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openItem(item, true);
			}
		});
	}

	@Override
	public void update(Observable observable, final Object data) {
		// The data from positionChanged is an Integer position to scroll to.
		if (observable == SourceRegistry.positionChanged) {
			if (referenceList != null) {
				referenceList.setSelectionFromTop((Integer) data, 0);
			} else {
				referenceGrid.setSelection((Integer) data);
			}
		}
	}

	/**
	 * Dispatches on entry type. Types -876, -875 and -1 do nothing, and -874 restarts the drawer
	 * search. Dictionary entries with type 0 or more open the detail screen, floating on large
	 * screens. The extras carry rank, type, and NO_RECENTS_UPDATE as the inverse of saveToDb.
	 */
	public void openItem(final Entry item, final boolean saveToDb) {
		switch (item.getType()) {
		case -876:
		case -875:
		case -1:
			break;
		case -874:
			tabController.startSearch();
			break;
		default:
			if (item.getType() >= 0 && item.getSource() == Entry.Source.SourceDictionary) {
				AppSettings settings = AppSettings.getInstance();
					final Runnable openIntent = new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(ReferenceActivity.this,
									!ScreenUtils.isLargeScreen() ? DetailActivity.class : FloatingDetailActivity.class);
							intent.putExtra("com.mibetia.dict.WORD_IDX", item.getRank());
							intent.putExtra("com.mibetia.dict.WORD_LANG", item.getType());
							intent.putExtra("com.mibetia.dict.NO_RECENTS_UPDATE", !saveToDb);
							startActivity(intent);
						}
					};

					int interstitialCounter = -1;
					// the free version shows an interstitial ad every few openings
					if (settings.isFreeVersion()) {
						interstitialCounter = settings.getInterstitialCounter();
						++interstitialCounter;
						if (interstitialCounter > interstitialFrequency) {
							interstitialCounter = 0;
							// log the interstitial display
							EasyTracker.getInstance(this).send(MapBuilder.createEvent("interstitial", "display", null, 0l).build());
							getAdViews().showInterstitial(openIntent);
						} else {
							openIntent.run();
						}
					} else {
						openIntent.run();
					}

					if (interstitialCounter != -1) {
						settings.setInterstitialCounter(interstitialCounter);
					}
			}
			break;
		}
	}

	private void openWikiPage(Entry item) {
		Intent intent = new Intent(this, WikiPageActivity.class);

		// The gloss is passed as the page URL and the stem as the page title.
		intent.putExtra("WikiPageActivity::INTENT_URL", item.getGloss());
		intent.putExtra("WikiPageActivity::INTENT_TITLE", item.getStem());

		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		// A first Back press while the drawer is open only closes the drawer and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawers();
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	/**
	 * Called from onStart only on a fresh creation; does nothing while the activity is finishing.
	 */
	private void showStartupDialog() {
		if (!isFinishing()) {
			com.b.a.a_2 startupDialog = new com.b.a.a_2(this);
			startupDialog.a(true);
		}
	}
}
