/*
 * Mode handed to Sos.upload; the example passes PARALLEL. The constants carry no data.
 */
package com.campmobile.core.sos.library.common;

public enum ExecutionType {
    SEQUENTIAL,
    PARALLEL
}
