/*
 * Maps each supported content type to a new RequestBody subclass instance. A null or unsupported
 * type throws IllegalArgumentException.
 */
package app.model.body;

import com.campmobile.core.sos.library.common.HttpContentType;

public class RequestBodyFactory {

    /**
     * Http Request Body 객체 생성.
     */
    public static RequestBody create(HttpContentType contentType) {
        // Checked first because switching on a null enum would throw NullPointerException instead.
        if (contentType == null) {
            throw new IllegalArgumentException("Http Content Type is null.");
        }
        switch(contentType) {
        case APPLICATION_X_WWW_FORM_URLENCODED:
            return new FormRequestBody(contentType);
        case MULTIPART_FORM_DATA:
            return new MultipartRequestBody(contentType);
        case APPLICATION_JSON_TYPE:
            return new JsonRequestBody(contentType);
        case VIDEO_MULTIPART_FORM_DATA:
            // Video uploads use a multipart body whose text parts are JSON in UTF-8, rather than
            // plain text.
            return new MultipartRequestBody(contentType, HttpContentType.APPLICATION_JSON_TYPE, "UTF-8");
        case GRAPH_QL_QUERY:
            return new GraphQlRequestBody(contentType);
        }
        throw new IllegalArgumentException(String.format("HttpContentType [%s] is not valid.", contentType.name()));
    }
}
