/*
 * Holds the state of one file upload: the file's path, length, last-modified time and type, the
 * server and service settings, the id and final result, and how the file is split into units.
 * unitUploadInfo has one slot per unit, and isComplete reports the upload finished only when every
 * slot holds 1. Every field is set through a setter after construction, and no setter derives or
 * checks one field from another. unitCount, unitSize and the array length therefore match only as
 * far as the callers keep them in step.
 */
package sos.upload.request;

import com.campmobile.core.sos.library.common.FileType;
import com.campmobile.core.sos.library.common.SosVersion;
import com.campmobile.core.sos.library.common.UploadType;
import com.campmobile.core.sos.library.common.UploadWay;

import app.model.IdUrlPair;
import app.model.ServiceInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicIntegerArray;

public class UploadInfo {

  private SosVersion sosVersion;
  private FileType fileType;
  private IdUrlPair result;
  private ServiceInfo service;
  private File file;
  private String id;
  private String udServer;
  private long fileLastModifiedTime;
  private long fileLength;
  private long totalSize;
  /**
   * Both unit fields stay zero until set; neither setter checks them against the array length.
   */
  private long unitSize = 0;
  private int unitCount = 0;
  /**
   * AtomicIntegerArray gives atomic reads and writes per slot, so threads can update separate
   * slots without locking this object.
   */
  private AtomicIntegerArray unitUploadInfo;
  private UploadType uploadType;
  private UploadWay uploadWay;

  public void setUnitCount(int unitCount) {
    this.unitCount = unitCount;
  }

  public void setUnitSize(long unitSize) {
    this.unitSize = unitSize;
  }

  public void setUnitUploadInfo(AtomicIntegerArray unitUploadInfo) {
    this.unitUploadInfo = unitUploadInfo;
  }

  public void setUploadType(UploadType type) {
    this.uploadType = type;
  }

  public void setUploadWay(UploadWay way) {
    this.uploadWay = way;
  }

  /**
   * Needs setUnitUploadInfo first, or length() on a null array throws NullPointerException. An
   * empty array returns true. The loop reads every slot even after a miss, so [1,0,1] gives false
   * after three reads.
   */
  public boolean isComplete() {
    boolean result = true;
    for (int i = 0; i < unitUploadInfo.length(); i++) {
      // Any value other than exactly 1, such as 0 or 2, marks the whole upload as not complete.
      if (unitUploadInfo.get(i) != 1) {
        result = false;
      }
    }

    return result;
  }

  public File getFile() {
    return file;
  }

  public long getFileLastModifiedTime() {
    return fileLastModifiedTime;
  }

  public long getFileLength() {
    return fileLength;
  }

  public FileType getFileType() {
    return fileType;
  }

  public String getId() {
    return id;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public IdUrlPair getResult() {
    return result;
  }

  public ServiceInfo getService() {
    return service;
  }

  public SosVersion getSosVersion() {
    return sosVersion;
  }

  public String getUdServer() {
    return udServer;
  }

  public int getUnitCount() {
    return unitCount;
  }

  public long getUnitSize() {
    return unitSize;
  }

  public AtomicIntegerArray getUnitUploadInfo() {
    return unitUploadInfo;
  }

  public UploadType getUploadType() {
    return uploadType;
  }

  public UploadWay getUploadWay() {
    return uploadWay;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public void setFileLastModifiedTime(long fileLastModifiedTime) {
    this.fileLastModifiedTime = fileLastModifiedTime;
  }

  public void setFileLength(long fileLength) {
    this.fileLength = fileLength;
  }

  public void setFileType(FileType fileType) {
    this.fileType = fileType;
  }

  @Override
  public String toString() {
    // The array prints through AtomicIntegerArray.toString, which lists every slot value.
    return UploadInfo.class.getSimpleName() + "{" +
        "sosVersion=" + this.sosVersion +
        ", service=" + this.service +
        ", udServer=" + this.udServer +
        ", uploadType=" + this.uploadType +
        ", uploadWay=" + this.uploadWay +
        ", file=" + this.file +
        ", fileLength=" + this.fileLength +
        ", fileLastModifiedTime=" + this.fileLastModifiedTime +
        ", fileLength=" + this.fileLength +
        ", fileType=" + this.fileType +
        ", id=" + this.id +
        ", unitSize=" + unitSize +
        ", unitCount=" + unitCount +
        ", unitUploadInfo=" + this.unitUploadInfo +
        ", result=" + this.result +
        '}';
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }

  public void setResult(IdUrlPair result) {
    this.result = result;
  }

  public void setService(ServiceInfo service) {
    this.service = service;
  }

  public void setSosVersion(SosVersion sosVersion) {
    this.sosVersion = sosVersion;
  }

  public void setUdServer(String udServer) {
    this.udServer = udServer;
  }

}
