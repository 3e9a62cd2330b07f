/*
 * Adapts a FileUploadListener to an UploadListener by forwarding each event together with a fixed
 * index, so one UploadListener can tell several uploads apart. Creation, progress and success
 * events first run the inherited handling and then forward, while the failure and pre-check events
 * only forward.
 */
package app.upload.task.cancel;

import upload.callback.FileUploadListener;
import upload.callback.UploadListener;
import app.model.IdUrlPair;
import app.model.TransferStats;
import app.upload.task.UploadTask;

import java.util.List;

public class ChunkCallbackAdapter extends FileUploadListener {

	int index;
	UploadListener callback;

	public ChunkCallbackAdapter(int index, UploadListener callback) {

		this.index = index;
		this.callback = callback;
	}

	@Override
	public void onCreation(List<UploadTask> tasks) {

		super.onCreation(tasks);

		callback.onCreation(index, tasks);
	}

	@Override
	public void onFailure(Exception e) {

		// Reported as a creation failure for this index; the inherited onFailure is not run.
		callback.onCreationFailure(index, e);
	}

	@Override
	public void onUploadFailure(String requestId, Exception e) {

		callback.onFileUploadFailure(index, requestId, e);
	}

	@Override
	public void onFileUploadProgress(int currentProgress, int totalProgress, TransferStats stats) {

		super.onFileUploadProgress(currentProgress, totalProgress, stats);

		callback.onFileUploadProgress(index, currentProgress, totalProgress, stats);
	}

	@Override
	public void onFileUploadSuccess(IdUrlPair id, TransferStats stats) {

		super.onFileUploadSuccess(id, stats);

		callback.onFileUploadSuccess(index, id, stats);
	}

	@Override
	public void onPreCheckError(Exception e) {

		// Forwarded without the index, unlike the other events here.
		callback.onPreCheckError(e);
	}
}
