/*
 * Sets up process-wide services once when the app process starts. Android runs onCreate before any
 * activity or service is created. In one fixed sequence it starts the third-party SDKs and
 * silences tagging-library logs. It then sets up preferences and utility helpers, the database
 * with its music table, the request and controller factories, and finally the shared image loader,
 * whose memory cache is sized from the heap limit. onLowMemory empties the image cache.
 */
package com.pelnotra.prodownload;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.pelnotra.prodownload.cache.ImageCache;
import com.pelnotra.prodownload.controller.ControllerFactory;
import com.pelnotra.prodownload.datasource.RequestFactory;
import com.pelnotra.prodownload.provider.BaseTable;
import com.pelnotra.prodownload.provider.DataManager;
import com.pelnotra.prodownload.provider.MusicTable;
import com.pelnotra.prodownload.utils.ApolloUtils;
import com.pelnotra.prodownload.utils.AppConfig;
import com.pelnotra.prodownload.utils.Preferences;
import com.pelnotra.prodownload.utils.Utils;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.startapp.android.publish.StartAppSDK;

import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressLint("NewApi")
public class MusicApplication extends Application {
	
	@Override
	public void onCreate() {
		enableStrictMode();
		//Initialize StartApp environment
		StartAppSDK.init(this, AppConfig.STARTAPP_DEV, AppConfig.STARTAPP_APP, true);
		//Initialize Parsecom environment
		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
		// The installation is saved asynchronously, so onCreate carries on without waiting for the
		// result.
		ParseInstallation.getCurrentInstallation().saveInBackground();
		//Initialize Flurry environment
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		
		// Turns off all java.util.logging output from the audio tag library.
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
		Context contex=getApplicationContext();
		Preferences.initialize(contex);
		Utils.initialize(contex);
		
		// The database is registered before the request and controller factories are initialized.
		initializeDatabase(contex);
		RequestFactory.initialize(contex);
		ControllerFactory.initialize(contex);
		
		initializeImageLoader();
		
		
	}
	
	/**
	 * Registers a single MusicTable with the DataManager singleton under the relative path
	 * ".mp3downloader/db.json".
	 */
	private void initializeDatabase(Context context) {
		DataManager.getInstance().initialize(context, ".mp3downloader/db.json",
				new BaseTable[] { new MusicTable() });
	}
	
	private void initializeImageLoader() {
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// One eighth of the heap limit. For example, a 256 MB limit gives 33554432 bytes for the
		// in-memory image cache.
		final int cacheSize = maxMemory / 8;
		// Uses five loader threads and keeps only one decoded size of each image in memory.
		ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPoolSize(5)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(cacheSize));
		// Verbose loader logging is added only when AppConfig reports a debug build.
		if (AppConfig.getInstance().isDebug()) {
			configBuilder.writeDebugLogs();
		}
		ImageLoader.getInstance().init(configBuilder.build());
	}
	
	@Override
	public void onLowMemory() {
		// Clear the image cache on low memory
		ImageCache.getInstance(this).evictAll();
		// The image cache is evicted before the platform callback runs.
		super.onLowMemory();
	}

	/**
	 * Only checks the platform version; no StrictMode policy is set.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void enableStrictMode() {
		ApolloUtils.hasGingerbread();
	}
}
