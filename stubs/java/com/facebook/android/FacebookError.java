// Stand-in for the Facebook Android SDK's FacebookError: an error answered by the Facebook service.
// No service is reachable here, so none is ever raised.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
