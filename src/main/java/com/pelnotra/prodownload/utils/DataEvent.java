package com.pelnotra.prodownload.utils;

/**
 * A command and its optional payload, passed from an Observable to its observers.
 */
public class DataEvent {
	private Command mCommand;
	private Object mData;

	public DataEvent(Command command) {
		this(command, null);
	}

	public DataEvent(Command command, Object data) {
		mCommand = command;
		mData = data;
	}

	public Command getCommand() {
		return mCommand;
	}

	public Object getData() {
		return mData;
	}
}
