/*
 * Runs a request whose JSON reply is mapped by sessionFromJson to an UploadToken held in a new
 * TokenResponseHandler. The URL path is the request type's pattern filled with the parameter's
 * keys, the port is used only when positive, and both the URL and the parameter map pass through
 * the interceptor when one is set. For NORMAL_UPLOAD and CHUNK_UPLOAD, BaseRequestTask.call() also
 * writes the body's result into the cache metadata after parsing.
 */
package sos.upload.request;

import com.campmobile.core.sos.library.common.RequestType;

import app.model.TransferStats;
import app.network.SosJsonMapper;
import app.sos.upload.model.TokenResponseHandler;
import app.sos.upload.model.UploadResponse;
import app.sos.upload.model.UploadToken;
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

public class UnitUploadTask extends BaseRequestTask<ResponseWrapper<TokenResponseHandler>, TokenResponseHandler> {

  public UnitUploadTask(File cacheRootDir, RequestType requestType, BaseUploadParams parameter, String udServer,
      int maxRetryCount, ParamProcessor httpRequestInterceptor, FileUploadListener retryListener) {
    super(cacheRootDir, requestType, parameter, udServer, maxRetryCount, httpRequestInterceptor, retryListener);
  }

  @Override
  public Map<String, Object> getRequestParams() {
    // A null parameter gives null parameters instead of throwing.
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

    // For the two upload types the unit index is added to every log line, which needs a
    // FileUploadParams parameter.
    if (requestType == RequestType.NORMAL_UPLOAD || requestType == RequestType.CHUNK_UPLOAD)
      sb.append("(UnitIndex:" + ((FileUploadParams) parameter).getUnitIndex() + ")");

    return sb.toString();
  }

  @Override
  public String getUrlPath() {
    // parameter must be non-null, since getKeys() supplies the pattern's arguments.
    return String.format(requestType.getPath(), parameter.getKeys());
  }

  @Override
  public String buildUrl() {
    URL url;

    try {

      // A port of zero or less falls back to the protocol's default port through the
      // three-argument constructor.
      if (requestType.getPort() > 0) {
        url = new URL(requestType.getProtocol(), udServer, requestType.getPort(), getUrlPath());
      }
      else {
        url = new URL(requestType.getProtocol(), udServer, getUrlPath());
      }

      if (httpRequestInterceptor != null) {
        // With an interceptor, its transformed string replaces the built URL.
        return httpRequestInterceptor.transformValue(url.toString());
      }

      return url.toString();

    } catch (MalformedURLException e) {
      // The checked exception passes to call() unwrapped and is retried there.
      throw sneakyThrow(e);
    }
  }

  @Override
  ResponseWrapper<TokenResponseHandler> wrapResponse(RequestType requestType, TokenResponseHandler responseBody, TransferStats transferStats) {
    return new ResponseWrapper<>(requestType, responseBody, transferStats);
  }

  @Override
  TokenResponseHandler parseResponse(UploadResponse response) {
    TokenResponseHandler tokenResponseHandler = null;

    UploadToken uploadToken;
    try {
      // A body that is not a JSON object throws JSONException, which call() retries.
      uploadToken = SosJsonMapper.sessionFromJson(new JSONObject(response.getResponseBody()));
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
    // A null token leaves the handler null, which call() then fails on and retries.
    if (uploadToken != null) {
      tokenResponseHandler = new TokenResponseHandler();
      tokenResponseHandler.setToken(uploadToken);
    }

    return tokenResponseHandler;
  }

}
