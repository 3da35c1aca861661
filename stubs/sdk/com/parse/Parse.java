// Stand-in for the Parse backend SDK, which can't be had here: it takes the calls and sends nothing.
package com.parse;

import android.content.Context;

public class Parse {
	public static void initialize(Context context, String applicationId, String clientKey) {
	}
}
