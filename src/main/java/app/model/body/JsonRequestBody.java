/*
 * Builds a JSON object from the parameters added by putParams and writes it as a UTF-8 request
 * body. writeBody converts the map through mapToJson, which recurses via valueToJson into nested
 * collections, arrays and maps. The whole tree is therefore converted at send time, not when
 * parameters are added. Values it cannot convert become null, and because org.json drops keys
 * whose value is null, those entries are missing from the output.
 */
package app.model.body;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.campmobile.core.sos.library.common.HttpContentType;
import com.campmobile.core.sos.library.common.HttpHeader;

import upload.callback.FileUploadListener;
import app.model.TransferStats;
import lombok.SneakyThrows;

public class JsonRequestBody extends RequestBody {

    /**
     * null 값 유지.<br>
     * <br>
     * true 이면 null 값은 {@link JSONObject#NULL} 로 변환된다.
     */
    private boolean serializeNulls;

    // Json 파라메타
    private Map<String, Object> params;

    /**
     * Constructor.
     */
    public JsonRequestBody(HttpContentType contentType) {
        super(contentType);
        // Set to true here and changed nowhere in this class, so null parameter values are written
        // as JSON null.
        this.serializeNulls = true;
        this.params = new HashMap<String, Object>();
    }

    /**
     * Reads the elements through reflection, so primitive arrays such as int[] work as well as
     * object arrays. A non-array argument throws JSONException.
     */
    private static JSONArray arrayToJson(Object array, boolean serializeNulls) throws JSONException {
        Class<?> classType = array.getClass();
        if (!classType.isArray()) {
            throw new JSONException("Not a primitive value : " + classType);
        }
        int length = Array.getLength(array);
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < length; ++i) {
            jsonArray.put(valueToJson(Array.get(array, i), serializeNulls));
        }
        return jsonArray;
    }

    @SuppressWarnings("rawtypes")
    private static JSONArray collectionToJson(Collection collection, boolean serializeNulls) {
        JSONArray jsonArray = new JSONArray();
        if (collection != null) {
            for (Object value : collection) {
                jsonArray.put(valueToJson(value, serializeNulls));
            }
        }
        return jsonArray;
    }

    @SuppressWarnings("rawtypes")
    private static JSONObject mapToJson(Map<?, ?> map, boolean serializeNulls) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry entry : map.entrySet()) {
            // Keys are cast to String. A nested map with another key type therefore fails inside
            // valueToJson, and the whole map becomes null.
            String key = (String) entry.getKey();
            Objects.requireNonNull(key, "Key is null.");
            jsonObject.put(key, valueToJson(entry.getValue(), serializeNulls));
        }
        return jsonObject;
    }

    private static Object valueToJson(Object value, boolean serializeNulls) {
        try {
            if (value == null) {
                if (serializeNulls) {
                    return JSONObject.NULL;
                } else {
                    return null;
                }
            }
            // The checks run in a fixed order. Existing JSON values pass through first, then
            // containers are converted recursively, then enums, boxed primitives and strings are
            // kept as they are.
            if (value instanceof JSONArray || value instanceof JSONObject) {
                return value;
            }

            if (value instanceof Collection) {
                return collectionToJson((Collection) value, serializeNulls);
            }
            if (value.getClass().isArray()) {
                return arrayToJson(value, serializeNulls);
            }
            if (value instanceof Map) {
                return mapToJson((Map) value, serializeNulls);
            }
            if (value instanceof Enum<?>) {
                return value;
            }
            if (value instanceof Boolean || value instanceof Byte || value instanceof Character || value instanceof Double
                    || value instanceof Float || value instanceof Integer || value instanceof Long || value instanceof Short
                    || value instanceof String) {
                return value;
            }

            // Other objects from java.* packages, such as a BigDecimal, are sent as their toString
            // text. Objects from any other package yield null.
            if (!value.getClass().getPackage().getName().startsWith("java.")) {
                return null;
            } else {
                return value.toString();
            }
        } catch (Exception e) {
            // ignore.
        }
        // Any exception during conversion ends here and makes the value null. This includes a
        // ClassCastException from a nested map key.
        return null;
    }

    @Override
    @SneakyThrows
    public void writeBody(HttpURLConnection con, boolean suppressProgressCallback, FileUploadListener fileUploadListener) {
        // A null key in the top-level map throws here, outside valueToJson's catch, so writeBody
        // fails before anything is sent.
        JSONObject jsonObject = mapToJson(this.params, this.serializeNulls);
        // One char per UTF-8 byte, so that writeBytes sends the UTF-8 bytes.
        String parameter = new String(jsonObject.toString().getBytes("UTF-8"), "ISO-8859-1");
        // After that re-encoding, the length counts bytes. For example, {"a":"é"} has 9 characters
        // but 10 UTF-8 bytes, so the value used is 10.
        long postBytes = parameter.length();

        con.setDoOutput(true);

        con.setRequestProperty(HttpHeader.CONTENT_TYPE.getName(), this.contentType.getValue() + "; charset=UTF-8");
        con.setRequestProperty(HttpHeader.CONTENT_LENGTH.getName(),String.valueOf(postBytes));
        con.setFixedLengthStreamingMode((int) postBytes);

        DataOutputStream dos = new DataOutputStream(con.getOutputStream());
        dos.writeBytes(parameter);
        dos.flush();

        try {
            dos.close();
        } catch (IOException e) {

        }
    }

    /**
     * Json 파라메타 설정.
     */
    public JsonRequestBody putParams(Map<String, Object> params) {
        // Keys that are already present are overwritten by the new values.
        this.params.putAll(params);
        return this;
    }

    @Override
    public TransferStats getTransferStats() {
        // No transfer is measured for this body type, so the stats stay empty.
        return new TransferStats();
    }

}
