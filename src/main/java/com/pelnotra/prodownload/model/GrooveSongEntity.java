/*
 * Models a song with only the base fields and exposes them through plain accessors. Artist and
 * album getters substitute placeholders for empty values. fromJson turns one JSON search result,
 * keyed by Constant names, into a remote entity and returns null when a required key is missing.
 * toJson and the JSON constructor form a separate round trip that writes and reads the base field
 * names. equals and hashCode both use only the id, so equal entities hash alike.
 */
package com.pelnotra.prodownload.model;

import android.text.TextUtils;

import com.pelnotra.prodownload.utils.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class GrooveSongEntity extends SongEntity {
	private static final long serialVersionUID = 1L;
	/**
	 * TYPE_REMOTE marks entities built by fromJson; TYPE_LOCAL is the other value of the type
	 * field.
	 */
	public static final int TYPE_REMOTE = 0;
	public static final int TYPE_LOCAL = 1;

	/**
	 * These declarations hide any same-named constants in SongEntity, so inside this class
	 * STATUS_UNKNOWN means -1.
	 */
	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_DOWNLOADED = 2;
	public static final int STATUS_ARCHIVED = 3;
	public static final int STATUS_ERROR = 4;

	public GrooveSongEntity(int id, int type, String title, String artist, String album, String groovesharkId,
			String streamUrl, String thumbnail, String localPath, int status) {
		super(id, type, title, artist, album, groovesharkId, streamUrl, thumbnail, localPath, status);
	}

	public GrooveSongEntity(int type, String title, String artist, String album, String groovesharkId,
			String streamUrl, String thumbnail, String localPath) {
		// Creates an unsaved entity with id -1 and this class's STATUS_UNKNOWN.
		this(-1, type, title, artist, album, groovesharkId, streamUrl, thumbnail, localPath, STATUS_UNKNOWN);
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getArtist() {
		// A null or empty artist is reported as UNKNOWN_ARTIST, but the field keeps its raw value,
		// which toJson writes as is.
		if (!TextUtils.isEmpty(mArtist))
			return mArtist;
		else
			return UNKNOWN_ARTIST;
	}

	public void setArtist(String artist) {
		mArtist = artist;
	}

	public String getAlbum() {
		// Same rule as for the artist: a null or empty album shows UNKNOWN_ALBUM.
		if (!TextUtils.isEmpty(mAlbum))
			return mAlbum;
		else
			return UNKNOWN_ALBUM;
	}

	public void setAlbum(String album) {
		mAlbum = album;
	}

	public String getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
	}

	public String getLocalPath() {
		return mLocalPath;
	}

	public void setLocalPath(String localPath) {
		mLocalPath = localPath;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public String getStreamUrl() {
		return mStreamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		mStreamUrl = streamUrl;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	/**
	 * Title, id and thumbnail use getString and throw JSONException when missing; the catch turns
	 * that into a null return, so callers must check for null. Artist and album may be JSON null
	 * and then become Java null.
	 */
	public static GrooveSongEntity fromJson(JSONObject obj) {
		GrooveSongEntity item = null;
		try {
			String title = obj.getString(Constant.GROOVESHARK_TITLE);
			String artist = obj.isNull(Constant.GROOVESHARK_ARTIST) ? null : obj.getString(Constant.GROOVESHARK_ARTIST);
			String album = obj.isNull(Constant.GROOVESHARK_ALBUM) ? null : obj.getString(Constant.GROOVESHARK_ALBUM);
			String id = obj.getString(Constant.GROOVESHARK_ID);

			String thumbnail = obj.getString(Constant.GROOVESHARK_THUMBNAIL);
			// An empty thumbnail or "default.png" becomes "album.png" before the prefix is added:
			// "" gives ".../80_album.png", while "123.jpg" gives ".../80_123.jpg".
			if (TextUtils.isEmpty(thumbnail) || thumbnail.equals("default.png"))
				thumbnail = "album.png";
			thumbnail = "http://images.gs-cdn.net/static/albums/80_" + thumbnail;

			// Stream URL and local path start as null; the id read above is stored as the remote
			// id.
			item = new GrooveSongEntity(TYPE_REMOTE, title, artist, album, id, null, thumbnail, null);
		} catch (JSONException e) {
			item = null;
		}

		return item;
	}

	/**
	 * Returns the id widened to long.
	 */
	protected long getCompareValue() {
		return mId;
	}

	@Override
	public boolean equals(Object another) {
		if (another == null || !(another instanceof GrooveSongEntity)) {
			return false;
		}
		
		return ((GrooveSongEntity) another).getId() == getId();
	}

	@Override
	public int hashCode() {
		// Returns the id, the same field equals compares, which keeps equal entities in the same
		// hash bucket.
		return mId;
	}

	@Override
	public int getSource() {
		return SOURCE_GROOVE;
	}

	public GrooveSongEntity(JSONObject obj) {
		super(obj);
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
		return obj;
	}
}
