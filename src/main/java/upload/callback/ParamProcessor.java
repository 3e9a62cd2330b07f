package upload.callback;

import java.util.Map;

/**
 * Hooks for rewriting each outgoing value and for adding parameters based on the defaults.
 */
public interface ParamProcessor {

    /**
     * HTTP header, query string, form data 값을 여기서 수정할 수 있다.
     * @param value HTTP 요청 전송 시 사용될 값
     * @return 수정한 값이 있다면 반환
     */
    String transformValue(String value);

    /**
     * 기본 요청 Parameters들을 살펴보고 추가 Parameters가 있다면 여기서 처리한다.
     * @param params 기본 요청 Parameters
     * @return 추가 Parameters가 있다면 반환
     */
    Map<String, Object> processParams(Map<String, Object> params);
}
