/*
 * Fixed integer string-resource ids that Quatalor passes to Resources.getString when building its
 * rating dialog. They must match the app's generated resource ids.
 */
package com.quatalor;

public final class ResourceIds {
	
	 public static final class StringIds {
		 public static final int QUATALOR_CANCEL_BUTTON = 2131165223;
		 public static final int QUATALOR_MESSAGE = 2131165224;
		 public static final int QUATALOR_MESSAGE_TITLE = 2131165225;
		 public static final int QUATALOR_RATE_BUTTON = 2131165226;
		 public static final int QUATALOR_RATE_LATER = 2131165227;
		 public static final int app_name = 2131165236;		 
	 }

}
