/*
 * Tracks one file's chunk tasks and turns their lifecycle events into FileUploadListener calls.
 * Tasks register through onQueued as each UploadTask is built, and creation is reported once all
 * chunkCount tasks have registered. Each finished task adds its bytes and time to shared totals
 * and advances progress through the remaining counter. An execution failure that arrives before
 * any chunk has returned a response cancels every registered task and is reported once. All hooks
 * are reached through TaskListener's synchronized notify methods, so they are serialized on the
 * listener's lock.
 */
package app.upload.task.listener;

import android.util.Log;

import com.campmobile.core.sos.library.common.LoggingType;

import upload.callback.FileUploadListener;
import app.model.TransferStats;
import sos.upload.request.ResponseWrapper;
import app.sos.core.Sos;
import app.upload.task.UploadTask;
import app.network.DeviceInfo;
import app.network.SosLogParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ChunkUploadListener extends TaskListener {

	private static final String TAG = ChunkUploadListener.class.getSimpleName();

	private int chunkCount;
	private List<UploadTask> tasks;
	private AtomicBoolean started;
	private AtomicBoolean completed;
	private AtomicBoolean failureReported;
	private AtomicBoolean stopped;
	private AtomicInteger remaining;

	private TransferStats transferStats;
	private FileUploadListener callback;

	public ChunkUploadListener(int chunkCount, FileUploadListener callback) {

		this.chunkCount = chunkCount;

		stopped = new AtomicBoolean(false);
		started = new AtomicBoolean(false);
		completed = new AtomicBoolean(false);
		failureReported = new AtomicBoolean(false);
		// Counts chunks not yet finished; chunkCount minus this value is the number done.
		remaining = new AtomicInteger(chunkCount);
		tasks = Collections.synchronizedList(new ArrayList<UploadTask>());
		transferStats = new TransferStats();

		this.callback = callback;
	}

	private void cancelAll() {

		for (UploadTask task : tasks) {

			// cancelTask skips notifyCancelled, so cancelling the sibling tasks here does not
			// trigger onCancelled.
			task.cancelTask(true);
		}
	}

	@Override
	public void onCancelled(UploadTask task) {

		// failureReported makes onComplete fire at most once, however many tasks are cancelled.
		if (!failureReported.getAndSet(true) && callback != null) {

			callback.onComplete();

		}
	}

	@Override
	protected void onFinished(UploadTask task) {

		try {

			// A task cancelled before it ran still reaches this point through the finally block in
			// UploadTask.run. get then throws CancellationException, which is ignored below.
			ResponseWrapper response = task.get();
			TransferStats taskStats = response.getTransferStats();

			transferStats.addTransferBytes(taskStats.getTransferByteSize());
			transferStats.addTimeMillis(taskStats.getTransferTimeMillis());

			// Once any chunk has returned a response, later execution failures are only logged as
			// warnings.
			stopped.set(true);

			if (callback != null) {

				// The decrement comes first so the count includes this chunk: with 4 chunks, the
				// first one to finish reports 1 of 4.
				callback.onFileUploadProgress(chunkCount - remaining.decrementAndGet(), chunkCount, taskStats);
			}

			Log.i(TAG, String.format("========== [ CHUNK UPLOAD UPLOADING (%d/%d) ] ==========", chunkCount
				- remaining.get(), chunkCount));

			if (remaining.get() <= 0) {

				Log.i(TAG, "========== [ CHUNK UPLOAD SUCCESS ] ==========");
			}
		}

		catch (CancellationException | InterruptedException e) {

			// cancelled or interrupted chunks are ignored
		}

		catch (ExecutionException e) {

			if (!stopped.get()) {

				Log.e(TAG, DeviceInfo.getStackTrace(e));

				cancelAll();

				if (!completed.getAndSet(true) && callback != null) {

					callback.onUploadFailure(task.getUpload().getRequestId(), e);
				}

				Sos.dispatchLog(
					LoggingType.ERROR,
					SosLogParams.buildErrorLog(
						task.getUpload(),
						e));

			}

			else {

				Log.w(TAG, DeviceInfo.getStackTrace(e));
			}
		}
	}

	@Override
	public void onQueued(UploadTask task) {

		tasks.add(task);

		if (tasks.size() == chunkCount) {

			if (callback != null) callback.onCreation(tasks);
		}
	}

	@Override
	public void onStarted(UploadTask task) {

		// Only the first task to start triggers onFileUploadCancel with the chunk count.
		if (!started.getAndSet(true)) {

			if (callback != null) callback.onFileUploadCancel(chunkCount);
		}

	}
}
