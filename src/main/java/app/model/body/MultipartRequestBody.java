package app.model.body;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;

import com.campmobile.core.sos.library.common.HttpContentType;
import com.campmobile.core.sos.library.common.HttpHeader;

import upload.callback.FileUploadListener;
import app.model.TransferStats;
import lombok.SneakyThrows;

/**
 * Multipart body with any number of text parts followed by at most one file part. The file part
 * may cover only a byte range of the file.
 */
public class MultipartRequestBody extends RequestBody {

    // 멀티파트 경계 문자열.
    private static final String BOUNDARY = "***SOS-HTTP-REQUEST***";

    /**
     * Content type of text parts.
     */
    private HttpContentType textPartContentType;

    /**
     * Charset of text parts: their values are sent as its bytes and labelled with it.
     */
    private String encoding;

    // 멀티파트 파라메타
    private List<NameValuePair> parts;

    // 파일 파트 객체.
    private FilePart filePart;

    //  파일 전송 소요 시간.
    private long fileTransferTimeMillis;



    /**
     * Constructor.
     */
    public MultipartRequestBody(HttpContentType contentType) {
        super(contentType);
        this.parts = new ArrayList<NameValuePair>();
        this.filePart = null;
        // -1 means no file has been written yet; getTransferStats reports that value until
        // writeBody sends a file part.
        this.fileTransferTimeMillis = -1L;
        // Text parts default to text/plain in UTF-8.
        this.textPartContentType = HttpContentType.TEXT_PLAIN_TYPE;
        this.encoding = "UTF-8";
    }

    /**
     * Constructor.
     *
     * @param contentType
     * @param textPartContentType content type of text parts
     * @param encoding
     */
    public MultipartRequestBody(HttpContentType contentType, HttpContentType textPartContentType, String encoding) {
        super(contentType);
        this.parts = new ArrayList<NameValuePair>();
        this.filePart = null;
        this.fileTransferTimeMillis = -1L;
        this.textPartContentType = textPartContentType;
        this.encoding = encoding;
    }

    /**
     * 멀티파트 파일 Part Header 생성.
     *
     */
    private static String buildFilePartHeader(String parameterName, String encoding, File uploadFile, long startBytes, long endBytes) throws UnsupportedEncodingException {
        final String CRLF = "\r\n";

        StringBuffer sbHeader = new StringBuffer();
        // Each part starts with CRLF, which ends the previous part's content before the next
        // delimiter.
        sbHeader.append(CRLF);
        sbHeader.append("--" + MultipartRequestBody.BOUNDARY).append(CRLF);
        sbHeader.append(HttpHeader.CONTENT_DISPOSITION.getName() + ": form-data; name=" + quote(parameterName) + "; filename=" + quote(new String(uploadFile.getName().getBytes(), encoding)) + CRLF);
        sbHeader.append(HttpHeader.CONTENT_TYPE.getName() + ": " + HttpContentType.APPLICATION_OCTET_STREAM_TYPE.getValue() + CRLF);
        sbHeader.append(HttpHeader.CONTENT_TRANSFER_ENCODING.getName() + ": binary" + CRLF);
        // The range is inclusive, so offsets 0 to 1023 give 1024.
        sbHeader.append(HttpHeader.CONTENT_LENGTH.getName() + ": " + (endBytes - startBytes + 1)).append(CRLF);
        sbHeader.append(CRLF);

        return sbHeader.toString();
    }

    /**
     * 멀티파트 텍스트 Part 생성.
     *
     */
    private static String buildTextPartHeader(HttpContentType textPartContentType, String parameterName, String value, String encoding) throws UnsupportedEncodingException {
        final String CRLF = "\r\n";

        StringBuffer sbText = new StringBuffer();
        sbText.append(CRLF);
        sbText.append("--" + MultipartRequestBody.BOUNDARY).append(CRLF);
        sbText.append(HttpHeader.CONTENT_DISPOSITION.getName() + ": form-data; name=" + quote(parameterName) + CRLF);
        sbText.append(HttpHeader.CONTENT_TYPE.getName() + ": " + textPartContentType.getValue() + "; charset=" + encoding).append(CRLF);
        sbText.append(CRLF);
        // The value follows the blank line with no trailing CRLF. The next part or the closing
        // delimiter supplies it.
        // One char per byte of the value in the given encoding, so that writeBytes sends those bytes.
        sbText.append(new String(value.getBytes(encoding), "ISO-8859-1"));

        return sbText.toString();
    }

