package app.upload.task;

import sos.upload.request.BaseRequestTask;
import sos.upload.request.ResponseWrapper;
import app.upload.task.listener.TaskListener;

import java.util.concurrent.FutureTask;

/**
 * Class that implements a task to upload a chunk to the server Class exposes different methods to
 * cancel, start the execution.
 */
public class UploadTask extends FutureTask<ResponseWrapper> {

	private BaseRequestTask upload;
	private final TaskListener listener;

	public UploadTask(BaseRequestTask upload, TaskListener listener) {

		super(upload);

		this.upload = upload;
		this.listener = listener;

		if (listener != null) {
			// The listener sees each task as it is built, so tasks are queued in construction
			// order.
			listener.notifyQueued(this);
		}
	}

	public BaseRequestTask getUpload() {

		return upload;
	}

	/**
	 * Public method to cancel the task externally, without informing the listener
	 */
	public boolean cancelTask(boolean mayInterruptIfRunning) {

		// Skips the overridden cancel, so the listener gets no onCancelled; cancelAll relies on
		// this to stop siblings quietly.
		return super.cancel(mayInterruptIfRunning);
	}

	/**
	 * Overriding the parent implementation so that when the task is cancelled the listener can be
	 * informed
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {

		boolean cancelled = super.cancel(mayInterruptIfRunning);

		if (cancelled && listener != null) {

			listener.notifyCancelled(this);
		}

		return cancelled;
	}

	@Override
	public void run() {

		try {

			// A task cancelled before running skips notifyStarted and the request, but
			// notifyFinished still fires from finally.
			if (!isCancelled()) {

				if (listener != null) listener.notifyStarted(this);

				super.run();

			}
		} finally {

			if (listener != null) listener.notifyFinished(this);
		}
	}
}
