/*
 * Base for the song search sources. It holds the HTTP client and an Observable that receives each
 * outcome as a DataEvent. The get and post path runs the request on an AsyncTask and hands the
 * body to the parseResult hook in the background. It then calls onRequestComplete on the main
 * thread, which by default only reports errors. The getSync and postSync helpers block and return
 * the body as UTF-8 text, for subclasses that run their own tasks. Failures become an error code
 * and message inside a Result rather than thrown exceptions.
 */
package com.pelnotra.prodownload.datasource;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.Constant;
import com.pelnotra.prodownload.utils.DataEvent;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.Observable;
import com.pelnotra.prodownload.utils.Observer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequest implements IRequest {
	
	protected Observable mNotifier;
	/**
	 * Subclasses store the task they start here, so their cancel can stop it.
	 */
	protected AsyncTask<Void, Void, Result> mCurrentTask;
	
	protected HttpClient mClient;
	
	/**
	 * The request and form parameters of the latest get or post; each call replaces both.
	 */
	private HttpUriRequest mCurrentRequest;
	private List<NameValuePair> mCurrentParams;
	
	protected boolean mIsFirstSearch;
	
	/**
	 * The context is not kept; only the client is stored, and every request of this source uses
	 * it.
	 */
	public BaseRequest(Context context, HttpClient client) {
		mNotifier = new Observable();
		mIsFirstSearch = false;
		mClient = client;
	}
	
	public void notifyObservers(Command arg, Object obj) {
		DataEvent event = new DataEvent(arg, obj);
		mNotifier.notifyObservers(event);
	}
	
	public void notifyObservers(Command arg) {
		DataEvent event = new DataEvent(arg);
		mNotifier.notifyObservers(event);
	}
	
	public void notifyObservers(DataEvent event) {
		mNotifier.notifyObservers(event);
	}

	public void addObserver(Observer obs) {
		mNotifier.addObserver(obs);
	}
	
	/**
	 * A GET gets an empty parameter list, because doRequest adds a form body only to a POST.
	 */
	protected void get(String url) {
		mCurrentRequest = new HttpGet(url);
		mCurrentParams = new ArrayList<NameValuePair>();
		doRequest(mCurrentRequest, mCurrentParams);
	}
	
	/**
	 * The caller's list is kept as given and is encoded as a UTF-8 form body on the background
	 * thread.
	 */
	protected void post(String url, final List<NameValuePair> httpParams) {
		mCurrentRequest = new HttpPost(url);
		mCurrentParams = httpParams;
		doRequest(mCurrentRequest, mCurrentParams);
	}
	
	/**
	 * Encoding, execution and parseResult run off the main thread, and onRequestComplete then runs
	 * on it with the filled Result. Any exception, a parse failure included, goes to requestError,
	 * so a Result is always delivered.
	 */
	private void doRequest(final HttpUriRequest request, final List<NameValuePair> httpParams) {
		new AsyncTask<Void, Void, Result>() {
			@Override
			protected Result doInBackground(Void... params) {
				Result result = new Result();
				
				try {
					if (request instanceof HttpPost) {
						addPostParams((HttpPost) request, httpParams);
					}
					
					HttpResponse response = mClient.execute(request);
					String data = EntityUtils.toString(response.getEntity(), "utf-8");
					parseResult(result, data);
				} catch (Exception e) {
					Log.e("", e);
					requestError(result, e);
				}
				
				return result;
			}

            @Override
            protected void onPostExecute(Result result) {
            	onRequestComplete(result);
            }
		}.execute();
	}
	
	public String getSync(String url) throws ClientProtocolException, IOException {
		return getSync(url, mClient);
	}
	
	/**
	 * Static, so any client can be used. It blocks until the body is read and sends a fixed
	 * User-Agent. Network exceptions reach the caller, so call it from background work.
	 */
	public static String getSync(String url, HttpClient client) throws ClientProtocolException, IOException {
		HttpGet get = new HttpGet(url);
		get.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
		HttpResponse response = client.execute(get);
		String data = EntityUtils.toString(response.getEntity(), "utf-8");
		return data;
	}
	
	/**
	 * Sends fileKey as the raw request body, with the same User-Agent as getSync, and returns the
	 * reply as UTF-8 text.
	 */
	public String postSync(String url, String fileKey) throws ParseException, IOException {
		HttpPost post = new HttpPost(url);
		post.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.137 Safari/537.36");
		StringEntity entity = new StringEntity(fileKey);
		post.setEntity(entity);
		HttpResponse response = mClient.execute(post);
		String data = EntityUtils.toString(response.getEntity(), "utf-8");
		return data;
	}
	
	private void addPostParams(HttpPost post, List<NameValuePair> httpParams) throws UnsupportedEncodingException {
		post.setEntity(new UrlEncodedFormEntity(httpParams, "utf-8"));
	}

	/**
	 * Subclasses override parseResult to fill the Result from the raw body. It runs on the
	 * background thread, and anything it throws becomes a connection error.
	 */
	protected void parseResult(Result result, String data) throws JSONException {}
	protected void parseMetaData(Result result, JSONObject metaData) {}
	protected void parseError(Result result, JSONObject error) throws JSONException {}
	
	/**
	 * Every exception maps to the same code and the same fixed message, whatever its cause.
	 */
	protected void requestError(Result result, Exception ex) {
		result.getError().setErrorCode(Constant.ERROR_ERROR);
		result.getError().setErrorMessage("Cannot connect to server!");
	}
	
	protected void onRequestComplete(Result result) {
		checkRequestError(result);
	}
	
	/**
	 * If an error is set, sends it to observers as REQUEST_ERROR with its message and returns
	 * true, so callers skip parsing. Returns false when the code is 0.
	 */
	protected boolean checkRequestError(Result result) {
		if (result.getError().isError()) {
			notifyObservers(Command.REQUEST_ERROR, result.getError().getErrorMessage());
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isFirstSearch() {
		return mIsFirstSearch;
	}
	
	@Override
	public boolean getStreamUrl(SongEntity song) {
		return false;
	}
	
	/**
	 * An error code of 0, the default, means no error; any other code marks the Result as failed.
	 */
	public static class Error {
		private int mErrorCode;
		private String mErrorMessage;

		public boolean isError() {
			return mErrorCode != 0;
		}
		
		public int getErrorCode() {
			return mErrorCode;
		}

		public void setErrorCode(int errorCode) {
			this.mErrorCode = errorCode;
		}

		public String getErrorMessage() {
			return mErrorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.mErrorMessage = errorMessage;
		}
	}
	
	public static class MetaData {
		private int mVersion;

		public int getVersion() {
			return mVersion;
		}

		public void setVersion(int version) {
			this.mVersion = version;
		}
	}
	
	/**
	 * Error and metadata start as fresh objects, so getError returns null only if setError
	 * replaced it. mData holds whatever parseResult stored, such as page text or a JSONArray.
	 */
	public static class Result {
		private Error mError;
		private MetaData mMetaData;
		
		private Object mData;
		
		public Result() {
			mError = new Error();
			mMetaData = new MetaData();
		}

		public Error getError() {
			return mError;
		}

		public void setError(Error error) {
			this.mError = error;
		}

		public MetaData getMetaData() {
			return mMetaData;
		}

		public void setMetaData(MetaData metaData) {
			this.mMetaData = metaData;
		}

		public Object getData() {
			return mData;
		}

		public void setData(Object data) {
			this.mData = data;
		}
	}
	
}
