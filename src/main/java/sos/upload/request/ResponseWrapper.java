/*
 * Pairs a parsed response body with its request type and transfer statistics as one task's result.
 * getFileInfo and isSuccess delegate to the body, so both throw when the body is null.
 */
package sos.upload.request;

import com.campmobile.core.sos.library.common.RequestType;

import app.model.IdUrlPair;
import app.model.TransferStats;
import app.sos.upload.model.ResponseHandler;

public class ResponseWrapper<T extends ResponseHandler> {

  /**
   * Read only by toString.
   */
  private RequestType requestType;
  private TransferStats transferStats;
  private T responseBody;

  public ResponseWrapper(RequestType requestType, T responseBody, TransferStats transferStats) {
    this.requestType = requestType;
    this.responseBody = responseBody;
    this.transferStats = transferStats;
  }

  public IdUrlPair getFileInfo() {
    return responseBody.getResult();
  }

  public TransferStats getTransferStats() {
    return transferStats;
  }

  public T getResponseBody() {
    return responseBody;
  }

  public boolean isSuccess() {
    return responseBody.isSuccess();
  }

  @Override
  public String toString() {
    return ResponseWrapper.class.getSimpleName() + "[" +
        "requestType=" + requestType +
        ", responseBody=" + responseBody +
        ", transferStats=" + transferStats +
        ']';
  }

}
