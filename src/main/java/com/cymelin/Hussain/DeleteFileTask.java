package com.cymelin.Hussain;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
public class DeleteFileTask extends AsyncTask<String,Void,Boolean> {

	private final Callback callback;

	public DeleteFileTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; false when the file is missing or could not be deleted.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDone(success);
	}

	public interface Callback {
		void onDone(boolean success);
	}
}
