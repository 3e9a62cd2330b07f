package app.sos.upload.param;

import com.campmobile.core.sos.library.common.LoggingType;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExtraUploadParams extends BaseUploadParams {
	
	private LoggingType loggingType;
	private Map<String, Object> extras;
	
	public ExtraUploadParams(LoggingType loggingType, Map<String, Object> extras) {
		this.loggingType = loggingType;
		this.extras = extras;
	}

	@Override
	public String getUploadKey() {
		// loggingType must be set before this is called, because the upload key is read from it.
		return loggingType.getKind();
	}

	@Override
	public String[] getKeys() {
		return new String[0];
	}

	@Override
	public File getFile() {
		return null;
	}

	@Override
	public Map<String, Object> toMap() {
		validate();
		
		// A fresh LinkedHashMap keeps the extras in their iteration order, and null extras give an
		// empty map.
		Map<String, Object> paramMap = new LinkedHashMap<String, Object>();
		if(null != extras) {
			paramMap.putAll(extras);
		}
		return paramMap;
	}

	public void validate() {
		// No Validation for Extra Paramters
	}
}
