/*
 * A handler that checks nothing: checkResponse returns itself, isSuccess is always true, getResult
 * builds an IdUrlPair from the package-private file and key fields, and handleProgress does
 * nothing.
 */
package app.sos.upload.model;

import app.model.IdUrlPair;

import com.campmobile.core.sos.library.common.RequestType;

public class ProgressResponseHandler implements ResponseHandler<UploadCallback> {

	String key;
	String file;

	@Override
	public IdUrlPair getResult() {
		return new IdUrlPair(file, key);
	}

	@Override
	public ResponseHandler<UploadCallback> checkResponse(RequestType request) {
		return this;
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public void applyDefaults() {

	}

	public void handleProgress(UploadCallback cb) {

	}
}
