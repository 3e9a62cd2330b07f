/*
 * Upload event hooks with empty bodies; subclasses can override them, and any event that is not
 * overridden is ignored.
 */
package app.sos.upload.model;

public class UploadCallback {
	
    public void onProgress(int percentage) { }

    public void onError(int code) { }

    public void onCancel(boolean result){ }

}
