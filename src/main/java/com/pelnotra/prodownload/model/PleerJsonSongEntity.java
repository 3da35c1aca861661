/*
 * Song record for a source whose remote id is also used as the stream URL, adding bitrate and
 * duration strings. Instances come from a cursor, from explicit values, or from JSON that toJson
 * wrote with the base keys plus "bitrate" and "duration". setPleerInfo sets both extras in one
 * call, and equality compares ids only.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class PleerJsonSongEntity extends SongEntity {
	private static final long serialVersionUID = 1L;
	private String mBitrate;
	private String mDuration;

	/**
	 * Bitrate and duration are not in the cursor and stay null.
	 */
	public PleerJsonSongEntity(Cursor cursor) {
		super(cursor);
	}

	public PleerJsonSongEntity(int id, int type, String title, String artist,
			String album, String remoteId, String thumbnail,
			String localPath, int status, String bitrate, String duration) {
		super(id, type, title, artist, album, remoteId, null, thumbnail,
				localPath, status);
		this.mBitrate = bitrate;
		this.mDuration = duration;
		// Overrides the null stream URL passed to super, so streaming uses remoteId directly.
		this.mStreamUrl = remoteId;
	}

	public PleerJsonSongEntity(int type, String title, String artist,
			String remoteId, String bitrate, String duration) {
		// Unlike the other short forms this one takes the artist; album, thumbnail and local path
		// are null and the id is -1.
		this(-1, type, title, artist, null, remoteId, null, null, STATUS_UNKNOWN, bitrate,
				duration);
	}

	public PleerJsonSongEntity(JSONObject json) {
		super(json);
		// The stream URL here comes from the base JSON keys, not from remoteId.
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
		return SOURCE_PLEER_JSON;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof PleerJsonSongEntity)
			return ((PleerJsonSongEntity) o).getId() == getId();
		return false;
	}
}
