/*
 * Carries one server's name, country code, upload/download server, address and token. All five are
 * fixed by the single constructor, since the class has no setters. It implements Serializable, so
 * instances can be written out with Java serialization.
 */
package app.model;

import java.io.Serializable;

public class ServerInfo implements Serializable {

    /**
     * Country Code
     */
    private String countryCode;
    /**
     * Upload Download Server
     */
    private String udServer;
    private String token;
    private String ipAddr;
    /**
     * Server Name.
     */
    private String name;

    public ServerInfo(String name, String countryCode, String udServer, String ipAddr, String token) {
        this.name = name;
        this.countryCode = countryCode;
        this.udServer = udServer;
        this.ipAddr = ipAddr;
        this.token = token;
    }

    /**
     * @return Country Code
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @return Upload Download Server
     */
    public String getUdServer() {
        return udServer;
    }

    /**
     * @return the token
     */
    public String getToken() {
        return token;
    }

    /**
     * @return the ipAddr
     */
    public String getIpAddr() {
        return ipAddr;
    }

    @Override
    public String toString() {
        // Leaves the token and address out of the text, so logging an instance shows only the
        // name, country code and server.
        return ServerInfo.class.getSimpleName() + "{" +
                "name=" + name +
                ", countryCode=" + countryCode +
                ", udServer=" + udServer +
                '}';
    }

}
