/*
 * Parameters for a chunked upload request that carries a token together with the file's name, size
 * and chunk size; getKeys returns the key given to the constructor.
 */
package app.sos.upload.param;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TokenUploadParams extends BaseUploadParams {
	
	@Override
	public String[] getKeys() {
		return new String[]{uploadKey};
	}

	@Override
	public String getUploadKey() {
		return "";
	}

	@Override
	public File getFile() {
		return null;
	}
	
	String			token;
	String			uploadKey;
	String			fileName;
	long 			fileSize;
	long 			chunkSize;
	
	/**
	 * The name and length are read once here, and the File itself is not kept; as java.io.File
	 * defines, a missing file gives length 0.
	 */
	public TokenUploadParams(String key, String token, File file, long chunkSize) {
		this.token = token;
		this.fileName = file.getName();
		this.fileSize = file.length();
		this.chunkSize = chunkSize;
		this.uploadKey = key;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("token", token);
		paramMap.put("fileName", fileName);
		paramMap.put("fileSize", fileSize);
		paramMap.put("chunkSize", chunkSize);
		paramMap.put("chunkUpload", true);
		return paramMap;
	}
}
