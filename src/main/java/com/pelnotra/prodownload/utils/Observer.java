/*
 * Callback an Observable calls with itself and each event.
 */
package com.pelnotra.prodownload.utils;

public interface Observer {
	void update(Observable observable, DataEvent event);
}
