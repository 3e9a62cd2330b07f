package upload.callback;

import java.util.Map;

/**
 * Implementers handle headers and also get the value and parameter hooks of ParamProcessor.
 */
public interface UploadHeaderCallback extends ParamProcessor {

    /**
     * HTTP header를 전달 받아 처리한다.
     * @param headerParams HTTP request header parameters
     */
    void applyHeaders(Map<String, String> headerParams);
}
