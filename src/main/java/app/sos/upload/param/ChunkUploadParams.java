/*
 * Describes one chunk of a file upload. The constructor derives the file name, the size and the
 * chunk's inclusive byte range from a zero-based index, and toMap hands these out with chunkUpload
 * set to true.
 */
package app.sos.upload.param;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ChunkUploadParams extends BaseUploadParams {
	
	String				key;
	File				file;
	String				uploadKey;
	String				fileName;
	long 				fileSize;
	int 				chunkSize;
	long 				startByteOffset;					// 시작 읽기 바이트 오프셋
	long 				endByteOffset;						// 종료 읽기 바이트 오프셋
	int 				chunkIndex;
	int 				chunkCount;
	long				currentChunkSize;
	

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
		return file;
	}
	
	public ChunkUploadParams(String key, File file, String uploadKey, int chunkIndex, int chunkCount, int chunkSize, long currentChunkSize) {
		this.key = key;
		this.file = file;
		this.fileName = file.getName();
		this.fileSize = file.length();
		this.uploadKey = uploadKey;
		// Stored one-based, while the offsets below use the zero-based argument.
		this.chunkIndex = chunkIndex + 1;
		this.chunkCount = chunkCount;
		this.chunkSize = chunkSize;
		this.currentChunkSize = currentChunkSize;
		// The cast makes the product a long, so a large index times the chunk size does not
		// overflow int.
		this.startByteOffset = (long) chunkIndex * chunkSize;

		long lastByte = (fileSize - 1);

		// The end is inclusive and clamped to the last byte. Example: fileSize 2500, chunkSize
		// 1000 and chunkIndex 2 give start 2000 and end 2999, clamped to 2499, with chunkIndex
		// stored as 3.
		this.endByteOffset = (this.startByteOffset + chunkSize - 1);
		if (this.endByteOffset > lastByte)
			this.endByteOffset = lastByte;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("key", key);
		paramMap.put("file", file);
		paramMap.put("fileName", fileName);
		paramMap.put("fileSize", fileSize);
		paramMap.put("chunkIndex", chunkIndex);
		paramMap.put("chunkCount", chunkCount);
		paramMap.put("chunkSize", chunkSize);
		paramMap.put("currentChunkSize", currentChunkSize);
		paramMap.put("chunkUpload", true);
		paramMap.put("startByteOffset", startByteOffset);
		paramMap.put("endByteOffset", endByteOffset);
		
		return paramMap;
	}
}
