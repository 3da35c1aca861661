package com.pelnotra.prodownload.datasource;

import com.pelnotra.prodownload.model.SongEntity;

/**
 * A search source: set a keyword, reset, then ask for one page after another while hasNextList
 * is true. Results reach the observers of the implementing request.
 */
public interface IRequest {
	void setKeyword(String keyword);

	void reset();

	void getNextList();

	boolean hasNextList();

	boolean isReponseFor(SongEntity song);

	void cancel();

	boolean isFirstSearch();

	/**
	 * Blocking, so never on the main thread: looks up the song's stream URL and stores it on the
	 * song. Returns true only when a URL was found.
	 */
	boolean getStreamUrl(SongEntity song);
}