    /**
     * Write File data
     * @return time spent writing to the stream in milliseconds
     */
    @SneakyThrows
    private static long writeFileRange(DataOutputStream dos, File uploadFile, int index, int totalParts, long startBytes, long endBytes, int chunkSize, boolean suppressProgressCallback, FileUploadListener uploadListener) {

        // 종료 바이트는 시작 바이트보다 작아서는 안된다.
        if (endBytes < startBytes) {
            // An inverted range is clamped to the single byte at startBytes.
            endBytes = startBytes;
        }

        int bufferSize;
        long fileTransferTimeMillis = 0;

        RandomAccessFile raFile = null;

        try {
            raFile = new RandomAccessFile(uploadFile, "r");

            // Inclusive range: start 1000 and end 1999 give 1000 bytes. The int cast limits one
            // range to Integer.MAX_VALUE bytes.
            final int totalBytes = (int) (endBytes - startBytes + 1);
            // With total 2500 and chunk 1000, the buffer is 1000 and the writes are 1000, 1000,
            // then 500.
            if (chunkSize > 0) {
                // 청크파일 업로드 시 chunkSize의 크기로 Buffer를 만든다.
                bufferSize = Math.min(totalBytes, chunkSize);
            } else {
                bufferSize = totalBytes;
            }
            byte[] buffer = new byte[bufferSize];
            Arrays.fill(buffer, (byte) 0);
            // Reading starts at the range start, not at the beginning of the file.
            raFile.seek(startBytes);

            int totalRemainSize = totalBytes;
            int readBytes;
            // Writes only the bytes each read returned, so a range past the end of the file stops there.
            while ((readBytes = raFile.read(buffer, 0, bufferSize)) != -1) {
                // Only the time spent in dos.write is counted; file reads are excluded.
                long startTimeMillis = System.currentTimeMillis();
                dos.write(buffer, 0, readBytes);
                fileTransferTimeMillis += System.currentTimeMillis() - startTimeMillis;

                if ((uploadListener != null) && (!suppressProgressCallback)) {
                    // Each call reports the size of this write and the range total, not a running
                    // sum.
                    uploadListener.notifyUploadProgress(readBytes, totalBytes, index, totalParts);
                }
                totalRemainSize -= readBytes;
                // Stops once totalBytes have been written, even if the file continues past
                // endBytes.
                if (totalRemainSize <= 0) {
                    break;
                }
                // The last write shrinks to whatever remains of the range.
                bufferSize = Math.min(totalRemainSize, bufferSize);
            }
        } finally {
            // The file is closed even when a read or write throws. Close errors are ignored.
            if (raFile != null) {
                try {
                    raFile.close();
                } catch (IOException e) {
                }
            }
        }
        return fileTransferTimeMillis;
    }

    @Override
    public TransferStats getTransferStats() {
        // Throws NullPointerException if no file part was set.
        return new TransferStats(filePart.getLength(), fileTransferTimeMillis);
    }

