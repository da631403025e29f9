/*
 * Holds a static handle to the application object, set in its constructor, and a stack of contexts
 * that callers add and remove. getCurrentContext returns the most recently added context, or null
 * when the stack is empty.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StaticContextApplication extends Application {
	private static Application appInstance;
	
	private static List<Context> contexts = new ArrayList<Context>();
	
	public static Context getAppInstance() {
		return appInstance;
	}
	
	public static Context getCurrentContext() {
		if (contexts.isEmpty()) {
			return null;
		}
		
		return contexts.get(contexts.size() - 1);
	}
	
	public static void addContext(Context ctx) {
		contexts.add(ctx);
	}
	
	public static void removeContext(Context ctx) {
		contexts.remove(ctx);
	}
	
	public static int getIntegerResource(int resourceId) {
		return appInstance.getResources().getInteger(resourceId);
	}
	
	/**
	 * Needs the most recently added context to be an Activity.
	 */
	public static void runOnUiThread(Runnable runnable) {
		((Activity) StaticContextApplication.getCurrentContext()).runOnUiThread(runnable);
	};
	
	public StaticContextApplication() {
		appInstance = this;
	}
}
