/*
 * Single shared store that loads every registered table from one JSON file at startup and writes
 * them all back together on each save. initialize must run first: it records the context and path,
 * registers each table under its getName and links the table back to this manager. It then reads
 * the file, whose top-level "data" object holds one entry per table name.
 */
package com.pelnotra.prodownload.provider;

import android.content.Context;

import com.pelnotra.prodownload.utils.Log;
import com.pelnotra.prodownload.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class DataManager {
	private Context mContext;
	private String mDataPath;
	
	/**
	 * Created eagerly, so getInstance never returns null, but the context and path stay null until
	 * initialize runs.
	 */
	private static DataManager INSTANCE = new DataManager();
	public static DataManager getInstance(){
		return INSTANCE;
	}
	
	private DataManager(){}
	
	private HashMap<String, BaseTable> mTables = new HashMap<String, BaseTable>();
	
	public void initialize(Context context, String dataPath, BaseTable[] tables) {
		mContext = context;
		mDataPath = dataPath;
		
		for (BaseTable table : tables) {
			mTables.put(table.getName(), table);
			table.setDataManager(this);
		}
		
		//Read from sdcard
		try {
			String data = Utils.readFileFromSdcard(mContext, mDataPath);
			JSONObject json = new JSONObject(data);
			json = json.getJSONObject("data");
			
			Iterator<String> itr = json.keys();
			while(itr.hasNext()){
				String key = itr.next();
				BaseTable table = mTables.get(key);
				table.fromJson(json.getJSONObject(key));
			}
		} catch (Exception e) {
			Log.e("", e);
		}
	}
	
	public BaseTable getTable(String tableName){
		return mTables.get(tableName);
	}
	
	/**
	 * Each call serialises every registered table and overwrites the whole file; HashMap order
	 * means the order of tables in the file is not fixed.
	 */
	public void save(){
		try {
			JSONObject json = new JSONObject();
			JSONObject data = new JSONObject();
			for (String tableName : mTables.keySet()) {
				BaseTable table = mTables.get(tableName);
				data.put(table.getName(), table.toJson());
			}
			json.put("data", data);
			String jsonStr = json.toString();
			Utils.writeFileToSdcard(mContext, mDataPath, jsonStr);
		} catch (Exception e) {
			Log.e("", e);
		}
	}
}
