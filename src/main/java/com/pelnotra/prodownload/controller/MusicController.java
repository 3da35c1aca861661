/*
 * Runs song searches across the music request sources and keeps the songs received so far. The
 * constructor registers this controller on each request from getMusicRequests. search cancels
 * active requests if a search is still flagged, resets them with the new keyword, clears the song
 * list and asks for the first page. Pages arrive through update, which appends them, clears the
 * searching flag and relays them to observers. getStreamUrl hands stream lookups to the request
 * that claims a song.
 */
package com.pelnotra.prodownload.controller;

import android.content.Context;

import com.pelnotra.prodownload.datasource.BaseRequest;
import com.pelnotra.prodownload.datasource.RequestFactory;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.DataEvent;
import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.Observable;

import java.util.ArrayList;

public class MusicController extends DataController {
    /**
     * Set by search and cleared when any page arrives.
     */
    private boolean mSearching;
    private String mKeyword;
    private int mCurrentRequestIndex;
    private ArrayList<SongEntity> mSongs = new ArrayList<SongEntity>();

    public MusicController(Context contex) {
        super(contex);

        ArrayList<BaseRequest> requests = RequestFactory.getMusicRequests();
        for (BaseRequest request : requests) {
            request.addObserver(this);
        }
    }

    /**
     * Returns a copy, so callers can keep it while later pages are appended.
     */
    public ArrayList<SongEntity> getAllSongs() {
        return new ArrayList<SongEntity>(mSongs);
    }

    public void search(String keyword) {
        // Active requests are cancelled only when an earlier search has not yet delivered a page.
        if (isSearching()) {
            ArrayList<BaseRequest> requests = RequestFactory.getActiveRequests();
            for (BaseRequest request : requests) {
                request.cancel();
            }
        }
        mSearching = true;
        mKeyword = keyword;
        mSongs.clear();

        ArrayList<BaseRequest> requests = RequestFactory.getActiveRequests();
        for (BaseRequest request : requests) {
            request.reset();
            request.setKeyword(keyword);
        }

        notifyObservers(Command.CLEAR_LIST, null);

        getNextList();
    }

    /**
     * Asks one request for its next page, starting at mCurrentRequestIndex and moving round the
     * active list past requests that have already searched and have no more pages. With three
     * requests, request 0 exhausted and request 1 ready, the index becomes 1 and request 1 is
     * asked. The index stays on the chosen request, so the next call asks it again until it runs
     * out.
     */
    public void getNextList() {
        if (hasNextList()) {
            ArrayList<BaseRequest> requests = RequestFactory.getActiveRequests();
            BaseRequest request = requests.get(mCurrentRequestIndex);
            // The loop ends because hasNextList has just found at least one request that
            // qualifies.
            while (!request.isFirstSearch() && !request.hasNextList()) {    //find the next request who can provide song data
                mCurrentRequestIndex = (mCurrentRequestIndex + 1) % requests.size();
                request = requests.get(mCurrentRequestIndex);
            }

            request.getNextList();
        }
    }

    /**
     * True while any active request has not searched yet or still has pages.
     */
    public boolean hasNextList() {
        boolean hasNextList = false;
        ArrayList<BaseRequest> requests = RequestFactory.getActiveRequests();
        for (BaseRequest request : requests) {
            if (request.isFirstSearch() || request.hasNextList()) {
                hasNextList = true;
                break;
            }
        }

        return hasNextList;
    }

    /**
     * IYYN JSON and GoEar songs return true with no lookup. Kogou JSON and Groove songs go to the
     * first active request that claims the song, and its result is returned; if no request claims
     * it, the result stays true. Any other source is logged and gives false.
     */
    public boolean getStreamUrl(SongEntity songEntity) {
        boolean result = true;
        if (songEntity.getSource() == SongEntity.SOURCE_IYYN_JSON || songEntity.getSource() == SongEntity.SOURCE_GOEAR) {
            // no lookup needed for these sources
        } else if (songEntity.getSource() == SongEntity.SOURCE_KOGOU_JSON) {
            ArrayList<BaseRequest> requests = RequestFactory.getActiveRequests();
            for (BaseRequest request : requests) {
                if (request.isReponseFor(songEntity)) {
                    result = request.getStreamUrl(songEntity);
                    break;
                }
            }

        } else if (songEntity.getSource() == SongEntity.SOURCE_GROOVE) {
            ArrayList<BaseRequest> requests = RequestFactory.getActiveRequests();
            for (BaseRequest request : requests) {
                if (request.isReponseFor(songEntity)) {
                    result = request.getStreamUrl(songEntity);
                    break;
                }
            }
        } else {
            Log.e("unknown source: " + songEntity.getSource());
            result = false;
        }

        return result;
    }

    public boolean isSearching() {
        return mSearching;
    }

    public void setSearching(boolean searching) {
        mSearching = searching;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setKeyword(String keyword) {
        mKeyword = keyword;
    }

    /**
     * Observers receive two events per page: UPDATE_SONG_LIST from the case below, then the
     * original RECEIVED_SONG_LIST through the parent's forwarding. Every other command is only
     * forwarded.
     */
    @Override
    public void update(Observable observable, DataEvent event) {
        switch (event.getCommand()) {
            case RECEIVED_SONG_LIST: {
                mSearching = false;
                @SuppressWarnings("unchecked")
                ArrayList<SongEntity> songs = (ArrayList<SongEntity>) event.getData();
                mSongs.addAll(songs);
                notifyObservers(Command.UPDATE_SONG_LIST, event.getData());
            }
            break;
            default:
                break;
        }
        super.update(observable, event);
    }
}
