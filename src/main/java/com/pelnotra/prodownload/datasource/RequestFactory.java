/*
 * Holds the app-wide search setup in static fields: one shared HttpClient, one request object per
 * music source, and the list of requests in use. initialize must run before any getter, since it
 * creates the client, builds every request with that client and the context, and fills
 * mMusicRequests in a fixed order. updateMusicRequests then copies the single request at the saved
 * server index into mActiveRequests, so exactly one source is active after each update.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;

import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class RequestFactory {
	private static HttpClient mHttpClient;
	private static Preferences mPreferences = Preferences.getInstance();

	/**
	 * Every registered source, in the order whose positions are the server numbers saved in
	 * preferences.
	 */
	private static ArrayList<BaseRequest> mMusicRequests;
	private static ArrayList<BaseRequest> mActiveRequests;

	private static GoearRequest mGoearRequest;
	private static PleerJsonRequest mPleerJsonRequest;
	private static IyynJsonRequest mIyynJsonRequest;
	private static GoearJsonRequest mGoearJsonRequest;
	private static JamendoJsonRequest mJamendoJsonRequest;
	private static KogouJsonRequest mKogouJsonRequest;
	private static GrooveRequest mGrooveRequest;
	private static EmpWorldRequest mEmpWorldRequest;
	private static OlimpzRequest mOlimpzRequest;
	private static PoiskRequest mPoiskRequest;

	public static void initialize(Context context) {
		resetHttpClient();
		mMusicRequests = new ArrayList<BaseRequest>();
		mActiveRequests = new ArrayList<BaseRequest>();

		mGoearRequest = new GoearRequest(context, mHttpClient);
		mGoearJsonRequest = new GoearJsonRequest(context, mHttpClient);
		mIyynJsonRequest = new IyynJsonRequest(context, mHttpClient);
		mPleerJsonRequest = new PleerJsonRequest(context, mHttpClient);
		mJamendoJsonRequest = new JamendoJsonRequest(context, mHttpClient);
		mKogouJsonRequest = new KogouJsonRequest(context, mHttpClient);
		mOlimpzRequest = new OlimpzRequest(context, mHttpClient);
		mPoiskRequest = new PoiskRequest(context, mHttpClient);
		mEmpWorldRequest = new EmpWorldRequest(context, mHttpClient);
		mGrooveRequest = new GrooveRequest(context, mHttpClient);

		// Position in this list is the server number: index 0 is GoearRequest and 9 is
		// KogouJsonRequest, so reordering these calls changes which source a saved setting
		// selects.
		mMusicRequests.add(mGoearRequest);
		mMusicRequests.add(mPleerJsonRequest);
		mMusicRequests.add(mIyynJsonRequest);
		mMusicRequests.add(mGrooveRequest);
		mMusicRequests.add(mEmpWorldRequest);
		mMusicRequests.add(mPoiskRequest);
		mMusicRequests.add(mGoearJsonRequest);
		mMusicRequests.add(mJamendoJsonRequest);
		mMusicRequests.add(mOlimpzRequest);
		mMusicRequests.add(mKogouJsonRequest);

		updateMusicRequests();
	}

	public static int getServerCount() {
		return mMusicRequests.size();
	}

	public static void updateMusicRequests() {
		int index = Preferences.getInstance().getServer();
		// An index past the end falls back to source 0, e.g. a saved 12 with ten sources.
		if (index >= mMusicRequests.size()) {
			index = 0;
		}
		Log.d("music server request size" + mMusicRequests.size());
		Log.d("set active server index" + index);
		// Cleared first so the active list holds only the newly chosen source.
		mActiveRequests.clear();
		mActiveRequests.add(mMusicRequests.get(index));
	}

	public static void resetHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Connection setup times out after 10 seconds, and a stalled read times out after 30
		// seconds.
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);

		// Requests built by initialize were given the client that existed at that time, so a later
		// reset does not reach them through their constructors.
		mHttpClient = new DefaultHttpClient(params);
		mHttpClient
				.getParams()
				.setParameter(
						HttpProtocolParams.USER_AGENT,
						"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
	}

	public static HttpClient getHttpClient() {
		return mHttpClient;
	}

	public static ArrayList<BaseRequest> getMusicRequests() {
		// Returns the live list rather than a copy, so edits by callers change the factory's
		// state.
		return mMusicRequests;
	}

	public static ArrayList<BaseRequest> getActiveRequests() {
		return mActiveRequests;
	}

	public static GoearRequest getGoearRequest() {
		return mGoearRequest;
	}

	private static String getSync(String url)
			throws ClientProtocolException, IOException {
		HttpGet httpget = new HttpGet(url);
		httpget.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
		HttpResponse response = mHttpClient.execute(httpget);
		// The body is decoded as UTF-8 unless the response names its own charset.
		String json = EntityUtils.toString(response.getEntity(), "utf-8");
		return json;
	}
}
