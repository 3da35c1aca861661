/*
 * Song record for a source whose stream URL is built by prefixing the remote id with a fixed site
 * address, adding bitrate, play count and duration. Instances come from a cursor, explicit values,
 * or JSON written by toJson, which stores bitrate and duration but not the play count. Equality
 * compares ids within this class only.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiskSongEntity extends SongEntity {

	private static final long serialVersionUID = 1L;

	private String mBitrate;
	private int mPlayCount;
	private String mDuration;

	public PoiskSongEntity(Cursor cursor) {
		super(cursor);
	}

	public PoiskSongEntity(int id, int type, String title, String artist,
			String album, String remoteId, String thumbnail,
			String localPath, int status, String bitrate, int playCount,
			String duration) {
		super(id, type, title, artist, album, remoteId, null, thumbnail,
				localPath, status);
		this.mBitrate = bitrate;
		mPlayCount = playCount;
		mDuration = duration;
		// remoteId is appended unchanged, so "/a/b.mp3" yields the site address followed by
		// /a/b.mp3; a null remoteId is appended as the text "null".
		this.mStreamUrl = "http://www.mp3poisk.net" + remoteId;
	}

	public PoiskSongEntity(int type, String title, String remoteId,
			String bitrate, String duration) {
		// Album is "" but artist is null; getAlbum() and getArtist() treat both as empty and
		// return the placeholders.
		this(-1, type, title, null, "", remoteId, null, null, STATUS_UNKNOWN, bitrate, 0,
				duration);
	}

	public PoiskSongEntity(JSONObject json) {
		// The stream URL is taken as stored in JSON and is not prefixed a second time.
		super(json);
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

	public String getBitrate() {
		return mBitrate;
	}

	public void setBitrate(String bitrate) {
		this.mBitrate = bitrate;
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
		return SOURCE_POISK;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof PoiskSongEntity) {
			return ((PoiskSongEntity) o).getId() == getId();
		}
		return false;
	}
}
