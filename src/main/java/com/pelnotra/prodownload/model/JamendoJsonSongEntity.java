/*
 * Models a Jamendo song with a string bitrate and a string duration. The stream URL is both the
 * remote id and the playback URL. toJson adds bitrate and duration to the base fields, and the
 * JSON constructor reads them back. The cursor constructor leaves both extra fields null. Equality
 * compares ids only.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class JamendoJsonSongEntity extends SongEntity {
	private static final long serialVersionUID = 1L;

	private String mBitrate;
	private String mDuration;

	public JamendoJsonSongEntity(Cursor cursor) {
		super(cursor);
	}

	public JamendoJsonSongEntity(int id, int type, String title, String artist, String album, String streamUrl, String thumbnail,
			String localPath, int status, String bitrate, String duration) {
		super(id, type, title, artist, album, streamUrl, null, thumbnail, localPath, status);
		mBitrate = bitrate;
		mDuration = duration;
		mStreamUrl = streamUrl;
	}

	public JamendoJsonSongEntity(int type, String title, String artist, String album, String streamUrl, String thumbnail,
			String duration) {
		// The short form leaves the bitrate and local path null and uses id -1 with
		// STATUS_UNKNOWN.
		this(-1, type, title, artist, album, streamUrl, thumbnail, null, STATUS_UNKNOWN, null, duration);
	}

	public JamendoJsonSongEntity(JSONObject obj) {
		super(obj);

		// A missing or null-removed key reads back as an empty string, so a null bitrate becomes
		// "" after a JSON round trip.
		mBitrate = obj.optString("bitrate");
		mDuration = obj.optString("duration");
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

	/**
	 * Sets both extra fields together.
	 */
	public void setJamendoInfo(String bitrate, String duration) {
		mBitrate = bitrate;
		mDuration = duration;
	}

	public String getBitrate() {
		return mBitrate;
	}

	public void setBitrate(String kbps) {
		mBitrate = kbps;
	}

	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String duration) {
		mDuration = duration;
	}

	@Override
	public int getSource() {
		return SOURCE_JAMENDO_JSON;
	}

	@Override
	public boolean equals(Object another) {
		if (another == null || !(another instanceof JamendoJsonSongEntity)) {
			return false;
		}
		
		// Entities are equal when ids match; two unsaved ones with id -1 compare equal.
		return ((JamendoJsonSongEntity) another).getId() == getId();
	}
}
