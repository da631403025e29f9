/*
 * Keeps one process-wide text-to-speech wrapper that speaks words in the app's two languages and
 * notifies observers when the engine has started. Setup runs in steps: checkVoiceData launches the
 * platform voice-data check, and onVoiceCheckResult reads that result and either builds the
 * locales and engine or offers to install voice data. The engine's asynchronous init then sets
 * ttsReady. speak and isAvailable do nothing useful until every step has succeeded, and shutdown
 * resets the chain for a later checkVoiceData.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.mibetia.dict.engpol.free.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;

public class Speaker extends Observable {
	private static final Speaker INSTANCE = new Speaker();
	
	
	/**
	 * Index 0 and 1 hold the locales of the two dictionary languages and are filled in
	 * initLocales.
	 */
	private Locale[] locales = new Locale[2];
	private TtsEngine engine;
	
	private boolean initialized;
	
	private boolean ttsReady;
	
	/**
	 * Set by shutdown and cleared by checkVoiceData, so a check result or engine init that arrives
	 * after shutdown does not bring the engine back.
	 */
	private boolean shutdownRequested;
	
	private boolean initFailed;
	
	private boolean voiceDataChecked;
	
	/**
	 * Held in memory only, unlike the setting turned off by the negative button, so it lasts until
	 * the process ends.
	 */
	private boolean dontAskAgain;
	
	/**
	 * Never reset, so the install dialog appears at most once per process.
	 */
	private boolean dialogShown;
	
	private static final String TAG = Speaker.class.getName();
	
	
	private Speaker()
	{
	
	}
	
	public static Speaker getInstance()
	{
		return INSTANCE;
	}
	
	public void checkVoiceData(Activity activity)
	{
		synchronized (this) {
			// A new check cancels an earlier shutdown request so that its result may build the
			// engine.
			shutdownRequested = false;
			// No check is launched once initialized or when the ask-again setting is off.
			if (!initialized && AppSettings.getInstance().isTtsAskAgain())
			{			
				try
				{
					Log.d("Speaker","start init...");
					Intent checkTTSIntent = new Intent();
					checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
					activity.startActivityForResult(checkTTSIntent, 63535);
					initFailed = false;
				}catch(Exception ex)
	    		{
	    			initFailed = true;
	    			Log.e(TAG, "Error while trying to launch activity for ACTION_CHECK_TTS_DATA!",ex);	    			
	    		}
				
			}
		}
	}
	
	public void onVoiceCheckResult(final Activity activity, int resultCode, Intent data)
	{
		synchronized (this) {
			if (!initFailed)
			{
				
				final AppSettings appSettings = AppSettings.getInstance();
				
				ArrayList<String> langs = null;
				if (data != null && null != data.getExtras())
				{
	            	 langs = data.getExtras().getStringArrayList(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);	            	 	            	
				}
			
				// Voice data counts as present if the check passed, or if it lists at least one
				// voice even under another result code.
				if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS || (langs != null && langs.size() != 0))
				{
					if (!shutdownRequested)
					{
						voiceDataChecked = true;
						initLocales(activity.getApplicationContext());
					}
					
				}
				else
				{
					voiceDataChecked = false;
					// The dialog is skipped when the settings report isNook or isAmazon, after
					// either refusal button, and once it has been shown.
					if (!appSettings.isNook() && !appSettings.isAmazon() && appSettings.isTtsAskAgain() && !dontAskAgain && !dialogShown) 
					{
						dialogShown = true;
						
						AlertDialog dialog = new AlertDialog.Builder(activity).create();
						
						dialog.setTitle( activity.getString(R.string.abTitle));
						dialog.setMessage(activity.getString(R.string.abText));
										
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.abButton1), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialogIn, int which) {
								//request install
								try
								{
									Intent installIntent = new Intent();
									installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
									activity.startActivity(installIntent);	
								}catch(Exception ex)
								{
									Log.e(TAG, "Error while starting tts install activity",ex);
								}
								dialogIn.dismiss();										
							}

							
						});
										
						// Turns off the ask-again setting that both checkVoiceData and this dialog
						// test, so later checks are not launched.
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.abButton3), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialogIn, int which) {
									appSettings.disableTtsAskAgain();
									dialogIn.dismiss();										
							}
						});
										
										
						dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.abButton2), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialogIn, int which) {
							
									dontAskAgain = true;
									dialogIn.dismiss();										
							}
						});								
	
						dialog.show();
						
					}
					
				}
			}
		}
	}
	
	private void initLocales(Context ctx)
	{
		if (!initialized)
		{
			Log.d(TAG,"Post initializing...");
			locales[0] = new Locale(ctx.getString(R.string.lang0));					
			
			// A lang1 of "pt" yields the locale pt_BR; any other code gets a language-only locale.
			if (ctx.getString(R.string.lang1).equalsIgnoreCase("pt"))
			{
				locales[1] = new Locale(ctx.getString(R.string.lang1), "BR");
			}else
			{
				locales[1] = new Locale(ctx.getString(R.string.lang1));
			}
			
			engine = new TtsEngine(ctx);
			
		
			initialized = true;
		}
	}

	
	public void speak(Context ctx, String text,int language)
	{
		// The language must be 0 or 1, because it indexes the locales array.
		if (isAvailable(language))
		{			
			engine.speak(ctx,text,locales[language]);
		}
	}
	
 
	public void shutdown()
	{
		 synchronized (this) {
			 initialized = false;
	    	
			 shutdownRequested = true;
	    	 
			 Log.d(TAG,"Shutdown speaker is called!");
	 	    
			 if (engine != null)
			 {
				 engine.shutdown();
				 engine = null;
			 }		 
		}
	}

	
		
	public void stop()
	{
		if (engine != null) engine.stop();
	}
	
	public boolean isAvailable(int language)
	{
		// The index must be valid for locales. The result is false until a check has passed and an
		// engine exists; after that it depends on the engine's readiness and voice support.
		return voiceDataChecked && engine != null && engine.isLanguageAvailable(locales[language]);
	}
	
	private class TtsEngine
	{
		 private TextToSpeech tts= null;
		
		 public TtsEngine(Context ctx)
		 {
			 tts = new TextToSpeech(ctx,new TextToSpeech.OnInitListener() {
		    		public void onInit(int status) {
								    			
						// ttsReady is a Speaker field, and isLanguageAvailable and the engine's
						// shutdown both read it.
						ttsReady = (status==TextToSpeech.SUCCESS);
						
		            	// Observable notifies only after setChanged, and observers are told of
		            	// failure as well as success.
		            	setChanged();
		            	notifyObservers();
		            	
		            	
		            	if (!ttsReady)
		            	{
		            		Log.d(TAG,"Unable to initialize texttospeech");
		            		tts = null;
		            	}else if (shutdownRequested || engine != TtsEngine.this)
		            	{
		            		Log.d(TAG,"Shutdown is called from onInit!");
		            		// If shutdown was requested before init completed, the engine could
		            		// not be stopped at that point, and a later check may already have
		            		// replaced it. It is stopped here instead.
		            		shutdown();
		            	}
		    		}
		       });
		 }
		 
		 public boolean isLanguageAvailable(Locale locale)
		 {
			 boolean available = false;
				
				try
				{
					// LANG_AVAILABLE or higher means the language is supported, possibly with its
					// country or variant. Negative results and any exception count as unavailable.
					available = tts != null && ttsReady && tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE;
				}catch(Exception ex)
				{
					Log.e(TAG, "Error while querying language from tts",ex);
				}
				
			return available;
		 }
		 
		 public void speak(Context ctx,String str,Locale locale)
		 {
			 if (tts != null)
			 {
				 tts.setLanguage(locale);		
				 // Rate and pitch are read from the settings on each call, so a change applies to
				 // the next word.
				 tts.setSpeechRate(AppSettings.getInstance().getVoiceSpeed());
                 tts.setPitch(AppSettings.getInstance().getVoicePitch());
				 // QUEUE_FLUSH drops speech still playing or queued, so a new word cuts off the
				 // previous one.
				 tts.speak(str, TextToSpeech.QUEUE_FLUSH, null); 
			 }
		 }
		 
		 public void stop()
		 {
			 try
			 {
				 if (tts != null) tts.stop();
			 }catch(Exception ex)
			{
				Log.e(TAG, "Error while stopping speaker!",ex);
			}
		 }
		 
		 public void shutdown()
		 {
			try
			{
				Log.d(TAG,"Shutdown is called!");
				// Acts only after a successful init; an engine still starting is shut down from
				// onInit instead.
				if (tts != null && ttsReady)
				{
					tts.stop();
					tts.shutdown();
					ttsReady = false;
					tts = null;
				}
			}catch(Exception ex)
			{
				Log.e(TAG, "Error while trying to shut down speaker",ex);			
			}
		 }
		 
		
	}

	
	
	 
	 
}
