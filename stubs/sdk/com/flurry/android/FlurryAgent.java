// Stand-in for the Flurry analytics SDK, which can't be had here: it takes the calls and sends nothing;
// CALLS keeps the names of the calls made, in order, for the tests to read.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {
	public static final List<String> CALLS = new ArrayList<String>();

	public static void init(Context context, String apiKey) {
		CALLS.add("init");
	}

	public static void onStartSession(Context context, String apiKey) {
		CALLS.add("onStartSession");
	}

	public static void onEndSession(Context context) {
		CALLS.add("onEndSession");
	}
}
