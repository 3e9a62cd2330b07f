/*
 * Sends name/value pairs as a URL-encoded form body over an HttpURLConnection. addPart collects
 * the pairs in call order. writeBody then encodes them once, sets the type and length headers, and
 * streams the text in fixed-length mode.
 */
package app.model.body;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import com.campmobile.core.sos.library.common.HttpContentType;
import com.campmobile.core.sos.library.common.HttpHeader;

import upload.callback.FileUploadListener;
import app.model.TransferStats;
import lombok.SneakyThrows;

public class FormRequestBody extends RequestBody {

    // 폼 파라메타
    private List<NameValuePair> parts;

    /**
     * Constructor.
     */
    public FormRequestBody(HttpContentType contentType) {
        super(contentType);
        this.parts = new ArrayList<NameValuePair>();
    }


    @Override
    @SneakyThrows
    public void writeBody(HttpURLConnection con, boolean suppressProgressCallback, FileUploadListener fileUploadListener) {
        String parameter = buildEncodedQuery(this.parts, "UTF-8");
        // URLEncoder output is plain ASCII, so for the encoded values the character count is used
        // as the byte count for Content-Length and the fixed streaming length.
        long postBytes = parameter.length();

        con.setDoOutput(true);

        con.setRequestProperty(HttpHeader.CONTENT_TYPE.getName(), this.contentType.getValue() + "; charset=UTF-8");
        con.setRequestProperty(HttpHeader.CONTENT_LENGTH.getName(),String.valueOf(postBytes));
        // This must be set before getOutputStream is called, because the connection fixes its
        // streaming mode when the stream is opened.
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
     * 폼 파라메타 설정.
     */
    public FormRequestBody addPart(NameValuePair part) {
        this.parts.add(part);
        return this;
    }

    @Override
    public TransferStats getTransferStats() {
        return null;
    }

}
