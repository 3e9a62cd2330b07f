/*
 * Holds the address, country code, upload/download server and data expiry time that describe one
 * server's settings. The no-argument constructor fills in defaults for all four fields. Equality
 * and hashing cover all four fields, so two configs are equal exactly when every field matches.
 */
package app.model;

import java.util.Objects;

public class ServerConfig {
    private String ipAddr;
    private String countryCode;
    private String udServer;
    /**
     * Server Data Expiry Time In Milliseconds
     */
    private long expiryTimeInMillis;

    /**
     * Constructor of ServerConfig.
     */
    public ServerConfig() {
        this.ipAddr = "127.0.0.1";
        this.countryCode = "KR";
        this.udServer = "kr.server.example";
        // Expiry defaults to one hour: 3600 * 1000 = 3,600,000 ms, computed in int arithmetic well
        // below its limit.
        this.expiryTimeInMillis = 3600 * 1000;
    }

    /**
     * @return the countryCode
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @return the expiryTimeInMillis
     */
    public long getExpiryTimeMillis() {
        return expiryTimeInMillis;
    }

    /**
     * @return the ipAddr
     */
    public String getIpAddr() {
        return ipAddr;
    }

    /**
     * @return the udServer
     */
    public String getUdServer() {
        return udServer;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Matches only instances of exactly ServerConfig, so a subclass instance is never equal. The
     * string fields of this instance must be non-null, or comparing them throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) { // identity.
            return true;
        }
        if (ServerConfig.class != obj.getClass()) {
            return false;
        }
        ServerConfig that = (ServerConfig) obj;
        return this.ipAddr.equals(that.ipAddr)
                && this.countryCode.equals(that.countryCode)
                && this.udServer.equals(that.udServer)
                && this.expiryTimeInMillis == that.expiryTimeInMillis;
    }

    /**
     * Hashes the same four fields that equals compares, so equal configs always produce the same
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ipAddr, countryCode, udServer, expiryTimeInMillis);
    }

    /**
     * @param expiryTimeInMillis the expiryTimeInMillis to set
     */
    public void setExpiryTimeMillis(long expiryTimeInMillis) {
        this.expiryTimeInMillis = expiryTimeInMillis;
    }

    /**
     * @param ipAddr the ipAddr to set
     */
    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    /**
     * @param udServer the udServer to set
     */
    public void setUdServer(String udServer) {
        this.udServer = udServer;
    }

    @Override
    public String toString() {
        return ServerConfig.class.getSimpleName() + "{" +
                "ipAddr=" + ipAddr +
                ", countryCode=" + countryCode +
                ", udServer=" + udServer +
                ", expiryTimeInMillis=" + expiryTimeInMillis +
                '}';
    }
}
