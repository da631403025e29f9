/*
 * Wraps a named, app-private SharedPreferences file opened through the application context.
 * Subclasses read and write boolean entries by name, and each write is committed immediately.
 */
package com.mibetia.dict.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.mibetia.dict.StaticContextApplication;

public class SharedPrefStore{
    final private SharedPreferences preferences;
        
    public SharedPrefStore(String prefName) {
    	preferences = StaticContextApplication
    			.getAppInstance().getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    protected boolean getBoolean(String prefName, boolean def){
        return preferences.getBoolean(prefName, def);
    }
    
    protected void putBoolean(String prefName, boolean value){
    	SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(prefName, value);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
    }
}
