/*
 * Models a song from one source: the base SongEntity fields plus a size string, an integer play
 * count and a duration string. Instances come from a database cursor, from explicit values, or
 * from a JSON object. toJson writes the base fields plus songsize and duration, so the JSON
 * constructor restores those two but not the play count, which stays 0. The stream URL is the
 * remote id itself. Equality compares ids only.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class EmpWorldSongEntity extends SongEntity {
	private static final long serialVersionUID = 1L;

	private String mSongSize;
	private int mPlayCount;
	private String mDuration;

	public EmpWorldSongEntity(Cursor cursor) {
		// This constructor leaves size, play count and duration at their Java defaults; it sets
		// none of them.
		super(cursor);
	}

	public EmpWorldSongEntity(int id, int type, String title, String artist, String album, String remoteId,
			String thumbnail, String localPath, int status, String songsize, int playCount, String duration) {
		super(id, type, title, artist, album, remoteId, null, thumbnail, localPath, status);
		mSongSize = songsize;
		mPlayCount = playCount;
		mDuration = duration;
		// The base constructor received null for the stream URL, so it is set here, after super,
		// to the remote id.
		mStreamUrl = remoteId;
	}

	public EmpWorldSongEntity(int type, String title, String remoteId, String songsize) {
		// Builds an entity not yet stored: id -1, STATUS_UNKNOWN, play count 0, and empty strings
		// for the other text fields.
		this(-1, type, title, "", "", remoteId, "", "", STATUS_UNKNOWN, songsize, 0, "");
	}

	public String getSongSize() {
		return mSongSize;
	}

	public void setSongSize(String size) {
		mSongSize = size;
	}

	public int getPlayCount() {
		return mPlayCount;
	}

	public void setPlayCount(int count) {
		mPlayCount = count;
	}

	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String duration) {
		mDuration = duration;
	}

	@Override
	public int getSource() {
		return SOURCE_EMP3WORLD;
	}

	public EmpWorldSongEntity(JSONObject obj) {
		super(obj);

		// optString yields an empty string for a missing key, so these fields are never null after
		// JSON loading.
		mSongSize = obj.optString("songsize");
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
		obj.put("songsize", mSongSize);
		obj.put("duration", mDuration);
		return obj;
	}

	@Override
	public boolean equals(Object another) {
		if (another == null || !(another instanceof EmpWorldSongEntity)) {
			return false;
		}
		
		// Only ids are compared, so two unsaved entities, both with id -1, are equal even when
		// their titles differ.
		return ((EmpWorldSongEntity) another).getId() == getId();
	}
}
