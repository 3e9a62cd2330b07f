/*
 * Base for HTTP request bodies. Each subclass keeps the content type passed to this constructor
 * and implements writeBody to stream itself to a connection. It also implements getTransferStats
 * to report what was sent. The static helpers build URL-encoded query text and quoted header
 * values that the subclasses share.
 */
package app.model.body;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;

import com.campmobile.core.sos.library.common.HttpContentType;

import upload.callback.FileUploadListener;
import app.model.TransferStats;
import lombok.SneakyThrows;

/**
 * Http Request Body
 */
public abstract class RequestBody {

    // contentType
    protected HttpContentType contentType;

    /**
     * Constructor.
     */
    protected RequestBody(HttpContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * 네임벨류 목록 인코딩
     */
    @SneakyThrows
    public static String buildEncodedQuery(List<NameValuePair> params, String encoding) {
        StringBuffer sb = new StringBuffer();

        if ((params != null) && (!params.isEmpty())) {
            // The separator starts empty and becomes "&" after the first pair, so there is no
            // leading or trailing ampersand. For (a,"x y") and (b,"1&2") the result is
            // a=x+y&b=1%262. Names are appended unencoded; only the values pass through
            // URLEncoder.
            String separator = "";
            for (NameValuePair param : params) {
                sb.append(separator);
                sb.append(param.getName());
                sb.append("=");
                sb.append(URLEncoder.encode(param.getValue(), encoding));
                separator = "&";
            }
        }

        return sb.toString();
    }

    /**
     * 맵핑된 쿼리스트링 생성.<br>
     * <br>
     * String 값만 사용된다.(URLEncoding Required).
     *
     * @param params namevalue
     * @return Generated Mapped QueryString.
     */
    @SneakyThrows
    public static String buildEncodedQueryFromMap(Map<String, Object> params, String encoding) {
        StringBuffer sb = new StringBuffer();

        if ((params != null) && (!params.isEmpty())) {
            String separator = "";
            for (Entry<String, Object> param : params.entrySet()) {
                // Entries whose value is not a String, including null values, are skipped without
                // adding a separator. Pairs follow the map's iteration order.
                if (param.getValue() instanceof String) {
                    sb.append(separator);
                    sb.append(param.getKey());
                    sb.append("=");
                    sb.append(URLEncoder.encode((String) param.getValue(), encoding));
                    separator = "&";
                }
            }
        }
        return sb.toString();
    }

    /**
     * Convert to Quoted String.
     *
     * @param string the string to quote.
     * @return quoted string.
     */
    protected static String quote(String string) {
        // Adds the quotes around the text unchanged, so file.txt becomes "file.txt".
        return "\"" + string + "\"";
    }

    /**
     * Write HttpBody.
     */
    abstract public void writeBody(HttpURLConnection con, boolean suppressProgressCallback, FileUploadListener fileUploadListener);

    /**
     * Get Transfer Stats
     */
    abstract public TransferStats getTransferStats();
}
