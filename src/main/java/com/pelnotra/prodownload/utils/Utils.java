/*
 * Static helpers for the app: random numbers from one time-seeded generator, reading and writing
 * text files in external storage, assets and app-private storage, duration formatting, opening the
 * store listing, starting async tasks, and extracting text between two regex fragments. initialize
 * must run before getString is called or MY_PACKAGE_NAME is read, because both depend on the
 * Context it stores. I/O failures go to Log.e instead of being thrown, so callers see them only as
 * a null or empty result.
 */
package com.pelnotra.prodownload.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	public static String MY_PACKAGE_NAME = null;

	/**
	 * Held for the life of the process; getString throws NullPointerException if initialize was
	 * never called.
	 */
	private static Context mContext;

	private static Random mRandom = new Random(System.currentTimeMillis());

	public static void initialize(Context context) {
		mContext = context;
		MY_PACKAGE_NAME = context.getApplicationInfo().packageName;
	}

	public static String getString(int resId) {
		return mContext.getString(resId);
	}

	public static int random() {
		return mRandom.nextInt();
	}

	public static int random(int n) {
		return mRandom.nextInt(n);
	}

	/**
	 * Result lies in [a, b) and b must exceed a, since nextInt rejects a non-positive bound; a=3,
	 * b=7 gives 3 to 6.
	 */
	public static int random(int a, int b) {
		return random(b - a) + a;
	}

	public static float random(float a, float b) {
		return mRandom.nextFloat() * (b - a) + a;
	}

	public static int booleanToInt(boolean b) {
		return b ? 1 : 0;
	}

	/**
	 * Only exactly 1 maps to true; 2 or -1 give false.
	 */
	public static boolean intToBoolean(int i) {
		return (i == 1);
	}

	/**
	 * Every line gets '\n' appended, so the result ends with a newline even if the file does not;
	 * any IOException gives null.
	 */
	public static String readFileFromSdcard(Context context, String name) {
		try {
			String result = "";
			File file = new File(Environment.getExternalStorageDirectory(), name);
			FileReader reader = new FileReader(file);
			BufferedReader br = new BufferedReader(reader);
			String line;
			while ((line = br.readLine()) != null) {
				result += line + '\n';
			}
			br.close();
			reader.close();
			return result;
		} catch (IOException e) {
			Log.e("", e);
		}
		return null;
	}

	public static String readFile(Context context, String name) {
		try {
			String result = "";
			InputStreamReader reader = new InputStreamReader(context.getAssets().open(name));
			BufferedReader br = new BufferedReader(reader);
			String line;
			while((line = br.readLine()) != null) {
				result += line + '\n';
			}
			br.close();
			reader.close();
			return result;
		} catch (IOException e) {
			Log.e("", e);
		}
		return null;
	}

	/**
	 * Unlike the other readers, a failure returns the text read so far, or "", instead of null.
	 */
	public static String readPrivateFile(Context context, String name) {
		String result = "";
		try {
			InputStreamReader reader = new InputStreamReader(context.openFileInput(name));
			BufferedReader br = new BufferedReader(reader);
			String line;
			while((line = br.readLine()) != null) {
				result += line + '\n';
			}
			br.close();
			reader.close();
		} catch (IOException e) {
			Log.e("", e);
		}
		return result;
	}

	public static void writeFileToSdcard(Context context, String name, String content) {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		writeFile(context, file.getAbsolutePath(), content);
	}

	/**
	 * name is a full path; parent directories are created first, and existing content is replaced
	 * because the stream does not append.
	 */
	public static void writeFile(Context context, String name, String content) {
		try {
			File file = new File(name);
			file.getParentFile().mkdirs();
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
			outputStreamWriter.append(content);
			outputStreamWriter.close();
			fos.close();
		} catch (IOException e) {
			Log.e("", e);
		}
	}

	public static void writePrivateFile(Context context, String name, String content) {
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE));
			outputStreamWriter.write(content);
			outputStreamWriter.close();
		}
		catch (IOException e) {
			Log.e("", e);
		}
	}


	/**
	 * Failing to start the intent, for example when no app handles the market scheme, is only
	 * logged.
	 */
	public static void openMarketToRate(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e("", e);
		}
	}

	/**
	 * Input is milliseconds; minutes never wrap into hours and zero seconds are dropped, so 125000
	 * gives "2m 05s" and 120000 gives "2m ".
	 */
	public static String getDurationString(int duration) {
		duration /= 1000;
		int secs = duration % 60;
		duration /= 60;
		int mins = duration;
		String durationString = "";
		durationString += mins + "m ";
		if (secs > 0) {
			durationString += secs < 10 ? "0" + secs : secs;
			durationString += "s";
		}
		return durationString;
	}

	/**
	 * Input is seconds, not milliseconds; "65" gives "1m 05s", and null or non-integer text gives
	 * "N/A".
	 */
	public static String getDurationString(String durationStr) {
		try {
			int duration = Integer.valueOf(durationStr);
			int secs = duration % 60;
			duration /= 60;
			int mins = duration;
			String durationString = "";
			durationString += mins + "m ";
			if (secs > 0) {
				durationString += secs < 10 ? "0" + secs : secs;
				durationString += "s";
			}
			return durationString;
		} catch (Exception e) {
			return "N/A";
		}
	}

	/**
	 * Negative input is clamped to 0, giving "0:00"; 3725000 gives "1:02:05", and without hours
	 * minutes are unpadded, so 65000 gives "1:05".
	 */
	public static String getClockDurationString(long duration) {
		if (duration < 0)
			duration = 0;
		duration /= 1000;
		long secs = duration % 60;
		duration /= 60;
		long mins = duration % 60;
		duration /= 60;
		long hrs = duration;
		String durationString = "";
		if (hrs > 0) {
			durationString += hrs + ":";
			durationString += mins < 10 ? "0" + mins : mins;
		} else {
			durationString += mins;
		}
		durationString += ":";
		durationString += secs < 10 ? "0" + secs : secs;
		return durationString;
	}

	@SuppressLint("NewApi")
	public static <T> void executeAsyncTask(AsyncTask<Void, Void, T> asyncTask) {
		// From HONEYCOMB on, the thread pool executor lets tasks run in parallel instead of one
		// after another.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			asyncTask.execute();
	}

	/**
	 * The non-greedy group takes the shortest text after the first start match; both fragments are
	 * regex, so special characters need escaping. "<b> hi </b>" with "<b>" and "</b>" gives "hi".
	 * Without Pattern.DOTALL the capture cannot cross a line break.
	 */
	public static String matchRegex(String text, String regexStart, String regexEnd, int flag) {
		String regex = regexStart + "(.*?)" + regexEnd;
		Pattern pattern = Pattern.compile(regex, flag);
		Matcher matcher = pattern.matcher(text);

		if (matcher.find()) {
			return matcher.group(1).trim();
		}
		return null;
	}

	public static String matchRegex(String text, String regexStart, String regexEnd) {
		return matchRegex(text, regexStart, regexEnd, 0);
	}
}
