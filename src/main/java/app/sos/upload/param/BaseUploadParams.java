/*
 * Common shape of upload parameters: keys, an upload key, an optional file and a map of request
 * values.
 */
package app.sos.upload.param;

import java.io.File;
import java.util.Map;

public abstract class BaseUploadParams {

	public abstract String[] getKeys();

	public abstract String getUploadKey();
	
	public abstract File getFile();
	
	public abstract Map<String, Object> toMap();
	
	/**
	 * Handles a null file by printing NULL, so describe methods never fail while building an error
	 * message.
	 */
	protected String describeFile(File file) {
		return  (file == null) ? "NULL" : "[Path : " + file.getAbsolutePath() + ", Exists : " + file.exists() + ", Length : " + file.length() + "]";
	}
	
}
