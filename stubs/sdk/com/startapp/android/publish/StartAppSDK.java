// Stand-in for the StartApp ad SDK, which can't be had here: it takes the calls and shows nothing.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
	public static void init(Context context, String developerId, String appId, boolean returnAds) {
	}
}
