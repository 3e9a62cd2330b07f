/*
 * Polled flag that tells a running upload whether to stop.
 */
package app.upload.task.cancel;

public interface CancelSignal {
	boolean isCanceled();
}
