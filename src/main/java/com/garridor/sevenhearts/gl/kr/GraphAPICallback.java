package com.garridor.sevenhearts.gl.kr;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

/**
 * Implemented by code issuing Graph API requests to handle either the returned response or the
 * request error.
 */
public interface GraphAPICallback {
    /**
     * Add a function (meant to be overriden) to handle what to do after a Graph API call has been
     * finished and has gotten a response.
     *
     * @param response The GraphResponse object sent from the Graph API
     */
    void handleResponse(GraphResponse response);

    /**
     * Add a function (meant to be overriden) to handle response from Graph API when an error
     * occurs.
     *
     * @param error {@link FacebookRequestError}
     */
    void handleError(FacebookRequestError error);
}
