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
	 * The service id and session times are accepted but discarded; only the token is kept.
	 */
	public void setServiceId(int serviceId) {
		// NOP
	}

	public void setSessionTime(long sessionTime) {
		// NOP
	}
}
