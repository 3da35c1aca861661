/*
 * Song record for a source whose remote id doubles as the stream URL, adding a size string, a play
 * count and a duration. It is built from a cursor, from explicit values, or from JSON that toJson
 * produced. The JSON form carries "songsize" and "duration" but not the play count, so a round
 * trip resets that count to 0. Equality compares ids within this class only.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class OlimpzSongEntity extends SongEntity {

	private static final long serialVersionUID = 1L;

	private String mSongSize;
	private int mPlayCount;
	private String mDuration;

	/**
	 * Size and duration stay null here and the play count stays 0.
	 */
	public OlimpzSongEntity(Cursor cursor) {
		super(cursor);
	}

	public OlimpzSongEntity(int id, int type, String title, String artist,
			String album, String remoteId, String thumbnail,
			String localPath, int status, String songSize, int playCount,
			String duration) {
		super(id, type, title, artist, album, remoteId, null, thumbnail,
				localPath, status);
		this.mSongSize = songSize;
		mPlayCount = playCount;
		mDuration = duration;
		// Set after super(...), which was given null, so with this constructor the stream URL
		// always mirrors remoteId.
		this.mStreamUrl = remoteId;
	}

	public OlimpzSongEntity(int type, String title, String remoteId,
			String songsize) {
		// Empty strings rather than nulls; getArtist() and getAlbum() still fall back to the
		// unknown placeholders for them.
		this(-1, type, title, "", "", remoteId, "", "", STATUS_UNKNOWN, songsize, 0, "");
	}

	public OlimpzSongEntity(JSONObject json) {
		super(json);
		mSongSize = json.optString("songsize");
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
		out.put("songsize", mSongSize);
		out.put("duration", mDuration);
		return out;
	}

	public String getSongSize() {
		return mSongSize;
	}

	public void setSongSize(String songSize) {
		this.mSongSize = songSize;
	}

	public int getPlayCount() {
		return mPlayCount;
	}

	public void setPlayCount(int playCount) {
		this.mPlayCount = playCount;
	}

	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String duration) {
		this.mDuration = duration;
	}

	@Override
	public int getSource() {
		return SOURCE_OLIMPZ;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof OlimpzSongEntity) {
			return ((OlimpzSongEntity) o).getId() == getId();
		}
		return false;
	}
}
