// Stand-in for the Parse backend SDK, which can't be had here: app opens are tracked nowhere.
package com.parse;

import android.content.Intent;

public class ParseAnalytics {
	public static void trackAppOpenedInBackground(Intent intent) {
	}
}
