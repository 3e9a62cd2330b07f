/*
 * Requests progress information for an upload: the URL path is the request type's pattern filled
 * with the parameter's keys, and the JSON reply is mapped by chunkInfoFromJson to an
 * UploadCallback that is fed to a new ProgressResponseHandler. BaseRequestTask.call() calls these
 * methods for each attempt and handles retries, timeouts and interruption.
 */
package sos.upload.request;

import com.campmobile.core.sos.library.common.RequestType;

import app.model.TransferStats;
import app.network.SosJsonMapper;
import app.sos.upload.model.ProgressResponseHandler;
import app.sos.upload.model.UploadCallback;
import app.sos.upload.model.UploadResponse;
import app.sos.upload.param.BaseUploadParams;
import app.sos.upload.param.FileUploadParams;
import upload.callback.FileUploadListener;
import upload.callback.ParamProcessor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoTask extends BaseRequestTask<ResponseWrapper<ProgressResponseHandler>, ProgressResponseHandler> {

  public InfoTask(File cacheRootDir, RequestType requestType, BaseUploadParams parameter, String udServer,
      int maxRetryCount, ParamProcessor httpRequestInterceptor, FileUploadListener retryListener) {
    super(cacheRootDir, requestType, parameter, udServer, maxRetryCount, httpRequestInterceptor, retryListener);
  }

  @Override
  public Map<String, Object> getRequestParams() {
    // A null parameter yields no parameters; otherwise the interceptor, when present, may replace
    // the map.
    if (parameter == null) {
      return null;
    }

    if (httpRequestInterceptor != null) {
      return httpRequestInterceptor.processParams(parameter.toMap());
    }
    return parameter.toMap();
  }

  @Override
  public String describe() {
    StringBuffer sb = new StringBuffer(BaseRequestTask.class.getSimpleName() + "[" + this.requestId + "]" + requestType);

    // Upload types add the unit index, which needs a FileUploadParams parameter.
    if (requestType == RequestType.NORMAL_UPLOAD || requestType == RequestType.CHUNK_UPLOAD)
      sb.append("(UnitIndex:" + ((FileUploadParams) parameter).getUnitIndex() + ")");

    return sb.toString();
  }

  @Override
  public String getUrlPath() {
    // getParameter() returns the same field, so a null parameter makes this throw.
    return String.format(requestType.getPath(), getParameter().getKeys());
  }

  @Override
  public String buildUrl() {
    URL url;

    try {
      // A port of -1 gives the protocol's default port.
      url = new URL(requestType.getProtocol(), udServer, requestType.getPort(), getUrlPath());

      // An interceptor, when set, rewrites the complete URL string before it is used.
      if (httpRequestInterceptor != null) {
        return httpRequestInterceptor.transformValue(url.toString());
      }

      return url.toString();

    } catch (MalformedURLException e) {
      // The MalformedURLException passes to call() unwrapped and is retried there.
      throw sneakyThrow(e);
    }
  }

  @Override
  ResponseWrapper<ProgressResponseHandler> wrapResponse(RequestType requestType, ProgressResponseHandler responseBody, TransferStats transferStats) {
    return new ResponseWrapper<>(requestType, responseBody, transferStats);
  }

  @Override
  ProgressResponseHandler parseResponse(UploadResponse response) {
    ProgressResponseHandler progressResponseHandler = null;

    UploadCallback uploadCallback;
    try {
      // Malformed JSON surfaces as JSONException, which call() retries like any other failure.
      uploadCallback = SosJsonMapper.chunkInfoFromJson(new JSONObject(response.getResponseBody()));
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }

    // handleProgress runs only for a non-null callback; otherwise null is returned, and call()
    // fails and retries on it.
    if (uploadCallback != null) {
      progressResponseHandler = new ProgressResponseHandler();
      progressResponseHandler.handleProgress(uploadCallback);
    }

    return progressResponseHandler;
  }

}
