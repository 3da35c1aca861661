/*
 * Song record for one search source that adds bitrate and duration strings to the shared
 * SongEntity fields. Instances come from a database cursor, from explicit values, or from a JSON
 * object written by toJson, which emits the base keys plus "bitrate" and "duration". Equality and
 * the inherited hashCode both rest on the id alone.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class KogouJsonSongEntity extends SongEntity {

	private static final long serialVersionUID = 1L;
	private String mBitrate;
	private String mDuration;

	/**
	 * Bitrate and duration are not read from the cursor and stay null.
	 */
	public KogouJsonSongEntity(Cursor cursor) {
		super(cursor);
	}

	public KogouJsonSongEntity(int id, int type, String title, String artist,
			String album, String remoteId, String thumbnail,
			String localPath, int status, String bitrate, String duration) {
		// No stream URL is passed, so hasStreamUrl() stays false until setStreamUrl is called.
		super(id, type, title, artist, album, remoteId, null, thumbnail,
				localPath, status);
		this.mBitrate = bitrate;
		this.mDuration = duration;
	}

	public KogouJsonSongEntity(int type, String title, String remoteId,
			String bitrate, String duration) {
		// Id -1 and STATUS_UNKNOWN mark an entry without stored values; artist, album, thumbnail
		// and local path are null.
		this(-1, type, title, null, null, remoteId, null, null, STATUS_UNKNOWN, bitrate,
				duration);
	}

	public KogouJsonSongEntity(JSONObject json) {
		super(json);
		// Missing keys read as empty strings here, not null.
		mBitrate = json.optString("bitrate");
		mDuration = json.optString("duration");
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject out = new JSONObject();
		out.put("id", mId);
		out.put("title", mTitle);
		out.put("artist", mArtist);
		out.put("album", mAlbum);
		out.put("remoteId", mRemoteId);
		out.put("streamUrl", mStreamUrl);
		out.put("thumbnail", mThumbnail);
		out.put("localPath", mLocalPath);
		out.put("status", mStatus);
		out.put("androidId", mAndroidId);
		out.put("sourceName", SongEntity.getSourceName(getSource()));
		out.put("bitrate", mBitrate);
		out.put("duration", mDuration);
		return out;
	}

	public void setPleerInfo(String bitrate, String duration) {
		mBitrate = bitrate;
		mDuration = duration;
	}

	public String getBitrate() {
		return mBitrate;
	}

	public void setBitrate(String bitrate) {
		mBitrate = bitrate;
	}

	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String duration) {
		mDuration = duration;
	}

	@Override
	public int getSource() {
		return SOURCE_KOGOU_JSON;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof KogouJsonSongEntity)
			return ((KogouJsonSongEntity) o).getId() == getId();
		return false;
	}
}
