/*
 * Holds songs in memory keyed by id, plus a meta counter that hands out new ids. DataManager
 * passes in this table's JSON object on load and calls toJson on save. Each mutating method
 * changes the map and then calls save, which rewrites the whole data file. Songs are split by
 * status into a library view and a download view, each offered as a count and a paged list, newest
 * ids first.
 */
package com.pelnotra.prodownload.provider;

import android.annotation.SuppressLint;

import com.pelnotra.prodownload.model.EmpWorldSongEntity;
import com.pelnotra.prodownload.model.GoearJsonSongEntity;
import com.pelnotra.prodownload.model.GoearSongEntity;
import com.pelnotra.prodownload.model.GrooveSongEntity;
import com.pelnotra.prodownload.model.IyynJsonSongEntity;
import com.pelnotra.prodownload.model.JamendoJsonSongEntity;
import com.pelnotra.prodownload.model.KogouJsonSongEntity;
import com.pelnotra.prodownload.model.OlimpzSongEntity;
import com.pelnotra.prodownload.model.PleerJsonSongEntity;
import com.pelnotra.prodownload.model.PoiskSongEntity;
import com.pelnotra.prodownload.model.SongEntity;
import com.pelnotra.prodownload.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicTable extends BaseTable {
	public static final String TABLE_NAME = "music";
	private Meta mMeta;
	
	@SuppressLint("UseSparseArrays")
	private TreeMap<Integer, SongEntity> mSongs;
	
	public MusicTable() {
		mMeta = new Meta();
		// Reverse order makes every iteration run from the highest id down, so the newest songs
		// come first in counts, pages and id lists.
		mSongs = new TreeMap<Integer, SongEntity>(Collections.reverseOrder());
	}
	
	@Override
	public String getName() {
		return TABLE_NAME;
	}

	@Override
	public void fromJson(JSONObject json) {
		try{
			readMetaData(json);
			readData(json);
		} catch (Exception e){
			Log.e("", e);
		}
	}

	private void readMetaData(JSONObject json) throws JSONException{
		JSONObject meta = json.getJSONObject("meta");
		// The stored id is the next id to hand out, not the last one used.
		mMeta.id = meta.getInt("id");
	}
	
	private void readData(JSONObject json) throws JSONException{
		JSONObject data = json.getJSONObject("data");
		Iterator<String> itr = data.keys();
		while(itr.hasNext()){
			// The JSON key only locates the item; the map key below comes from the entity's own
			// getId.
			Integer key = Integer.parseInt(itr.next());
			JSONObject item = data.getJSONObject(key.toString());
			// The sourceName string picks which entity subclass parses the item; a source not
			// matched below leaves songEntity null and the item is dropped.
			int source = SongEntity.getSource(item.getString("sourceName"));
			
			// This inner try lets an entity that fails to build be logged and skipped while the
			// remaining items still load.
			try{
				SongEntity songEntity = null;
				if(source == SongEntity.SOURCE_GOEAR){
					songEntity = new GoearSongEntity(item);
				} else if(source == SongEntity.SOURCE_GOEAR_JSON){
					songEntity = new GoearJsonSongEntity(item);
				} else if(source == SongEntity.SOURCE_IYYN_JSON){
					songEntity = new IyynJsonSongEntity(item);
				} else if (source == SongEntity.SOURCE_EMP3WORLD) {
					songEntity = new EmpWorldSongEntity(item);
				} else if(source == SongEntity.SOURCE_JAMENDO_JSON){
					songEntity = new JamendoJsonSongEntity(item);
				} else if(source == SongEntity.SOURCE_PLEER_JSON){
					songEntity = new PleerJsonSongEntity(item);
				} else if(source == SongEntity.SOURCE_KOGOU_JSON){
					songEntity = new KogouJsonSongEntity(item);
				} else if (source == SongEntity.SOURCE_OLIMPZ) {
					songEntity = new OlimpzSongEntity(item);
				} else if (source == SongEntity.SOURCE_POISK) {
					songEntity = new PoiskSongEntity(item);
				} else if (source == SongEntity.SOURCE_GROOVE) {
					songEntity = new GrooveSongEntity(item);
				}
				
				if (songEntity != null) {
					mSongs.put(songEntity.getId(), songEntity);
				}
			} catch (Exception e){
				Log.e("", e);
			}
		}
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try{
			// Both parts write into the same object, so if writeData throws, the returned JSON
			// still holds the meta part.
			writeMeraData(json);
			writeData(json);
		} catch (Exception e){
			Log.e("", e);
		}
		return json;
	}
	
	private void writeMeraData(JSONObject json) throws JSONException{
		JSONObject meta = new JSONObject();
		meta.put("id", mMeta.id);
		json.put("meta", meta);
	}
	
	private void writeData(JSONObject json) throws JSONException{
		JSONObject data = new JSONObject();
		// Keys are written as decimal strings, the form readData parses back with
		// Integer.parseInt.
		for (Integer key : mSongs.keySet()) {
			data.put(key.toString(), mSongs.get(key).toJson());
		}
		json.put("data", data);
	}
	
	private class Meta{
		public int id;
	}

	/**
	 * Post-increment: with meta id 5 the caller gets 5 and the counter becomes 6, which the
	 * following save persists.
	 */
	private int getNewSongId(){
		return this.mMeta.id++;
	}
	
	/**
	 * The song is marked local and given a fresh id, replacing any id it carried; the returned
	 * value is the same object just stored.
	 */
	public SongEntity addNewSong(SongEntity songEntity){
		int id = getNewSongId();
		songEntity.setId(id);
		songEntity.setType(SongEntity.TYPE_LOCAL);
		mSongs.put(id, songEntity);
		save();
		return getOneSong(id);
	}
	
	/**
	 * Only local path, status and Android id are copied onto the stored song; its other fields
	 * stay as they were. An unknown id is ignored and nothing is saved.
	 */
	public void updateSong(int songId, SongEntity song){
		SongEntity orgSong = mSongs.get(songId);
		if(orgSong != null){
			orgSong.setLocalPath(song.getLocalPath());
			orgSong.setStatus(song.getStatus());
			orgSong.setAndroidId(song.getAndroidId());
			save();
		}
	}
	
	public void clearLibrary(){
		// Matching ids are collected first and removed afterwards, since removing from mSongs
		// while iterating its key set would throw ConcurrentModificationException.
		ArrayList<Integer> delSongIds = new ArrayList<Integer>();
		for (Integer songId : mSongs.keySet()) {
			if(libraryCondition(mSongs.get(songId))){
				delSongIds.add(songId);
			}
		}
		
		for (Integer songId : delSongIds) {
			mSongs.remove(songId);
		}
		save();
	}
	
	public void deleteSong(int songId){
		mSongs.remove(songId);
		save();
	}
	
	private static final int CONDITION_DOWNLOAD = 0;
	private static final int CONDITION_LIBRARY = 1;
	
	private int getCount(int condition){
		int count = 0;
		for (Integer id : mSongs.keySet()) {
			if (checkSongCondition(mSongs.get(id), condition)) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Paging counts only matching songs: with start 10 and length 5 it skips the first ten matches
	 * in newest-first order and returns the next five, or fewer if matches run out.
	 */
	private ArrayList<SongEntity> getSongs(int condition, int start, int length){
		LinkedList<SongEntity> result = new LinkedList<SongEntity>();
		// position among the songs matching the condition
		int index = 0;
		for (Integer id : mSongs.keySet()) {
			SongEntity song = mSongs.get(id);
			if(checkSongCondition(song, condition)){
				if(index >= start){
					result.add(song);
					if(result.size() >= length){
						break;
					}
				}
				index++;
			}
		}
		return new ArrayList<SongEntity>(result);
	}
	
	/**
	 * An unknown condition matches no song, so its count is zero and its page empty.
	 */
	private boolean checkSongCondition(SongEntity song, int condition){
		switch (condition) {
		case CONDITION_DOWNLOAD:
			return downloadCondition(song);
		case CONDITION_LIBRARY:
			return libraryCondition(song);
		}
		return false;
	}
	
	/**
	 * This is the exact complement of libraryCondition. Downloaded or archived means library, anything else
	 * means download.
	 */
	private boolean downloadCondition(SongEntity song){
		return song.getStatus() != SongEntity.STATUS_ARCHIVED
				&& song.getStatus() != SongEntity.STATUS_DOWNLOADED;
	}
	
	private boolean libraryCondition(SongEntity song){
		return song.getStatus() == SongEntity.STATUS_ARCHIVED
				|| song.getStatus() == SongEntity.STATUS_DOWNLOADED;
	}
	
	public int getDownloadingCount(){
		return getCount(CONDITION_DOWNLOAD);
	}
	
	public ArrayList<SongEntity> getDownloadingSongs(int start, int length){
		return getSongs(CONDITION_DOWNLOAD, start, length);
	}
	
	public int getLibraryCount(){
		return getCount(CONDITION_LIBRARY);
	}
	
	public ArrayList<SongEntity> getLibrarySongs(int start, int length){
		return getSongs(CONDITION_LIBRARY, start, length);
	}
	
	public SongEntity getOneSong(int id){
		return mSongs.get(id);
	}
	
	/**
	 * Android ids of library songs, newest first, unboxed into a primitive array.
	 */
	public long[] getLibraryIds(){
		ArrayList<Long> result = new ArrayList<Long>();
		for (Integer id : mSongs.keySet()) {
			SongEntity song = mSongs.get(id);
			if(checkSongCondition(song, CONDITION_LIBRARY)){
				result.add(song.getAndroidId());
			}
		}
		
		long[] arrResult = new long[result.size()];
		int index = 0;
		for (long r : result) {
			arrResult[index++] = r;
		}
		
		return arrResult;
	}
}
