/*
 * Sends one request and maps the JSON reply straight to a SosResponseHandler with
 * SosJsonMapper.responseFromJson. For GEOIPLOCATION_UPDATE the request type's path is used
 * unchanged; any other type fills that path pattern with the parameter's upload key.
 * BaseRequestTask.call() drives these methods on each attempt and handles retries.
 */
package sos.upload.request;

import com.campmobile.core.sos.library.common.RequestType;

import app.model.TransferStats;
import app.network.SosJsonMapper;
import app.sos.upload.model.SosResponseHandler;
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

public class GeoIpLocationTask extends BaseRequestTask<ResponseWrapper<SosResponseHandler>, SosResponseHandler> {

  public GeoIpLocationTask(File cacheRootDir, RequestType requestType, BaseUploadParams parameter, String udServer, int maxRetryCount,
      ParamProcessor httpRequestInterceptor, FileUploadListener retryListener) {
    super(cacheRootDir, requestType, parameter, udServer, maxRetryCount, httpRequestInterceptor, retryListener);
  }

  @Override
  public Map<String, Object> getRequestParams() {
    // Returning null lets a task run with no parameter object; otherwise the interceptor, when
    // set, may replace the map.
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

    // Only upload types read the unit index, so other types never cast parameter here.
    if (requestType == RequestType.NORMAL_UPLOAD || requestType == RequestType.CHUNK_UPLOAD)
      sb.append("(UnitIndex:" + ((FileUploadParams) parameter).getUnitIndex() + ")");

    return sb.toString();
  }

  @Override
  public String getUrlPath() {
    String urlPath = requestType.getPath();

    // GEOIPLOCATION_UPDATE never reads parameter in this method, so it works with a null
    // parameter.
    if (requestType != RequestType.GEOIPLOCATION_UPDATE) {
      urlPath = String.format(requestType.getPath(), parameter.getUploadKey());
    }
    return urlPath;
  }

  @Override
  public String buildUrl() {
    URL url;

    try {
      // Unlike the tasks that check for a positive port, this passes the request type's port as
      // given in every case.
      url = new URL(requestType.getProtocol(), udServer, requestType.getPort(), getUrlPath());

      if (httpRequestInterceptor != null) {
        // With an interceptor set, the whole URL string is replaced by its result.
        return httpRequestInterceptor.transformValue(url.toString());
      }

      return url.toString();
    } catch (MalformedURLException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  ResponseWrapper wrapResponse(RequestType requestType, SosResponseHandler responseBody, TransferStats transferStats) {
    return new ResponseWrapper<>(requestType, responseBody, transferStats);
  }

  @Override
  SosResponseHandler parseResponse(UploadResponse response) {
    try {
      // The reply body must parse as a JSON object; otherwise JSONException escapes through
      // sneakyThrow and call() retries.
      return SosJsonMapper.responseFromJson(new JSONObject(response.getResponseBody()));
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

}
