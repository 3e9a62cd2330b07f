package app.model.body;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import com.campmobile.core.sos.library.common.HttpContentType;
import com.campmobile.core.sos.library.common.HttpHeader;

import upload.callback.FileUploadListener;
import app.model.TransferStats;
import lombok.SneakyThrows;

public class GraphQlRequestBody extends RequestBody {

    /** graphql Query */
    private String query;


    /**
     * The query is unset here, so setQuery must be called before writeBody.
     */
    public GraphQlRequestBody(HttpContentType contentType) {
        super(contentType);
    }

    @Override
    @SneakyThrows
    public void writeBody(HttpURLConnection con, boolean suppressProgressCallback, FileUploadListener fileUploadListener) {
        // A null query throws NullPointerException at this point.
        // One char per UTF-8 byte, so that writeBytes sends the UTF-8 bytes.
        String query = new String(this.query.getBytes("UTF-8"), "ISO-8859-1");
        long queryBytes = query.length();

        con.setDoOutput(true);

        con.setRequestProperty(HttpHeader.CONTENT_TYPE.getName(), this.contentType.getValue() + "; charset=UTF-8");
        con.setRequestProperty(HttpHeader.CONTENT_LENGTH.getName(),String.valueOf(queryBytes));
        // Must be called before getOutputStream. The declared count must equal the bytes written
        // below, or the connection throws.
        con.setFixedLengthStreamingMode((int) queryBytes);

        DataOutputStream dos = new DataOutputStream(con.getOutputStream());
        // writeBytes sends one byte per char, so the number written equals query.length() as
        // declared above.
        dos.writeBytes(query);
        dos.flush();

        try {
            // The body is already flushed, so a failure to close is ignored.
            dos.close();
        } catch (IOException e) {

        }
    }

    /**
     * graphql 본문 설정.
     */
    public GraphQlRequestBody setQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public TransferStats getTransferStats() {
        // No transfer is measured for this body type, so the stats stay empty.
        return new TransferStats();
    }

}
