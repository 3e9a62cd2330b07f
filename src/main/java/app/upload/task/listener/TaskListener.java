package app.upload.task.listener;

import app.upload.task.UploadTask;

/**
 * Abstract class that defines the callbacks that any listener to an {@link UploadTask} has to
 * implement
 */
public abstract class TaskListener {

	/**
	 * All notifications lock the listener, so callbacks from parallel chunk tasks run one at a
	 * time.
	 */
	public final synchronized void notifyCancelled(UploadTask task) {

		onCancelled(task);
	}

	public final synchronized void notifyFinished(UploadTask task) {

		onFinished(task);
	}

	public final synchronized void notifyQueued(UploadTask task) {

		onQueued(task);
	}

	public final synchronized void notifyStarted(UploadTask task) {

		onStarted(task);
	}

	protected abstract void onCancelled(UploadTask task);

	protected abstract void onFinished(UploadTask task);

	protected abstract void onQueued(UploadTask task);

	protected abstract void onStarted(UploadTask task);
}
