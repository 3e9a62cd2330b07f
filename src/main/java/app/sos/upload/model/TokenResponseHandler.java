/*
 * Carries an UploadToken set by the caller. It checks nothing, isSuccess is always true, and
 * getResult builds an IdUrlPair from the package-private file and key fields rather than from the
 * token.
 */
package app.sos.upload.model;

import app.model.IdUrlPair;

import com.campmobile.core.sos.library.common.RequestType;

public class TokenResponseHandler implements ResponseHandler<UploadToken> {
	
	UploadToken token;

	String key;
	String file;

	@Override
	public IdUrlPair getResult() {
		return new IdUrlPair(file, key);
	}

	public UploadToken getToken() {
		return token;
	}

	public void setToken(UploadToken token) {
		this.token = token;
	}


	@Override
	public ResponseHandler<UploadToken> checkResponse(RequestType request) {
		return this;
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public void applyDefaults() {
		
	}
}
