/*
 * Requests an upload process record: the URL comes from the request type's protocol, port and path
 * pattern filled with the parameter's keys, and the JSON reply is mapped to an UploadProcess held
 * in a ProcessResponseHandler. BaseRequestTask.call() invokes these overrides on each attempt and
 * handles retries, timeouts and cache updates.
 */
package sos.upload.request;

import com.campmobile.core.sos.library.common.RequestType;

import app.model.TransferStats;
import app.network.SosJsonMapper;
import app.sos.upload.model.ProcessResponseHandler;
import app.sos.upload.model.UploadProcess;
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

public class ChunkInfoTask extends BaseRequestTask<ResponseWrapper<ProcessResponseHandler>, ProcessResponseHandler> {

  public ChunkInfoTask(File cacheRootDir, RequestType requestType, BaseUploadParams parameter, String udServer,
      int maxRetryCount, ParamProcessor httpRequestInterceptor, FileUploadListener retryListener) {
    super(cacheRootDir, requestType, parameter, udServer, maxRetryCount, httpRequestInterceptor, retryListener);
  }

  @Override
  public String describe() {
    // Logs under the base class name, then the request id and type; the two upload types add the
    // unit index, which needs a FileUploadParams parameter.
    StringBuffer sb = new StringBuffer(BaseRequestTask.class.getSimpleName() + "[" + this.requestId + "]" + requestType);

    if (requestType == RequestType.NORMAL_UPLOAD || requestType == RequestType.CHUNK_UPLOAD)
      sb.append("(UnitIndex:" + ((FileUploadParams) parameter).getUnitIndex() + ")");

    return sb.toString();
  }

  @Override
  ResponseWrapper<ProcessResponseHandler> wrapResponse(RequestType requestType, ProcessResponseHandler responseBody,
      TransferStats transferStats) {
    return new ResponseWrapper<>(requestType, responseBody, transferStats);
  }

  @Override
  public String buildUrl() {
    URL url;

    try {
      // A port of zero or less uses the three-argument constructor, so the protocol's default port
      // applies.
      if (requestType.getPort() > 0) {
        url = new URL(requestType.getProtocol(), udServer, requestType.getPort(), getUrlPath());
      }
      else {
        url = new URL(requestType.getProtocol(), udServer, getUrlPath());
      }

      if (httpRequestInterceptor != null) {
        // With an interceptor set, its transformed string is returned in place of the built URL.
        return httpRequestInterceptor.transformValue(url.toString());
      }

      return url.toString();

    } catch (MalformedURLException e) {
      // The checked MalformedURLException escapes unwrapped, and call() retries it like other
      // failures.
      throw sneakyThrow(e);
    }
  }

  @Override
  public Map<String, Object> getRequestParams() {
    // A null parameter means no request parameters; otherwise the interceptor, if set, may replace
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
  public String getUrlPath() {
    // getKeys() fills the request type's path pattern, so parameter must be non-null here.
    return String.format(requestType.getPath(), parameter.getKeys());
  }

  @Override
  ProcessResponseHandler parseResponse(UploadResponse response) {
    ProcessResponseHandler processResponseHandler = null;

    UploadProcess uploadProcess;
    try {
      uploadProcess = SosJsonMapper.videoInfoFromJson(new JSONObject(response.getResponseBody()));
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }

    // A null from the mapper leaves the handler null, and call() then fails and retries.
    if (uploadProcess != null) {
      processResponseHandler = new ProcessResponseHandler();
      processResponseHandler.setProcess(uploadProcess);
    }

    return processResponseHandler;
  }

}
