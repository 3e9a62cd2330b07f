package app.model;

/**
 * Mutable service descriptor. All fields stay null after the no-argument constructor.
 */
public class ServiceInfo {
    private String code;
    private String version;
    private String userId;

    /**
     * Constructor of ServiceInfo.
     */
    public ServiceInfo() {
    }

    /**
     * Constructor of ServiceInfo.
     * @param code the code
     * @param version the version
     */
    public ServiceInfo(String code, String version) {
        this.code = code;
        this.version = version;
        // userId starts null and is set only through setUserId.
        this.userId = null;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @return Code / Version
     */
    public String getCodeAndVersion() {
        // Joins with a slash; code "A1" and version "2.0" give "A1/2.0". A null field prints as
        // "null".
        return String.format("%s/%s",this.code, this.version);
    }

    /**
     * @return the userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @param userId the userId to set
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return ServiceInfo.class.getSimpleName() + "{" +
                    "code=" + code +
                    ", version=" + version +
                    ", userId=" + userId +
                    '}';
    }
}
