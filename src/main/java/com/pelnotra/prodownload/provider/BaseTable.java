/*
 * Base for a named table that loads from and writes to a JSON object and saves through a shared
 * DataManager, which must be set before save is called.
 */
package com.pelnotra.prodownload.provider;

import org.json.JSONObject;

public abstract class BaseTable {
	protected DataManager mDataManager;
	
	public abstract String getName();
	public abstract void fromJson(JSONObject json);
	public abstract JSONObject toJson();
	
	public void fromJson(DataManager dataManager, JSONObject json){
		mDataManager = dataManager;
		fromJson(json);
	}
	
	public void save(){
		mDataManager.save();
	}
	
	public void setDataManager(DataManager dataManager){
		mDataManager = dataManager;
	}
}
