// Stand-in for the StartApp ad SDK, which can't be had here: it takes the calls and shows no ad;
// CALLS keeps the names of the calls made, in order, for the tests to read.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class StartAppAd {
	public static final List<String> CALLS = new ArrayList<String>();

	public StartAppAd(Context context) {
	}

	public static void showSplash(Activity activity, Bundle savedInstanceState) {
		CALLS.add("showSplash");
	}

	public static void showSlider(Activity activity) {
		CALLS.add("showSlider");
	}

	public void onResume() {
		CALLS.add("onResume");
	}

	public void onPause() {
		CALLS.add("onPause");
	}

	public void onBackPressed() {
		CALLS.add("onBackPressed");
	}

	public boolean showAd() {
		CALLS.add("showAd");
		return false;
	}

	public void loadAd() {
		CALLS.add("loadAd");
	}
}
