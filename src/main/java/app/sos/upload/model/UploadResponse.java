package app.sos.upload.model;

import app.model.TransferStats;

public class UploadResponse {
	
	protected int statusCode;
	protected String responseBody;
	/**
	 * The stored type is TransferStats, even though the field and getter are named after
	 * FileDataTransferInfo.
	 */
	protected TransferStats fileDataTransferInfo;
	
	public UploadResponse(int statusCode, String responseBody, TransferStats fileDataTransferInfo) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
		this.fileDataTransferInfo = fileDataTransferInfo;
	}
	
	/**
	 * Only exactly 200 passes. Any other code, including other 2xx codes, throws
	 * IllegalStateException.
	 */
	public void validateStatusCode() {
		if (this.statusCode != 200) {
			throw new IllegalStateException("Incorrect Response Status Code : " + statusCode);
		}
	}
	
	public TransferStats getFileDataTransferInfo() {
		return fileDataTransferInfo;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(UploadResponse.class.getSimpleName()).append("[");
        sb.append("statusCode=").append(statusCode);
        sb.append(", responseBody=").append(responseBody);
        sb.append(", fileDataTransferInfo=").append(fileDataTransferInfo);
        sb.append("]");
        return sb.toString();
    }
}
