/*
 * In the free version, fills an ad container with a network banner, three in-house banners and an
 * optional interstitial. A subclass must call setContentView with a layout that holds adContainer
 * before onResume, because refreshAds reads that container. On resume the ad views are built once
 * and a banner is requested. On pause the banner is paused, and it is destroyed when the activity
 * is finishing or being recreated. One in-house banner is picked at random at setup, and again
 * whenever the network banner fails while it has no height. Volume keys are routed to AppHelper
 * instead of the default handling.
 */
package com.mibetia.dict;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.text.AppHelper;
import com.mibetia.dict.text.AppLinks;
import com.mibetia.dict.text.ScreenUtils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Base activity that shows ad banners and interstitial ads in the free version.
 */
public class AdHandlerActivity extends ActionBarActivity {

	/**
	 * Set by the first setTheme call. Every later call, including ones made by the framework after
	 * onCreate, is ignored, so the theme chosen from AppSettings stays in force.
	 */
	protected boolean themeApplied;

    private AdViews adViews = new AdViews();
    
    /**
     * Read only by setupBannerAd: true together with a large screen selects the fixed-size banner
     * view instead of the smart banner. It does not enable interstitials; allowsInterstitial does.
     */
    protected boolean hasInterstitialAds = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The theme is resolved from its style name and applied before super.onCreate, so views
    	// inflated afterwards already use it.
    	this.setTheme(getResources().getIdentifier(AppSettings.getInstance().getThemeName(), "style", this.getPackageName()));
		super.onCreate(savedInstanceState);
		adViews.restoreState(savedInstanceState);
		
	}
	@Override
	public void setTheme(int resid) {
		if(!themeApplied){
			themeApplied = true;
			super.setTheme(resid);
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so a banner destroyed by pauseAds is rebuilt and each resume
		// issues a fresh ad request.
		adViews.refreshAds();
	}
	
	@Override
	protected void onPause() {
		// Paused before super.onPause; when finishing or being recreated, the banner is destroyed
		// and its listener removed.
		adViews.pauseAds();
		
		super.onPause();
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Must follow super.setContentView, because adContainer can only be found once the layout
		// is inflated.
		adViews.findAdContainer();
	}
	
	public AdViews getAdViews(){
		return adViews;
	}

	/**
	 * Subclasses return true to have setupInterstitialAd create and preload an interstitial. With
	 * this base value, showInterstitial finds no ad and runs its callback at once.
	 */
	protected boolean allowsInterstitial(){
		return false;
	}
	
	// Device key handlers
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // A volume key counts as consumed only when the AppHelper call reports it handled; all
        // other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                handled = AppHelper.lowerVolume(this);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                handled = AppHelper.raiseVolume(this);
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

	/**
	 * Inner, non-static class, so it can use the activity's views, resources, startActivity and
	 * lifecycle state. There is one instance per activity, created with the field.
	 */
	public class AdViews {
		private AdView adViewBanner;
		private RelativeLayout adContainer;
		private LinearLayout dictionaryBannerLayout;
		private InterstitialAd interstitialAd;
		private ImageView mnemoBannerImage;
		private ImageView translatorBannerImage;
		private AdRequest adRequest;

		public void restoreState(Bundle savedInstanceState) {
		}

		/**
		 * Does nothing in the paid version. Setup runs when the banner or the dictionary layout is
		 * missing, which is the first resume and any resume after pauseAds destroyed the banner.
		 * mod is 0 to 99 and picks exactly one in-house banner: 0..32 dictionary, 33..65 mnemo,
		 * 66..99 translator. For example, mod 50 shows only the mnemo image.
		 */
		public void refreshAds() {
			if(AppSettings.getInstance().isFreeVersion()){
				if(adViewBanner == null || dictionaryBannerLayout == null){
					setupBannerAd();
					
					int mod = (int)(Math.random() * 100);
					
					setupDictionaryBanner(mod);
					setupMnemoBanner(mod);
					setupTranslatorBanner(mod);
					// Comes after setupBannerAd because the interstitial load reuses the adRequest
					// built there.
					setupInterstitialAd();
				}
				adContainer.setVisibility(View.VISIBLE);
				
		    	adViewBanner.loadAd(adRequest);
			}
		}

		public void pauseAds() {
			if(adViewBanner!=null){
	    		adViewBanner.pause();
	    		if(AdHandlerActivity.this.isFinishing() || AdHandlerActivity.this.isChangingConfigurations()){
	    			adViewBanner.setAdListener(null);
		    		adViewBanner.destroy();
		    		adViewBanner = null;
	    		}
			}
		}
		
		private void findAdContainer() {
			adContainer = (RelativeLayout)findViewById(R.id.adContainer);
		}

		private void setupBannerAd() {
			// Both banner views live in the same container; only the one chosen here is made
			// visible and used.
			if(hasInterstitialAds && ScreenUtils.isLargeScreen()){
				adViewBanner = (AdView)adContainer.findViewById(R.id.adViewBanner);
			}
			else{
				adViewBanner = (AdView)adContainer.findViewById(R.id.adViewSmartBanner);
			}
			adViewBanner.setVisibility(View.VISIBLE);
			adViewBanner.setAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
		    		// A height of 0 means no network ad is on screen. The same 33/66 split used at
		    		// setup then re-rolls which in-house banner fills the space, and an appeared
		    		// event is logged for the one shown.
		    		if(adViewBanner!=null && adViewBanner.getHeight() == 0){
		    			
						int mod = (int)(Math.random() * 100);
						
						if(mod<33){
			    			EasyTracker.getInstance(AdHandlerActivity.this).send(MapBuilder.createEvent("adverts", "dictionary_appeared", null,0l).build());
			    			
			    			dictionaryBannerLayout.setVisibility(View.VISIBLE);
						} else {
			    			dictionaryBannerLayout.setVisibility(View.INVISIBLE);
						}
						if(mod>=33 && mod<66){
			    			EasyTracker.getInstance(AdHandlerActivity.this).send(MapBuilder.createEvent("adverts", "mnemolingo_appeared", null,0l).build());
							
			    			mnemoBannerImage.setVisibility(View.VISIBLE);
						} else {
			    			mnemoBannerImage.setVisibility(View.INVISIBLE);
						}
						if(mod>=66){
			    			EasyTracker.getInstance(AdHandlerActivity.this).send(MapBuilder.createEvent("adverts", "translator_appeared", null,0l).build());
							
			    			translatorBannerImage.setVisibility(View.VISIBLE);
						} else {
			    			translatorBannerImage.setVisibility(View.INVISIBLE);
						}
		    		}
				}
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
		    		if(adViewBanner!=null){
		    			// Posted so the banner has been laid out and getHeight returns its real
		    			// size. Each in-house banner is sized to match and hidden, leaving the
		    			// loaded ad showing.
		    			adViewBanner.post(new Runnable() {
							@Override
							public void run() {
								ViewGroup.LayoutParams layoutParams = dictionaryBannerLayout.getLayoutParams();
								layoutParams.height = adViewBanner.getHeight();
								dictionaryBannerLayout.setLayoutParams(layoutParams);
								dictionaryBannerLayout.setVisibility(View.INVISIBLE);
								
								layoutParams = mnemoBannerImage.getLayoutParams();
								layoutParams.height = adViewBanner.getHeight();
								mnemoBannerImage.setLayoutParams(layoutParams);
								mnemoBannerImage.setVisibility(View.INVISIBLE);
								
								layoutParams = translatorBannerImage.getLayoutParams();
								layoutParams.height = adViewBanner.getHeight();
								translatorBannerImage.setLayoutParams(layoutParams);
								translatorBannerImage.setVisibility(View.INVISIBLE);
							}
						});
		    		}
				}
			});
			// One request object, which treats the emulator as a test device, serves the banner
			// and every interstitial load.
			adRequest=new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		}

		private void setupInterstitialAd() {
			if(allowsInterstitial()){
				interstitialAd=new InterstitialAd(AdHandlerActivity.this);
				interstitialAd.setAdUnitId(getString(R.string.adInterstialUnitId));
				try {
					interstitialAd.loadAd(adRequest);
				} catch (NoClassDefFoundError e) {
					// ads SDK unavailable, the interstitial is skipped
				}
			}
		}

		private void setupDictionaryBanner(int mod){
			dictionaryBannerLayout = (LinearLayout)adContainer.findViewById(R.id.mibetia_banner_layout);
	        TextView bannerText = (TextView)dictionaryBannerLayout.findViewById(R.id.mibetia_banner_text);
	        bannerText.setText(getResources().getString(R.string.buyFullTextLabel)+" of "+getResources().getString(com.jess.ui.R.string.app_name)+"!");
	        dictionaryBannerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
	    			EasyTracker.getInstance(AdHandlerActivity.this).send(MapBuilder.createEvent("adverts", "dictionary_click", null,0l).build());
	    			
					startActivity(AppLinks.getBuyIntent(AdHandlerActivity.this));
				}
			});
			// The three setup methods receive the same mod and use disjoint ranges, so exactly one
			// of them makes its banner visible.
			if(mod<33){
    			EasyTracker.getInstance(AdHandlerActivity.this).send(MapBuilder.createEvent("adverts", "dictionary_appeared", null,0l).build());
    			
    			dictionaryBannerLayout.setVisibility(View.VISIBLE);
			} else {
    			dictionaryBannerLayout.setVisibility(View.INVISIBLE);
			}
		}
		
		private void setupMnemoBanner(int mod){
			mnemoBannerImage = (ImageView)adContainer.findViewById(R.id.mnemo_banner_image);
	        mnemoBannerImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
	    			EasyTracker.getInstance(AdHandlerActivity.this).send(MapBuilder.createEvent("adverts", "mnemolingo_click", null,0l).build());
	    			
					startActivity(AppLinks.getMnemoIntent());
				}
			});
			if(mod>=33 && mod<66){
    			EasyTracker.getInstance(AdHandlerActivity.this).send(MapBuilder.createEvent("adverts", "mnemolingo_appeared", null,0l).build());
				
    			mnemoBannerImage.setVisibility(View.VISIBLE);
			} else {
    			mnemoBannerImage.setVisibility(View.INVISIBLE);
			}
		}
		
		private void setupTranslatorBanner(int mod){
			translatorBannerImage = (ImageView)adContainer.findViewById(R.id.translator_banner_image);
	        translatorBannerImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
	    			EasyTracker.getInstance(AdHandlerActivity.this).send(MapBuilder.createEvent("adverts", "translator_click", null,0l).build());
					
					startActivity(AppLinks.getTranslatorIntent());
				}
			});
			if(mod>=66){
    			EasyTracker.getInstance(AdHandlerActivity.this).send(MapBuilder.createEvent("adverts", "translator_appeared", null,0l).build());
				
    			translatorBannerImage.setVisibility(View.VISIBLE);
			} else {
    			translatorBannerImage.setVisibility(View.INVISIBLE);
			}
		}
		/**
		 * There are three outcomes. A loaded ad is shown, and onClosed runs after the user closes
		 * it; the listener is then removed and the next ad preloaded. An ad that exists but is not
		 * loaded only starts a load, and onClosed is not run. With no interstitial at all,
		 * onClosed runs immediately. onClosed must be non-null in the first and last cases.
		 */
		public void showInterstitial(final Runnable onClosed) {
			if(interstitialAd != null && interstitialAd.isLoaded()){
				interstitialAd.setAdListener(new AdListener(){
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						
						onClosed.run();
						
						// Cleared so this listener, which holds the caller's onClosed, is not
						// reused; the next show sets a fresh one.
						interstitialAd.setAdListener(null);
						try {
							interstitialAd.loadAd(adRequest);
						} catch (NoClassDefFoundError e) {
							// ads SDK unavailable, the next interstitial is skipped
						}
					}
				});
				interstitialAd.show();
			}
			else if(interstitialAd != null){
				try {
					interstitialAd.loadAd(adRequest);
				} catch (NoClassDefFoundError e) {
					// ads SDK unavailable, the interstitial is skipped
				}
			}
			else{
				onClosed.run();
			}
		}
	}

}
