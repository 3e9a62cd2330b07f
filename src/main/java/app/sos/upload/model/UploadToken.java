package app.sos.upload.model;

public class UploadToken {
	
	String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	/**
	 * The unit count and file size are accepted but discarded; only the token is kept.
	 */
	public void setUnitCount(int unitCnt) {
		// NOP
	}

	public void setFileSize(long fileSize) {
		// NOP
	}
}
