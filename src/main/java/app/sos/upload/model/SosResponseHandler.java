/*
 * Interprets a server response code for an upload request. A caller sets the code, the transfer
 * info and whether SOS is enabled, then calls checkResponse. That call throws for failing codes
 * and otherwise returns the handler, so isSuccess and getResult can follow. applyDefaults
 * refreshes the geo IP location only when SOS is enabled.
 */
package app.sos.upload.model;

import android.util.Log;

import app.model.IdUrlPair;
import app.sos.core.Sos;

import com.campmobile.core.sos.library.common.SuspendedException;
import com.campmobile.core.sos.library.common.RequestType;
import com.campmobile.core.sos.library.common.ResponseCode;

public class SosResponseHandler implements ResponseHandler<FileDataTransferInfo> {

	private static final String LOG_TAG = SosResponseHandler.class.getSimpleName();

    private int responseCode;
    private boolean sosEnabled;
    private FileDataTransferInfo transferInfo;

    /**
     * Starts with code -1, SOS disabled and no transfer info, so getResult yields a pair with
     * nothing set until setTransferInfo is called.
     */
    public SosResponseHandler() {
    	this.responseCode = -1;
    	this.sosEnabled = false;
    	this.transferInfo = null;
    }
	
    /*
     * ResponseHandler Implementation Methods
     */
    @Override
	public ResponseHandler checkResponse(RequestType request) {
		return validateResponse(request);
	}

	@Override
	public boolean isSuccess() {
		return (responseCode == ResponseCode.SUCCESS.getCode());
	}

	@Override
	public void applyDefaults() {
		if (sosEnabled) {
			Log.w(LOG_TAG, "[SOS : " + sosEnabled + "] Setting Default GeoIpLocation...");
			Sos.refreshGeoIpLocation();
		}
	}

	@Override
	public IdUrlPair getResult() {
		// Unlike ProcessResponseHandler, this always returns a new pair; id and url are set only
		// when transfer info exists.
		IdUrlPair idUrlPair = new IdUrlPair();
		if (null != transferInfo) {
			idUrlPair.setId(transferInfo.getTransferId());
			idUrlPair.setUrl(transferInfo.getUrl());
		}
		return idUrlPair;
	}
    
    /*
     * Response Validation Methods
     */
	public SosResponseHandler validateResponse(RequestType request) {
		
		// Resolve SUSPENDED TYPE
		if (responseCode == ResponseCode.FILE_VALIDATION_ERROR.getCode() || responseCode == ResponseCode.FILE_SIZE_LIMIT_ERROR.getCode() || responseCode == ResponseCode.FILE_THUMBNAIL_CREATION_ERROR.getCode()) {
			// Suspension codes are checked before the request type, so for any request they raise
			// SuspendedException instead of IllegalStateException.
			throw new SuspendedException(responseCode,"|SUSPENDED BY SERVER|");
		}
		
		// CHUNK_UPLOAD accepts SUCCESS or CONTINUE, and every other request type accepts only
		// SUCCESS; for example, CONTINUE on a non-chunk request throws IllegalStateException.
		switch (request) {
			// Chunk upload accepts SUCCESS or CONTINUE
			case CHUNK_UPLOAD:
				if (responseCode != ResponseCode.SUCCESS.getCode() && responseCode != ResponseCode.CONTINUE.getCode()) throw new IllegalStateException("Incorrect Response Code : " + responseCode);
				break;
			default:
				if (responseCode != ResponseCode.SUCCESS.getCode()) throw new IllegalStateException("Incorrect Response Code : " + responseCode);
		}
		
		return this;
	}

	public void setResponseCode(int responseCode) {
    	this.responseCode = responseCode;
    }

	public void setTransferInfo(FileDataTransferInfo info) {
		this.transferInfo = info;
	}
    
    public void setSosEnabled(boolean enable) {
    	this.sosEnabled = enable;
    }

	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(SosResponseHandler.class.getSimpleName()).append("[");
        sb.append("code=").append(responseCode);
        sb.append(", sos=").append(sosEnabled);
        sb.append(", message=").append(transferInfo);
        sb.append("]");
        return sb.toString();
    }

}
