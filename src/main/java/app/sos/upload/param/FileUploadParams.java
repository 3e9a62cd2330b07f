/*
 * Parameters for uploading one unit of a file. A NORMAL upload is tied to a user id; any other
 * type is tied to an upload id with a byte range. toMap calls validate first, so an inconsistent
 * set throws IllegalArgumentException before any map is built, and describe supplies the text of
 * that message. getUploadKey comes from the file type.
 */
package app.sos.upload.param;

import android.text.TextUtils;

import com.campmobile.core.sos.library.common.FileType;
import com.campmobile.core.sos.library.common.UploadType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileUploadParams extends BaseUploadParams {

	private String serviceCode;
	private UploadType uploadType;
	
	private File file;							// 업로드할 File
	private FileType fileType;						// 업로드할 File Type 코드
	
	private String uploadId;						// Upload Unique Id
	private String userId;							// 서비스 유저 ID
	
	private int unitCount;							// 전체 업로드 단위 카운트
	private int unitIndex;							// 현재 업로드 단위 Index

	private long startByteOffset;					// 시작 읽기 바이트 오프셋
	private long endByteOffset;						// 종료 읽기 바이트 오프셋
	private int bufferSize;							// 현재 업로드 단위 크기
	private int maxEncodeTime;						// 최대 인코딩 시간

	public FileUploadParams(String serviceCode, UploadType uploadType, File file, FileType fileType, String uploadId, String userId,
			int unitCount, int unitIndex, long startByteOffset, long endByteOffset, int bufferSize, int maxEncodeTime) {
		this.serviceCode = serviceCode;
		this.uploadType = uploadType;
		this.file = file;
		this.fileType = fileType;
		this.uploadId = uploadId;
		this.userId = userId;
		this.unitCount = unitCount;
		this.unitIndex = unitIndex;
		this.startByteOffset = startByteOffset;
		this.endByteOffset = endByteOffset;
		this.bufferSize = bufferSize;
		this.maxEncodeTime = maxEncodeTime;
	}
	
	@Override
	public String getUploadKey() {
		// Requires a non-null fileType, because validate is not run on this path.
		return fileType.getUploadKey();
	}

	@Override
	public String[] getKeys() {
		return new String[0];
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public Map<String, Object> toMap() {
		validate();
		
		Map<String, Object> paramMap = new HashMap<String, Object>();

		paramMap.put("file", file);											// 업로드할 원본 Data
		paramMap.put("unitCount", unitCount);								// 업로드 단위 카운트
		paramMap.put("unitIndex", unitIndex);								// 업로드 단위 인덱스
		paramMap.put("startByteOffset", startByteOffset);					// 업로드 시작 바이트 오프셋
		paramMap.put("endByteOffset", endByteOffset);						// 업로드 끝 오프셋
		paramMap.put("bufferSize", bufferSize);								// 업로드 단위 버퍼 사이즈

		// The encode time is sent only when positive; zero or a negative value leaves the key out.
		if (maxEncodeTime > 0) {
			paramMap.put("maxEncodeTime", maxEncodeTime);
		
		}
		
		paramMap.put("serviceCode", serviceCode);
		// NORMAL sends userId; any other type sends id plus an inclusive range, such as "0-1023"
		// for start 0 and end 1023.
		if (uploadType == UploadType.NORMAL) {
			paramMap.put("userId", userId);
		} else {
			paramMap.put("id", uploadId);
			paramMap.put("range", String.format("%d-%d", startByteOffset, endByteOffset));
		}
		return paramMap;						
	}

	/**
	 * Checks in order: the file exists and is non-empty, a file type is set, 0 <= unitIndex <
	 * unitCount, both offsets lie in [0, file length) and bufferSize is positive. It then requires
	 * a non-empty userId for NORMAL, or a non-empty uploadId for any other type. For a 1000-byte
	 * file, an endByteOffset of 1000 fails. A failure in the first group throws a message without
	 * the upload type, and a failed id check throws one that names it.
	 */
	public void validate() {
		// 파일, 유닛 인덱스 < 전체 유닛카운트, 바이트 오프셋, 버퍼 크기, 서비스 유저 ID 또는 업로드 ID
		if ((null != file && file.exists() && file.length() > 0)
				&& null != fileType
				&& (unitIndex >= 0 && unitIndex < unitCount)
				&& (startByteOffset >= 0 && startByteOffset < file.length())
				&& (endByteOffset >= 0 && endByteOffset < file.length())
				&& bufferSize > 0) {
			
			if (uploadType == UploadType.NORMAL) {
				// TextUtils.isEmpty treats null and "" alike, so both fail here.
				if (TextUtils.isEmpty(userId)) {
					throw new IllegalArgumentException("Incorrect [" + uploadType + "] Upload Parameter Values. : " + this.describe());
				}
			} else {
				if (TextUtils.isEmpty(uploadId)) {
					throw new IllegalArgumentException("Incorrect [" + uploadType + "] Upload Parameter Values. : " + this.describe());
				}
			}
		} else {
			throw new IllegalArgumentException("Incorrect Upload Parameter Values. : " + this.describe());
		}
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public String getUploadId() {
		return uploadId;
	}

	public String getUserId() {
		return userId;
	}

	public int getUnitIndex() {
		return unitIndex;
	}
	
	/**
	 * Uses describeFile, so a null file prints as NULL instead of throwing inside an error
	 * message.
	 */
	public String describe() {
		final StringBuilder sb = new StringBuilder();
		sb.append(FileUploadParams.class.getSimpleName()).append("{");
		sb.append("serviceUserId=").append(userId);
		sb.append(", uploadType=").append(uploadType);
		sb.append(", file=").append(describeFile(file));
		sb.append(", fileType=").append(fileType);
		sb.append(", id=").append(uploadId);
		sb.append(", unitCount=").append(unitCount);
		sb.append(", unitIndex=").append(unitIndex);
		sb.append(", startByteOffset=").append(startByteOffset);
		sb.append(", endByteOffset=").append(endByteOffset);
		sb.append(", bufferSize=").append(bufferSize);
		sb.append(", maxEncodeTime=").append(maxEncodeTime);
		sb.append("}");
		return sb.toString();
	}

}
