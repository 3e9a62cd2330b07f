/*
 * Reports the outcome of an UploadProcess that a caller stores with setProcess: the upload counts
 * as successful only once the process has reached DONE, and the process detail supplies the
 * result.
 */
package app.sos.upload.model;

import app.model.IdUrlPair;

import com.campmobile.core.sos.library.common.RequestType;

public class ProcessResponseHandler implements ResponseHandler<UploadProcess> {

	UploadProcess process;
	
	@Override
	public ResponseHandler<UploadProcess> checkResponse(RequestType request) {
		return this;
	}

	@Override
	public boolean isSuccess() {
		return (process != null && process.getState() == UploadProcess.ProcessState.DONE);
	}

	@Override
	public void applyDefaults() {
		
	}

	@Override
	public IdUrlPair getResult() {
		// Returns null when no process is set; otherwise the detail must be set too, since its
		// name becomes the id and its message the url.
		IdUrlPair idUrlPair = null;
		if (null != process) {
			idUrlPair = new IdUrlPair();
			idUrlPair.setId(process.getDetail().getName());
			idUrlPair.setUrl(process.getDetail().getMessage());
		}
		return idUrlPair;
	}

	public UploadProcess getProcess() {
		return process;
	}

	public void setProcess(UploadProcess process) {
		this.process = process;
	}

}
