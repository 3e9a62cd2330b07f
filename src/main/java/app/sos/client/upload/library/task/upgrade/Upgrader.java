package app.sos.client.upload.library.task.upgrade;

import android.util.Log;

import com.campmobile.core.sos.library.common.SosVersion;

/**
 * Brings what an older library version left in the cache up to the current version. Only one
 * version exists so far, so there is nothing to migrate yet.
 */
public class Upgrader {

	private static final String tag = Upgrader.class.getSimpleName();

	private final SosVersion from;
	private final SosVersion to;

	/**
	 * @param from the stored version, null when none was stored
	 * @param to the version to upgrade to
	 */
	public Upgrader(SosVersion from, SosVersion to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * Runs on the caller's thread, so the caller sees its errors.
	 */
	public void start() {
		Log.i(tag, "Upgrading From " + from + " To " + to);
	}
}
