/*
 * Checks how SosResponseHandler.validateResponse treats a response code for a given request type.
 * Some codes suspend any request, CONTINUE passes only for chunk uploads, and other codes throw.
 */
package app.sos.upload.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.campmobile.core.sos.library.common.RequestType;
import com.campmobile.core.sos.library.common.SuspendedException;
import com.campmobile.core.sos.library.common.ResponseCode;
import org.junit.Test;

/** The answer-code rules of SosResponseHandler.validateResponse. */
public class SosResponseHandlerTest {

    @Test
    public void suspendingCodesThrowSuspendedExceptionWhateverTheRequest() {
        // These three codes throw SuspendedException for a chunk upload and for a log dispatch
        // alike.
        for (ResponseCode code : new ResponseCode[] {ResponseCode.FILE_VALIDATION_ERROR, ResponseCode.FILE_SIZE_LIMIT_ERROR, ResponseCode.FILE_THUMBNAIL_CREATION_ERROR}) {
            assertThrows(SuspendedException.class, () -> handler(code.getCode()).validateResponse(RequestType.CHUNK_UPLOAD));
            assertThrows(SuspendedException.class, () -> handler(code.getCode()).validateResponse(RequestType.ERROR_LOG_DISPATCH));
        }
    }

    @Test
    public void continueIsAcceptedOnlyForChunkUploads() {
        SosResponseHandler chunk = handler(ResponseCode.CONTINUE.getCode());
        // An accepted code returns the handler itself, and CONTINUE is accepted without counting
        // as success.
        assertSame(chunk, chunk.validateResponse(RequestType.CHUNK_UPLOAD));
        assertFalse(chunk.isSuccess());
        assertThrows(IllegalStateException.class, () -> handler(ResponseCode.CONTINUE.getCode()).validateResponse(RequestType.ERROR_LOG_DISPATCH));
        // 500 is not accepted, even for a chunk upload.
        assertThrows(IllegalStateException.class, () -> handler(500).validateResponse(RequestType.CHUNK_UPLOAD));

        // SUCCESS passes for a log dispatch and reports isSuccess.
        SosResponseHandler log = handler(ResponseCode.SUCCESS.getCode());
        assertSame(log, log.validateResponse(RequestType.ERROR_LOG_DISPATCH));
        assertTrue(log.isSuccess());
    }

    /**
     * Builds a handler that holds only a response code.
     */
    private static SosResponseHandler handler(int code) {
        SosResponseHandler handler = new SosResponseHandler();
        handler.setResponseCode(code);
        return handler;
    }
}
