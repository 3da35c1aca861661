/*
 * A Goear variant whose stream URL is used as given instead of being built from the remote id.
 * Each constructor calls the parent and then overwrites mStreamUrl, so the override must stay
 * after the super call.
 */
package com.pelnotra.prodownload.model;

import android.database.Cursor;

import org.json.JSONObject;

public class GoearJsonSongEntity extends GoearSongEntity {
	private static final long serialVersionUID = 1L;

	public GoearJsonSongEntity(Cursor cursor) {
		super(cursor);
	}

	public GoearJsonSongEntity(int id, int type, String title, String artist, String singer, String remoteId,
			String thumbnail, String localPath, int status, int bitrate, int playCount, int duration) {
		super(id, type, title, artist, singer, remoteId, thumbnail, localPath, status, bitrate, playCount, duration);
		// Replaces the URL the parent derived from remoteId with remoteId unchanged.
		mStreamUrl = remoteId;
	}

	public GoearJsonSongEntity(int type, String title, String singer, String streamUrl, String thumbnail,
			String localPath, int bitrate, int playCount, int duration) {
		super(type, title, singer, streamUrl, thumbnail, localPath, bitrate, playCount, duration);
		// The parent treats streamUrl as the remote id and builds a URL from it; this puts back
		// the given value.
		mStreamUrl = streamUrl;
	}

	public GoearJsonSongEntity(JSONObject obj) {
		super(obj);
	}

	@Override
	public int getSource() {
		return SOURCE_GOEAR_JSON;
	}
}
