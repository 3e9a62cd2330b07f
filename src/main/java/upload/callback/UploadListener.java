/*
 * Receives the events of an upload of several files, each event naming its file ID, through the
 * creation, preparation and data upload stages. Summary hooks such as onCreationComplete,
 * onPreparationComplete and onFileUploadComplete receive maps keyed by file ID. Hooks default to
 * empty, but the creation, preparation and upload failure methods, onFileUploadComplete and
 * onPreCheckError must be implemented.
 */
package upload.callback;

import app.model.IdUrlPair;
import app.model.TransferStats;
import app.upload.task.UploadTask;

import com.campmobile.core.sos.library.common.RequestType;
import com.campmobile.core.sos.library.common.StoragePath;
import com.campmobile.core.sos.library.common.UploadIdInfo;

import java.util.List;
import java.util.Map;

/**
 * 업로드 관련 이벤트를 구독할 수 있는 콜백을 정의한다.
 */
public abstract class UploadListener extends UploadCallbackBase {
    protected void onFileDataUploadProgress(int fId, long progressBytes, long totalBytes, int unitIndex, int unitCount) {
    }

    public void onCreationStart(int fId) {
    }

    public void onCreation(int fileId, List<UploadTask> requests) {

    }

    public abstract void onCreationFailure(int fileId, Exception e);

    public void onCreationProgress(int fId, int requestCount) {

    }

    public void onCreationComplete(Map<Integer, List<UploadTask>>  fileMappedTasks) {
    }

    /**
     * @param fId 파일 ID
     */
    public void onPreparationStart(int fId) {
    }

    /**
     * @param fId 파일 ID
     */
    public void onPreparationSuccess(int fId, UploadIdInfo id, StoragePath s3FilePath, String resourceType) {

    }

    /**
     * @param fId 파일 ID
     * @param e   에러
     */
    public abstract void onPreparationFailure(int fId, Exception e);

    public void onPreparationComplete(Map<Integer, String> result) {

    }

    // 업로드 실행

    public void onFileDataUploadPreparation(int fId, long totalBytes) {

    }

    /**
     * Final and synchronized on the listener, so progress from several upload threads reaches the
     * protected hook one call at a time, never overlapping.
     */
    public synchronized final void publishFileDataUploadProgress(int fId, long uploadedBytes, long totalBytes, int unitIndex, int unitCount) {
        onFileDataUploadProgress(fId, uploadedBytes, totalBytes, unitIndex, unitCount);
    }

    public void onFileUploadStart(int fId, int unitCount) {

    }

    public void onFileUploadProgress(int fId, int uploadedUnitsCount, int totalUnitsCount, TransferStats stats) {

    }

    public void onFileUploadCancel(int fId) {

    }

    public void onFileUploadSuccess(int fId, IdUrlPair idInfo, TransferStats stats) {

    }

    public abstract void onFileUploadFailure(int fId, String key, Exception e);

    public abstract void onFileUploadComplete(Map<Integer, IdUrlPair> idInfoMap, Map<Integer, TransferStats> statsMap);

    public void onRequestRetry(int fId, RequestType request, int retryCount, long retryDelay, Exception e) {

    }

    @Override
    public abstract void onPreCheckError(Exception e);
}
