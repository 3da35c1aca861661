// Stand-in for the Flurry analytics SDK, which can't be had here: it takes the calls and sends nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
	public static void init(Context context, String apiKey) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
