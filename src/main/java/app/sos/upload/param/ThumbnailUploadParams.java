/*
 * Builds a JSON body holding a GraphQL-style query that asks for the thumbnail data of one video,
 * and places it under "key" in the map; no file or upload key is involved.
 */
package app.sos.upload.param;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailUploadParams extends BaseUploadParams {

	String queryTemplate = "{\"query\":\"{video(id : \\\"%s\\\", " +
			"type:[\\\"Thumbnails\\\"]) { type, status, data {...thumbnails } errors {code message} } } " +
			"fragment thumbnails on Thumbnails {videoId type path timeMark}\"}"; // Thumbnails

	String videoId;

	public ThumbnailUploadParams(String id) {
		this.videoId = id;
	}

	@Override
	public String[] getKeys() {
		return new String[0];
	}

	@Override
	public String getUploadKey() {
		return "";
	}

	@Override
	public File getFile() {
		return null;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("key", getQuery());
		return paramMap;
	}

	public String getQuery() {
		// The id fills the single %s, so "abc" yields video(id : \"abc\", ...).
		return String.format(queryTemplate, this.videoId);
	}
}
