package sos.upload.request;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicIntegerArray;
import org.junit.Test;

/** The rule the meta data rests on: an upload is complete only when every unit is marked 1. */
public class UploadInfoTest {

    @Test
    public void completeOnlyWhenEveryUnitIsOne() {
        UploadInfo info = new UploadInfo();
        info.setUnitUploadInfo(new AtomicIntegerArray(new int[] {1, 1, 1}));
        assertTrue(info.isComplete());
        info.setUnitUploadInfo(new AtomicIntegerArray(new int[] {1, 0, 1}));
        assertFalse(info.isComplete());
        info.setUnitUploadInfo(new AtomicIntegerArray(new int[] {1, 1, 2}));
        assertFalse(info.isComplete());
    }
}
