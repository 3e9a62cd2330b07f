package com.campmobile.core.sos.library.common;

import app.model.ServerInfo;

public final class Environments {

    /**
     * Uploads to this machine. Logs keep the Geo IP Location defaults of ServerConfig.
     */
    public static final ServerInfo DEFAULT = new ServerInfo("DEFAULT", "KR", "localhost", "localhost", "localhost");

    private Environments() {
    }
}
