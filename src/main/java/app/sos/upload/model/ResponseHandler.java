/*
 * Contract for upload response handlers: check a response for a request type, report success,
 * apply fallback defaults and yield an id and URL pair.
 */
package app.sos.upload.model;

import app.model.IdUrlPair;

import com.campmobile.core.sos.library.common.RequestType;

public interface ResponseHandler<T> {
	
	public ResponseHandler<T> checkResponse(RequestType request);
	
	public boolean isSuccess();
	
	public void applyDefaults();
	
	public IdUrlPair getResult();
}
