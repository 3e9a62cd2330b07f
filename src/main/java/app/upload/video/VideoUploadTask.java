/*
 * Runs one video upload end to end on the calling thread. It opens a session synchronously to get
 * a token, then splits the file into units that are uploaded as parallel chunk tasks and waited on
 * in order. After that it polls the server once a second until processing reports done. A cancel
 * before the chunk phase or during polling leads to onComplete. A failed or cancelled chunk phase
 * leads to onFailure, and any exception thrown along the way also ends in onFailure.
 */
package app.upload.video;

import android.graphics.Point;
import android.util.Log;

import com.campmobile.core.sos.library.common.ErrorCode;
import com.campmobile.core.sos.library.common.LoggingType;
import com.campmobile.core.sos.library.common.RequestType;
import com.campmobile.core.sos.library.common.UploadType;
import com.campmobile.core.sos.library.common.ExecutionType;

import upload.callback.FileUploadListener;
import upload.callback.ParamProcessor;
import app.model.ServerInfo;
import app.model.TransferStats;
import sos.upload.request.BaseRequestTask;
import sos.upload.request.ChunkInfoTask;
import sos.upload.request.InfoTask;
import sos.upload.request.ResponseWrapper;
import sos.upload.request.UnitUploadTask;
import app.sos.upload.param.ChunkUploadParams;
import app.sos.upload.param.ThumbnailUploadParams;
import app.sos.upload.param.TokenUploadParams;
import app.sos.upload.model.ProcessResponseHandler;
import app.sos.upload.model.TokenResponseHandler;
import app.sos.upload.model.UploadProcess;
import app.sos.upload.model.UploadToken;
import app.sos.core.Sos;
import app.upload.task.UploadTask;
import app.upload.task.cancel.CancelSignal;
import app.upload.task.listener.ChunkUploadListener;
import app.network.DeviceInfo;
import app.network.FileUtils;
import app.network.SosLogParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoUploadTask implements Runnable {

	ServerInfo serverInfo;
	CancelSignal cancelSignal;
	File cacheRootDirectory;
	FileUploadListener callback;
	String videoUuid;
	String videoTitle;
	String filePath;
	long chunkSize;

	ParamProcessor options;
	int maxRetryCount;

	public VideoUploadTask(
		File cacheRootDirectory,
		ServerInfo serverInfo,
		String videoUuid,
		String videoTitle,
		String filePath,
		long chunkSize,
		int maxRetryCount,
		ParamProcessor options,
		FileUploadListener uploadCallback,
		CancelSignal cancelSignal) {

		if (uploadCallback != null) {

			// onStart fires at construction, before run is called, and even if the task never
			// runs.
			uploadCallback.onStart();
		}

		this.cacheRootDirectory = cacheRootDirectory;
		this.serverInfo = serverInfo;
		this.videoUuid = videoUuid;
		this.videoTitle = videoTitle;
		this.filePath = filePath;
		this.chunkSize = chunkSize;
		callback = uploadCallback;
		this.cancelSignal = cancelSignal;

		this.options = options;
		this.maxRetryCount = maxRetryCount;
	}

	private static List<UploadTask> wrapTasks(List<BaseRequestTask> jobs, FileUploadListener callback) {
		List<UploadTask> wrapped = new ArrayList<>();

		// One listener is shared by all tasks and sized to the job count, so it reports creation
		// when the last UploadTask constructor queues itself.
		ChunkUploadListener listener = new ChunkUploadListener(jobs.size(), callback);

		for (BaseRequestTask job : jobs) {
			wrapped.add(new UploadTask(job, listener));
		}

		return wrapped;
	}

	private static List<BaseRequestTask> createChunkJobs(String address,
														 String videoUuid, String token, File cacheRootDirectory, File uploadFile, int maxRetryCount,
														 int unitSizeBytes,

														 ParamProcessor options, FileUploadListener callback) {

		List<BaseRequestTask> jobs = new ArrayList<BaseRequestTask>();

		// The file length is reported through onFileDataPreparation before any job exists.
		long totalSize = uploadFile.length();
		if (callback != null) {
			callback.onFileDataPreparation(totalSize);
		}

		ArrayList<Point> units = FileUtils.splitIntoUnits(uploadFile, unitSizeBytes);


		// Each unit becomes one InfoTask carrying its index, the unit count, the unit size and the
		// unit's y value, and all of them are sent to the given address.
		for (int i = 0; i < units.size(); i++) {

			InfoTask task =
					new InfoTask(
							cacheRootDirectory,
							RequestType.VIDEO_UPLOAD,
							new ChunkUploadParams(token,
									uploadFile,
									videoUuid,
									i,
									units.size(),
									unitSizeBytes,
									units.get(i).y),
							address,
							maxRetryCount,
							options,
							callback);

			jobs.add(task);
		}

		return jobs;
	}

	private ResponseWrapper<TokenResponseHandler> createSession(
															 ServerInfo serverInfo, File cacheRootDirectory, String videoUuid, String videoTitle,
															 String localPath, long chunkSize) throws Exception {

		File localFile = new File(localPath);
		BaseRequestTask<ResponseWrapper<TokenResponseHandler>, TokenResponseHandler> task = null;

		try {

			// 여기가 동기식으로 처리됨.
			task = new UnitUploadTask(cacheRootDirectory, RequestType.VIDEO_SESSION, new TokenUploadParams(
					videoUuid, videoTitle, localFile, chunkSize), serverInfo.getIpAddr(),1, null ,null);

			// Runs the session request synchronously with a retry count of 1. Errors are logged
			// and dispatched to Sos, then rethrown so that run reports them through onFailure.
			return task.call();

		} catch (Exception e) {
			Log.e(VideoUploadTask.class.getSimpleName(), ErrorCode.PREPARATION_FAILURE.getLogMessage() +
					" Exception = " + DeviceInfo.getStackTrace(e));

			Sos.dispatchLog(
					LoggingType.ERROR,
					SosLogParams.buildErrorLog(task, e));

			throw e;
		}
	}

	private boolean uploadChunks(File uploadFile, String token, String videoUuid, int unitSize, FileUploadListener callback) {
		try {
			// Chunk requests go to the address from Sos.getEnvironment rather than serverInfo's,
			// and they get null options instead of the stored options.
			List<BaseRequestTask> jobs =
					createChunkJobs(
							Sos.getEnvironment().getIpAddr(),
							videoUuid,
							token,
							cacheRootDirectory,
							uploadFile,
							maxRetryCount,
							unitSize,
							null,
							callback);

			List<UploadTask> tasks = wrapTasks(jobs, callback);

			if (callback != null) {
				callback.onCreation(tasks);
			}
			// Tasks are submitted for parallel execution and then awaited in list order below;
			// each get blocks until that chunk ends.
			Sos.submitTasks(UploadType.CHUNK, ExecutionType.PARALLEL, tasks);

			for (int i = 0; i < tasks.size(); i++) {
				ResponseWrapper result = tasks.get(i).get();

				// The first unsuccessful chunk ends the wait with false; the other tasks are left
				// as they are.
				if (!result.isSuccess()) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			// Any exception, including a cancelled or failed chunk surfaced by get, is turned into
			// false.
			return false;
		}
	}


	private void pollValidation(String token, TransferStats transferStats, FileUploadListener callback, CancelSignal cancel) throws Exception {
		// Loops until done or cancelled; the cancel signal must be non-null, which run ensures.
		while (!cancel.isCanceled()) {
			ChunkInfoTask task =
					new ChunkInfoTask(cacheRootDirectory,
							RequestType.VIDEO_VALIDATE,
							new ThumbnailUploadParams(token),
							serverInfo.getIpAddr(),
							 1, null, null);


			ResponseWrapper<ProcessResponseHandler> response = task.call();
			ProcessResponseHandler body = response.getResponseBody();

			// A DONE process state reports the server's result as success and stops polling; any
			// other state waits one second and asks again.
			if (body.getProcess().getState() == UploadProcess.ProcessState.DONE) {
				if (callback != null) {
					callback.onFileUploadSuccess(body.getResult(), transferStats);
				}
				return;
			}
			Thread.sleep(1000);
		}

		if (callback != null) {
			// Reached only when the signal was cancelled during polling.
			callback.onComplete();
		}
	}

	@Override
	public void run() {

		try {

			ResponseWrapper<TokenResponseHandler> response =
					createSession(
						serverInfo,
						cacheRootDirectory,
						videoUuid,
						videoTitle,
						filePath,
						chunkSize);

			File file = new File(filePath);

			UploadToken token = response.getResponseBody().getToken();

			// A null cancel signal is handled like a cancelled one: no chunks are uploaded and
			// onComplete is reported.
			if (cancelSignal != null &&
					!cancelSignal.isCanceled()) {

				// The unit size is chunkSize narrowed to int, keeping only its low 32 bits.
				if (uploadChunks(file, token.getToken(), videoUuid, (int)chunkSize, callback) &&
						!cancelSignal.isCanceled()) {
					pollValidation(token.getToken(), null, callback, cancelSignal);
				} else if (callback != null) {
					// Reached when the chunk upload fails or when the signal was cancelled during
					// it.
					callback.onFailure(new Exception("Video Upload Fail"));
				}
			} else if (callback != null){
				callback.onComplete();
			}
		} catch (Exception e) {
			if (callback != null) {
				callback.onFailure(e);
			}
		}

	}
}
