// Stand-in for the Facebook Android SDK's FacebookError: an error answered by the Facebook service.
// The stand-in service never raises one.
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
