/*
 * Runs Sos while no initialize has succeeded and checks both sides of that state. Initialize
 * refuses each missing or empty argument with its own ErrorCode message. Calls made before a
 * successful initialize either report INIT_REQUIRED or are dropped without a word. Every check
 * ends by confirming that Sos is still not initialized.
 */
package app.sos.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import app.model.ServerInfo;
import com.campmobile.core.sos.library.common.ErrorCode;
import com.campmobile.core.sos.library.common.ExecutionType;
import com.campmobile.core.sos.library.common.LoggingType;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import upload.callback.FileUploadListener;

/** Sos before a successful initialize: its own class, as Sos stays initialized once it is. */
@RunWith(RobolectricTestRunner.class)
public class SosBeforeInitializeTest {

    /**
     * Robolectric's application supplies a real Context and a cache directory, so each rejected
     * call differs from a valid one in exactly one argument.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ServerInfo server = new ServerInfo("LOCAL", "KR", "localhost", "localhost", "localhost");
    private final File dir = context.getCacheDir();

    @Test
    public void initializeRejectsEachMissingArgumentAndStaysUninitialized() {
        // Each line breaks one argument and keeps the other four valid, so the asserted ErrorCode
        // can only come from that argument's check.
        assertRejected(ErrorCode.INCORRECT_CONTEXT, null, server, dir, "code", "1.0");
        assertRejected(ErrorCode.INCORRECT_ENVIRONMENT, context, null, dir, "code", "1.0");
        assertRejected(ErrorCode.INCORRECT_CACHE_ROOT_DIRECTORY, context, server, null, "code", "1.0");
        // The service code is rejected when it is empty, and the version is rejected when it is
        // null.
        assertRejected(ErrorCode.INCORRECT_SERVICE_CODE, context, server, dir, "", "1.0");
        assertRejected(ErrorCode.INCORRECT_SERVICE_VERSION, context, server, dir, "code", null);
    }

    @Test
    public void callsBeforeInitializeFailOrAreDropped() {
        AtomicReference<Exception> preCheckError = new AtomicReference<>();
        // Upload does not throw here: the missing initialize reaches the listener's
        // onPreCheckError as an IllegalStateException that carries INIT_REQUIRED's message.
        Sos.upload("uuid", "title", "/no/file.mp4", ExecutionType.PARALLEL, new FileUploadListener() {
            @Override public void onPreCheckError(Exception e) { preCheckError.set(e); }
            @Override public void onFailure(Exception e) { }
            @Override public void onUploadFailure(String key, Exception e) { }
        }, () -> false);
        assertEquals(IllegalStateException.class, preCheckError.get().getClass());
        assertEquals(ErrorCode.INIT_REQUIRED.getExceptionMessage(), preCheckError.get().getMessage());

        // getCacheSize, by contrast, throws the same IllegalStateException straight to its caller.
        assertEquals(ErrorCode.INIT_REQUIRED.getExceptionMessage(), assertThrows(IllegalStateException.class, Sos::getCacheSize).getMessage());

        // A log dispatched now is dropped without an exception and does not initialize Sos.
        Sos.dispatchLog(LoggingType.ERROR, Collections.<String, Object>singletonMap("message", "dropped"));
        assertFalse(Sos.isInitialized());
    }

    private static void assertRejected(ErrorCode expected, Context context, ServerInfo server, File dir, String code, String version) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Sos.initialize(context, server, dir, code, version));
        assertEquals(expected.getExceptionMessage(), e.getMessage());
        assertFalse(Sos.isInitialized());
    }
}
