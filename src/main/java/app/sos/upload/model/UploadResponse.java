/*
 * Wraps one HTTP reply: its status code, body text and transfer statistics. validateStatusCode
 * lets a caller reject any reply other than 200 before reading the body, and toString prints all
 * three fields.
 */
package app.sos.upload.model;

import app.model.TransferStats;

import java.net.HttpURLConnection;

public class UploadResponse {
	
	protected int statusCode;
	protected String responseBody;
	protected TransferStats transferStats;
	
	public UploadResponse(int statusCode, String responseBody, TransferStats transferStats) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
		this.transferStats = transferStats;
	}
	
	public void validateStatusCode() {
		// Only exactly 200 passes; other 2xx codes such as 201 or 204 throw as well.
		if (this.statusCode != HttpURLConnection.HTTP_OK) {
			throw new IllegalStateException("Incorrect Response Status Code : " + statusCode);
		}
	}
	
	public TransferStats getTransferStats() {
		return transferStats;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(UploadResponse.class.getSimpleName()).append("[");
        sb.append("statusCode=").append(statusCode);
        sb.append(", responseBody=").append(responseBody);
        sb.append(", transferStats=").append(transferStats);
        sb.append("]");
        return sb.toString();
    }
}
