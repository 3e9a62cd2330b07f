/*
 * Lists the library's errors, each pairing a short text for the log with a longer one for the
 * exception thrown or handed to the listener; the getters only return the two texts.
 */
package com.campmobile.core.sos.library.common;

/**
 * Library errors, each with the text written to the log and the text of the exception thrown or
 * handed to the listener.
 */
public enum ErrorCode {
    INIT_REQUIRED("SOS Is Not Initialized.", "Sos.initialize() must be called first."),
    NETWORK_CONNECTION_REQUIRED("Network Is Not Connected.", "A network connection is required."),
    SERVICE_USER_ID_REQUIRED("Service User Id Is Not Set.", "Sos.setUserId() must be called before uploading."),
    /**
     * The message states the rule: a chunk size of 0 or below is refused.
     */
    INCORRECT_CHUNK_SIZE("Incorrect Chunk Size.", "The chunk size must be greater than 0."),
    FILE_NOT_EXIST("File Does Not Exist.", "The file to upload does not exist."),
    INCORRECT_CONTEXT("Incorrect Context.", "The context must not be null."),
    INCORRECT_ENVIRONMENT("Incorrect Environment.", "The environment must not be null."),
    INCORRECT_CACHE_ROOT_DIRECTORY("Incorrect Cache Root Directory.", "The cache root directory must not be null."),
    INCORRECT_SERVICE_CODE("Incorrect Service Code.", "The service code must not be empty."),
    INCORRECT_SERVICE_VERSION("Incorrect Service Version.", "The service version must not be empty."),
    /**
     * The message covers the case where not a single request of an upload received a success
     * response.
     */
    NO_SUCCESS_RESPONSE("No Success Response.", "No request of the upload got a success response."),
    PREPARATION_FAILURE("Upload Preparation Failure.", "The upload could not be prepared.");

    private final String logMessage;
    private final String exceptionMessage;

    /**
     * Both texts are fixed per constant and never change after the enum is loaded.
     */
    ErrorCode(String logMessage, String exceptionMessage) {
        this.logMessage = logMessage;
        this.exceptionMessage = exceptionMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }
}
