/*
 * Models a song with a string bitrate and a string duration, whose stream URL is the remote id.
 * Entities come from a cursor, from explicit values, or from JSON. toJson adds bitrate and
 * duration to the base fields, and the JSON constructor reads them back. Equality compares ids
 * only.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class IyynJsonSongEntity extends SongEntity {
	private static final long serialVersionUID = 1L;

	private String mBitrate;
	private String mDuration;

	public IyynJsonSongEntity(Cursor cursor) {
		// The cursor constructor sets neither bitrate nor duration, so both stay null.
		super(cursor);
	}

	public IyynJsonSongEntity(int id, int type, String title, String artist, String album, String remoteId, String thumbnail,
			String localPath, int status, String bitrate, String duration) {
		super(id, type, title, artist, album, remoteId, null, thumbnail, localPath, status);
		mBitrate = bitrate;
		mDuration = duration;
		// The base got null for the stream URL; it is replaced with the remote id after super
		// returns.
		mStreamUrl = remoteId;
	}

	public IyynJsonSongEntity(int type, String title, String artist, String streamUrl, String bitrate, String duration) {
		// The streamUrl argument fills the remote id slot and so also becomes mStreamUrl; album,
		// thumbnail and local path are null, and the id is -1.
		this(-1, type, title, artist, null, streamUrl, null, null, STATUS_UNKNOWN, bitrate, duration);
	}

	public IyynJsonSongEntity(JSONObject obj) {
		super(obj);

		// JSONObject.put with a null value removes the key, so a null bitrate written by toJson
		// comes back here as an empty string from optString.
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
	 * Sets both extra fields in one call.
	 */
	public void setPleerInfo(String bitrate, String duration) {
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
		return SOURCE_IYYN_JSON;
	}

	@Override
	public boolean equals(Object another) {
		if (another == null || !(another instanceof IyynJsonSongEntity)) {
			return false;
		}
		
		// Only ids are compared; other fields do not matter.
		return ((IyynJsonSongEntity) another).getId() == getId();
	}
}
