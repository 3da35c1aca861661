/*
 * Base for controllers that relay events. Each one keeps the context, the DataManager singleton
 * and its own Observable. update forwards any event it receives from an observed source to this
 * controller's observers, so a subclass registered on other observables rebroadcasts them.
 * Subclasses that override update call it to keep that forwarding.
 */
package com.pelnotra.prodownload.controller;

import android.content.Context;

import com.pelnotra.prodownload.provider.DataManager;
import com.pelnotra.prodownload.utils.Command;
import com.pelnotra.prodownload.utils.DataEvent;
import com.pelnotra.prodownload.utils.Observable;
import com.pelnotra.prodownload.utils.Observer;

abstract class DataController implements Observer {
    protected Context mContext;
    protected DataManager mDataManager;
    protected Observable mNotifier = new Observable();

    public DataController(Context context) {
        mContext = context;
        mDataManager = DataManager.getInstance();
    }

    public Observable getNotifier() {
        return mNotifier;
    }

    /**
     * Wraps the command and its payload in one DataEvent; the payload may be null.
     */
    public void notifyObservers(Command command, Object data) {
		DataEvent event = new DataEvent(command, data);
        mNotifier.notifyObservers(event);
	}
	
	public void notifyObservers(DataEvent event) {
		mNotifier.notifyObservers(event);
	}
	
	public void addObserver(Observer o) {
		mNotifier.addObserver(o);
	}
	
	public void deleteObserver(Observer o) {
		mNotifier.deleteObserver(o);
	}
	
	@Override
	public void update(Observable observable, DataEvent event) {
		
		notifyObservers(event);
	}
}
