package com.pelnotra.prodownload.utils;

import java.util.ArrayList;

/**
 * Hands each event to every observer, in the order they were added.
 */
public class Observable {
	private ArrayList<Observer> mObservers = new ArrayList<Observer>();

	public void addObserver(Observer observer) {
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	public void deleteObserver(Observer observer) {
		mObservers.remove(observer);
	}

	public void notifyObservers(DataEvent event) {
		// A copy, so an observer may add or remove observers while it is told.
		for (Observer observer : new ArrayList<Observer>(mObservers)) {
			observer.update(this, event);
		}
	}
}
