// Stand-in for the MoPub ad SDK, which can't be had here: only the type the app names.
package com.mopub.mobileads;

public class MoPubView {
}