    @Override
    @SneakyThrows
    public void writeBody(HttpURLConnection con, boolean suppressProgressCallback, FileUploadListener uploadListener) {

        // All headers and text are built before any output, so the total length is known before
        // the stream opens.
        StringBuffer sbBody = new StringBuffer();

        // Any String parameters to send?
        if ((this.parts != null) && (!this.parts.isEmpty())) {
            for (NameValuePair part : parts) {
                sbBody.append(buildTextPartHeader(this.textPartContentType, part.getName(), part.getValue(), this.encoding));
            }
        }

        long uploadFileBytes = 0;
        if (this.filePart != null) {
            // Inclusive range: offsets 0 to 99 give 100 bytes.
            uploadFileBytes = (this.filePart.getEndOffset() - this.filePart.getStartOffset() + 1);
            sbBody.append(buildFilePartHeader(this.filePart.getName(), "ISO-8859-1", this.filePart.getFile(), this.filePart.getStartOffset(), this.filePart.getEndOffset()));
        }
        // 30 : 마지막 경계 문자열 길이.
        long uploadBytes = sbBody.toString().length() + uploadFileBytes + 30;

        con.setDoOutput(true);

        con.setRequestProperty(HttpHeader.CONTENT_TYPE.getName(), this.contentType.getValue() + "; boundary=" + MultipartRequestBody.BOUNDARY);
        con.setRequestProperty(HttpHeader.CONTENT_LENGTH.getName(),String.valueOf(uploadBytes));
        // Must be called before getOutputStream. The count is headers plus text, the file range,
        // and the 30-char closing delimiter.
        con.setFixedLengthStreamingMode((int) uploadBytes);

        DataOutputStream dos = new DataOutputStream(con.getOutputStream());
        // writeBytes sends one byte per char, matching the length() used in the count.
        dos.writeBytes(sbBody.toString());
        dos.flush();

        // 파일 데이터를 쓴다.
        if (this.filePart != null) {
            // Stores the measured write time so getTransferStats can report it.
            this.fileTransferTimeMillis = writeFileRange(dos, this.filePart.getFile(), this.filePart.getIndex(), this.filePart.getTotalParts(),this.filePart.getStartOffset(), this.filePart.getEndOffset(), this.filePart.getChunkSize(), suppressProgressCallback, uploadListener);
        }

        // "\r\n--" + BOUNDARY + "--\r\n" is 4 + 22 + 4 = 30 chars. Changing BOUNDARY's length
        // means changing the 30 used in uploadBytes.
        dos.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
        dos.flush();

        try {
            dos.close();
        } catch (IOException e) {

        }
    }

    /**
     * 멀티파트 파라메타 설정.
     */
    public MultipartRequestBody addPart(NameValuePair part) {
        // Parts are written in insertion order, and duplicates are kept.
        this.parts.add(part);
        return this;
    }

    /**
     * 업로드할 파일 Part 설정.
     *
     * @param filePart
     */
    public void setFilePart(FilePart filePart) {
        // Only one file part is held; a later call replaces it.
        this.filePart = filePart;
    }

    /**
     * Data Multi 파트 정의 클래스.
     */
    public static class FilePart {

        private String name;
        private File file;
        private int index;
        private int totalParts;

        // 시작 바이트
        private long startOffset;
        // 종료 바이트
        private long endOffset;
        // 청크 크기. 0 이하이면 비청크 파일
        private int chunkSize;

        /**
         * Constructor
         *
         * @param name 멀티파트 헤더 이름.
         * @param index 업로드할 파트 인덱스번호.
         * @param totalParts 업로드할 총 파트수
         * @param startOffset 총 파일에서 시작 바이트 값.
         * @param endOffset 총 파일에서 끝 바이트 값.
         * @param file 업로드할 파일 객체.
         * @param chunkSize 청크 파일 경우 존재.
         */
        public FilePart(String name, File file, int index, int totalParts, long startOffset, long endOffset, int chunkSize) {
            this.name = name;
            this.file = file;
            this.index = index;
            this.totalParts = totalParts;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.chunkSize = chunkSize;
        }

        public int getChunkSize() {
            return chunkSize;
        }

        public long getEndOffset() {
            return endOffset;
        }

        public File getFile() {
            return file;
        }

        /**
         * Gets part content's length.
         *
         * @return Part Length.
         */
        public long getLength() {
            // Inclusive, so offsets 0 to 99 give 100. This must match the byte count in the part
            // header.
            return endOffset - startOffset + 1;
        }

        public String getName() {
            return name;
        }

        public long getStartOffset() {
            return startOffset;
        }

        public int getTotalParts() {
            return totalParts;
        }

        public int getIndex() {
            return index;
        }
    }
}
