/*
 * Tracks the chunk tasks of an upload in which one successful response completes the whole file.
 * Each finished task adds its bytes and time to shared totals. A successful response reports the
 * remaining progress and then success, once. Unsuccessful responses only advance progress; when
 * the last chunk ends without any success, a synchronous recheck decides between success and
 * failure. An execution failure before any success cancels all registered tasks and is reported
 * once. Hooks run under TaskListener's synchronized notify methods, so the blocking recheck holds
 * the listener's lock.
 */
package app.upload.task.listener;

import android.util.Log;

import com.campmobile.core.sos.library.common.ErrorCode;
import com.campmobile.core.sos.library.common.LoggingType;

import upload.callback.FileUploadListener;
import app.model.TransferStats;
import sos.upload.request.BaseRequestTask;
import sos.upload.request.ResponseWrapper;
import app.sos.core.Sos;
import app.upload.task.UploadTask;
import media.transfer.client.upload.core.task.recheck.RecheckTask;
import app.network.DeviceInfo;
import app.network.SosLogParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ParallelUploadListener extends TaskListener {

	private static final String TAG = ParallelUploadListener.class.getSimpleName();

	private int chunkCount;
	private List<UploadTask> tasks;
	private AtomicBoolean started;
	private AtomicBoolean cancelReported;
	private AtomicBoolean completed;
	private AtomicBoolean failureReported;
	private AtomicBoolean stopped;
	private AtomicInteger remaining;

	private TransferStats transferStats;
	private FileUploadListener callback;

	public ParallelUploadListener(int chunkCount, FileUploadListener callback) {

		this.chunkCount = chunkCount;

		started = new AtomicBoolean(false);
		cancelReported = new AtomicBoolean(false);
		completed = new AtomicBoolean(false);
		failureReported = new AtomicBoolean(false);
		stopped = new AtomicBoolean(false);
		remaining = new AtomicInteger(chunkCount);
		tasks = Collections.synchronizedList(new ArrayList<UploadTask>());
		transferStats = new TransferStats();

		this.callback = callback;
	}

	@Override
	public void onCancelled(UploadTask task) {

		// cancelReported limits onComplete to the first cancelled task.
		if (!cancelReported.getAndSet(true) && callback != null) {

			callback.onComplete();
		}
	}

	@Override
	protected void onFinished(UploadTask task) {

		try {

			ResponseWrapper response = task.get();
			TransferStats taskStats = response.getTransferStats();

			transferStats.addTransferBytes(taskStats.getTransferByteSize());
			transferStats.addTimeMillis(taskStats.getTransferTimeMillis());

			if (!response.isSuccess()) {

				// After a successful response sets stopped, later unsuccessful responses still add
				// to the totals but report nothing.
				if (!stopped.get()) {

					if (callback != null) {
						// decrement first ; increase progression even if failing & rechecking

						callback.onFileUploadProgress(chunkCount - remaining.decrementAndGet(), chunkCount,
							taskStats);

						// Reached by the chunk that brings remaining to zero; the recheck runs
						// only when a callback is set.
						if (remaining.get() == 0) {

							// all chunks finished without success:
							// recheck the upload before calling failure

							ResponseWrapper recheckResponse = recheckUpload(task.getUpload());

							// A null recheck response is treated the same as an unsuccessful one.
							if (recheckResponse == null || !recheckResponse.isSuccess()) {

								Log.e(TAG, ErrorCode.NO_SUCCESS_RESPONSE.getLogMessage());

								callback.onUploadFailure(
									task.getUpload().getRequestId(),
									new IllegalStateException(ErrorCode.NO_SUCCESS_RESPONSE.getExceptionMessage()));

							} else {

								callback.onFileUploadSuccess(recheckResponse.getFileInfo(), transferStats);
							}
						}
					}
				}
			}

			else {

				Log.i(TAG, "========== [ UPLOAD SUCCESS ] ==========");

				stopped.set(true);

				// completed lets only the first successful response report progress and success.
				if (!completed.getAndSet(true)) {

					// Fills progress up to the total. With 4 chunks and remaining at 4,
					// decrementAndGet gives 3 and the loop reports 1, 2, 3 and 4 of 4.
					for (int completedCount =
						remaining.decrementAndGet(); completedCount >= 0; completedCount--) {

						if (callback != null) {

							callback.onFileUploadProgress(chunkCount - completedCount, chunkCount,
								taskStats);
						}
					}

					if (callback != null) {

						callback.onFileUploadSuccess(response.getFileInfo(), transferStats);
					}
				}
			}

		}

		catch (CancellationException | InterruptedException e) {

			// cancelled or interrupted chunks are ignored
		}

		catch (ExecutionException e) {

			// Only failures that arrive before any successful response cancel the other tasks and
			// are reported; after that they are logged as warnings.
			if (!stopped.get()) {

				Log.e(TAG, DeviceInfo.getStackTrace(e));

				cancelAll();

				if (!failureReported.getAndSet(true) && callback != null) {

					callback.onUploadFailure(task.getUpload().getRequestId(), e);
				}

				Sos.dispatchLog(
					LoggingType.ERROR,
					SosLogParams.buildErrorLog(task.getUpload(), e));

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

		if (!started.getAndSet(true)) {

			if (callback != null) {

				callback.onFileUploadCancel(chunkCount);
			}
		}
	}

	/**
	 * Starts a RecheckTask for the given upload and waits for it with join. Exceptions from start
	 * or join are logged, and its response is returned anyway; the caller treats a null response
	 * as failure.
	 */
	private ResponseWrapper recheckUpload(BaseRequestTask upload) {

		RecheckTask recheckRequest = new RecheckTask(upload);

		try {

			recheckRequest.start();
			recheckRequest.join();

		} catch (Exception e) {

			Log.w(TAG, "Rechecking Upload Error. Exception = " + DeviceInfo.getStackTrace(e));
		}

		return recheckRequest.getResponse();
	}

	private void cancelAll() {

		for (UploadTask task : tasks) {

			// cancelTask bypasses notifyCancelled, so this loop does not trigger onCancelled.
			task.cancelTask(true);
		}
	}
}
