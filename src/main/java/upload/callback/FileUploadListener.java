/*
 * Receives the events of a single-file upload, from task creation through unit progress and
 * retries to success, cancel or failure. Most hooks are empty defaults that subclasses override as
 * needed. onFailure, onUploadFailure and onPreCheckError must be implemented.
 */
package upload.callback;

import app.model.IdUrlPair;
import app.model.TransferStats;
import app.upload.task.UploadTask;

import com.campmobile.core.sos.library.common.RequestType;

import java.util.List;

/**
 * 파일 업로드 관련 이벤트를 구독할 수 있는 콜백을 정의한다.
 */
public abstract class FileUploadListener extends UploadCallbackBase {
    protected void onFileDataUploadProgress(long uploadedBytes, long totalBytes, int unitIndex, int unitCount){

    }

    /**
     * Synchronized and final, so concurrent progress reports reach onFileDataUploadProgress one at
     * a time for each listener.
     */
    public synchronized final void notifyUploadProgress(long uploadedBytes, long totalBytes, int unitIndex, int unitCount) {
        onFileDataUploadProgress(uploadedBytes, totalBytes, unitIndex, unitCount);
    }

    public void onStart() {

    }

    public void onCreation(List<UploadTask> requests) {

    }

    public abstract void onFailure(Exception e);

    public void onFileDataPreparation(long totalBytes) {
    }

    public abstract void onUploadFailure(String key, Exception e);

    public void onComplete() {

    }

    public void onFileUploadProgress(int uploadedUnitsCount, int totalUnitsCount, TransferStats stats) {

    }

    public void onFileUploadCancel(int chunkCount) {

    }

    public void onFileUploadSuccess(IdUrlPair idInfo, TransferStats stats) {

    }

    public void onRequestRetry(RequestType request, int retryCount, long retryDelay, Exception e) {

    }

    @Override
    public abstract void onPreCheckError(Exception e);
}
