package com.cymelin.Hussain;

import android.os.AsyncTask;

/**
 * Reads track information on a worker thread and reports it to its callback on the UI thread:
 * exactly one result call per task, or onCancelled() when the task was cancelled.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {

	final InfoCallback callback;

	InfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onCancelled() {
		// AsyncTask skips onPostExecute for a cancelled task, so this replaces the result call.
		callback.onCancelled();
	}
}
