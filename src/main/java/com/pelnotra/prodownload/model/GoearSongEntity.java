/*
 * Models a Goear song with integer bitrate, play count and duration. Its stream URL is built from
 * the remote id, whose extracted segment is appended to a fixed Goear base address. toJson writes
 * the base fields plus bitrate and duration, and the JSON constructor reads back only those two,
 * so play count is lost on a round trip. equals uses instanceof, so a subclass instance with the
 * same id also counts as equal.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;

import com.pelnotra.prodownload.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class GoearSongEntity extends SongEntity {
	private static final long serialVersionUID = 1L;

	private int mBitrate;
	private int mPlayCount;
	private int mDuration;

	public GoearSongEntity(Cursor cursor) {
		// The three Goear fields are not filled from the cursor here and stay 0.
		super(cursor);
	}

	public GoearSongEntity(int id, int type, String title, String artist, String album, String remoteId,
			String thumbnail, String localPath, int status, int bitrate, int playCount, int duration) {
		super(id, type, title, artist, album, remoteId, null, thumbnail, localPath, status);
		mBitrate = bitrate;
		mPlayCount = playCount;
		mDuration = duration;
		// Utils.matchRegex gets the markers "listen/" and "/", and its result becomes the last
		// path segment of the stream URL.
		String linkId = Utils.matchRegex(remoteId, "listen/", "/");
		mStreamUrl = "http://www.goear.com/action/sound/get/" + linkId;
	}

	public GoearSongEntity(int type, String title, String singer, String streamUrl, String thumbnail,
			String localPath, int bitrate, int playCount, int duration) {
		// The streamUrl argument goes into the remote id slot, so the URL is rebuilt from it;
		// singer fills the artist slot and album is empty.
		this(-1, type, title, singer, "", streamUrl, thumbnail, localPath, STATUS_UNKNOWN, bitrate, playCount, duration);
	}

	/**
	 * Sets all three Goear values in one call.
	 */
	public void setGoearInfo(int bitrate, int playcount, int duration) {
		mBitrate = bitrate;
		mPlayCount = playcount;
		mDuration = duration;
	}

	public int getBitrate() {
		return mBitrate;
	}

	public void setBitrate(int kbps) {
		mBitrate = kbps;
	}

	public int getPlayCount() {
		return mPlayCount;
	}

	public void setPlayCount(int count) {
		mPlayCount = count;
	}

	public int getDuration() {
		return mDuration;
	}

	public void setDuration(int duration) {
		mDuration = duration;
	}

	@Override
	public int getSource() {
		return SOURCE_GOEAR;
	}

	public GoearSongEntity(JSONObject obj) {
		super(obj);

		// optInt returns 0 for a missing key, so absent values load as 0 rather than failing.
		mBitrate = obj.optInt("bitrate");
		mDuration = obj.optInt("duration");
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", mId);
		obj.put("title", mTitle);
		obj.put("artist", mArtist);
		obj.put("album", mAlbum);
		obj.put("remoteId", mRemoteId);
		obj.put("streamUrl", mStreamUrl);
		obj.put("thumbnail", mThumbnail);
		obj.put("localPath", mLocalPath);
		obj.put("status", mStatus);
		obj.put("androidId", mAndroidId);
		obj.put("sourceName", getSourceName(getSource()));

		// Other details
		obj.put("bitrate", mBitrate);
		obj.put("duration", mDuration);
		return obj;
	}

	@Override
	public boolean equals(Object another) {
		if (another == null || !(another instanceof GoearSongEntity)) {
			return false;
		}
		
		// Two entities are equal when their ids match, whatever their titles or URLs.
		return ((GoearSongEntity) another).getId() == getId();
	}
}
