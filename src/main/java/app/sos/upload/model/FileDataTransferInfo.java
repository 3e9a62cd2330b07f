/*
 * Holds what is known about one file data transfer: an id, a URL, the client address and country
 * code, a server name and an expiry time. Only the id and URL can be read back, and
 * SosResponseHandler.getResult copies those two into an IdUrlPair. The other fields are written
 * through setters and show up only in toString.
 */
package app.sos.upload.model;

public class FileDataTransferInfo {

	private String transferId = null;
	private String url = null;
	private String ipAddress = null;
	private String countryCode = null;
	private String udServer = null;
	/**
	 * Starts at -1, and toString prints that value until setExpiryTimeInMillis replaces it.
	 */
	private long expiryTimeInMillis = -1;

	
	public String getTransferId() {
		return transferId;
	}

	public String getUrl() {
		return url;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setExpiryTimeInMillis(long expiryTimeInMillis) {
		this.expiryTimeInMillis = expiryTimeInMillis;
	}

	public void setTransferId(String transferId) {
		this.transferId = transferId;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setUdServer(String udServer) {
		this.udServer = udServer;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(FileDataTransferInfo.class.getSimpleName()).append("{");
		sb.append("id=").append(transferId);
		sb.append(", url=").append(url);
		sb.append(", ipAddr=").append(ipAddress);
		sb.append(", countryCode=").append(countryCode);
		sb.append(", udServer=").append(udServer);
		sb.append(", expiryTimeInMillis=").append(expiryTimeInMillis);
		sb.append("}");
		return sb.toString();
	}
}
