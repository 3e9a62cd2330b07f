package media.transfer.client.upload.core.task.recheck;

import android.util.Log;

import app.network.DeviceInfo;
import sos.upload.request.BaseRequestTask;
import sos.upload.request.ResponseWrapper;

/**
 * Sends a finished request once more, marked as a retry, on a thread of its own.
 */
public class RecheckTask extends Thread {

	private static final String TAG = RecheckTask.class.getSimpleName();

	private final BaseRequestTask upload;
	private ResponseWrapper response;

	public RecheckTask(BaseRequestTask upload) {
		this.upload = upload;
	}

	@Override
	public void run() {
		try {
			upload.setRetrying(true);
			response = upload.call();
		} catch (Exception e) {
			Log.w(TAG, "Recheck Error. Exception = " + DeviceInfo.getStackTrace(e));
		}
	}

	/**
	 * Read it after join.
	 *
	 * @return the response of the recheck, or null when it failed
	 */
	public ResponseWrapper getResponse() {
		return response;
	}
}
