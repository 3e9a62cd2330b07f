/*
 * Runs one HTTP request to the ud server as a Callable and retries failed attempts until the retry
 * budget runs out. Subclasses supply the URL, the request parameters, the response parsing and the
 * wrapping. call() uses them in a fixed order: open a connection, execute, validate the status,
 * parse, check the body, update cached metadata for upload types, then wrap. Interruption and
 * suspension end the task at once, while any other exception is retried after a delay from
 * DeviceInfo. call() resets only retryCount, so a second call() on the same instance starts with
 * the timeouts and retrying flag left by the first.
 */
package sos.upload.request;

import android.util.Log;

import com.campmobile.core.sos.library.common.RequestType;
import com.campmobile.core.sos.library.common.SuspendedException;

import app.model.TransferStats;
import app.network.CacheManager;
import app.network.DeviceInfo;
import app.network.SosHttpClient;
import app.sos.upload.model.ResponseHandler;
import app.sos.upload.model.UploadResponse;
import app.sos.upload.param.BaseUploadParams;
import app.sos.upload.param.FileUploadParams;
import upload.callback.FileUploadListener;
import upload.callback.ParamProcessor;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * T is the wrapper handed back to the caller and K the parsed body it carries; wrapResponse turns
 * one into the other once parsing has succeeded.
 */
public abstract class BaseRequestTask<T extends ResponseWrapper<K>, K extends ResponseHandler> implements Callable<T> {

  private static final String TAG = BaseRequestTask.class.getSimpleName();
  protected File cacheRootDir;
  protected int connectTimeout;
  protected int maxRetryCount;
  protected int readTimeout;
  protected ParamProcessor httpRequestInterceptor;
  protected FileUploadListener retryListener;
  protected RequestType requestType;
  protected BaseUploadParams parameter;
  /**
   * False on the first attempt and set true after the first failure, so execute sees every later
   * attempt as a retry; only setRetrying clears it.
   */
  protected boolean retrying;
  /**
   * Counts failed attempts in the current call() and is the index passed to the delay and timeout
   * helpers.
   */
  protected int retryCount;
  /**
   * Random id fixed for the task's lifetime; every attempt passes it to openConnection and execute
   * and describe() prints it, so all retries of one task share it.
   */
  protected String requestId;
  protected String udServer;

  public BaseRequestTask(File cacheRootDir, RequestType requestType, BaseUploadParams parameter, String udServer,
      int maxRetryCount, ParamProcessor httpRequestInterceptor, FileUploadListener retryListener) {
    this.requestId = UUID.randomUUID().toString();
    this.cacheRootDir = cacheRootDir;
    this.requestType = requestType;
    this.parameter = parameter;
    this.udServer = udServer;
    this.maxRetryCount = maxRetryCount;
    this.retryCount = 0;
    this.httpRequestInterceptor = httpRequestInterceptor;
    this.retryListener = retryListener;
    // Starting timeouts in milliseconds: 10 s to connect, 20 s to read; call() may replace them
    // after a timeout failure, and the new values stay for later attempts.
    this.connectTimeout = 10000;
    this.readTimeout = 20000;
    this.retrying = false;
  }

  abstract T wrapResponse(RequestType requestType, K responseBody, TransferStats transferStats);

  @Override
  public T call() throws Exception {

    T responseWrapper;
    HttpURLConnection httpURLConnection = null;
    // With maxRetryCount 2, attempts run at retryCount 0, 1 and 2, so there are at most three
    // attempts, and the third failure is rethrown.
    retryCount = 0;

    while (true) {

      try {

        // 스레드의 인터럽트된 상태를 확인하고 인터럽트 된 상태라면 InterruptedException을 발생시킨다. --
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException("|INTERRUPTED|");
        }

        // A new connection is opened for each attempt; getRequestParams is evaluated here and
        // again for execute, so an interceptor's processParams runs twice per attempt.
        httpURLConnection = SosHttpClient.openConnection(buildUrl(), requestId,
            requestType, getRequestParams(), connectTimeout, readTimeout, httpRequestInterceptor);
        UploadResponse uploadResponse = SosHttpClient
            .execute(httpURLConnection, requestId, requestType, getRequestParams(),
                retrying, retryListener);
        Log.d(TAG, describe() + "{RetryCount:" + this.retryCount + "} Response = " + uploadResponse.toString());

        // 스레드가 인터럽트된 상태인지 확인하고 인터럽트 된 상태라면 InterruptedException 을 발생시킨다. --
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException("|INTERRUPTED|");
        }

        // 응답결과의 HttpStatusCode 를 확인한다. --
        uploadResponse.validateStatusCode();

        // A subclass returns null when its mapper yields null; the next line then throws
        // NullPointerException, which the generic catch retries. JSON and URL errors raised
        // through sneakyThrow reach that same catch.
        K responseBody = parseResponse(uploadResponse);

        responseBody.checkResponse(requestType).applyDefaults();

        Log.d(TAG, describe() + "{RetryCount:" + this.retryCount + "} ResponseBody = " + responseBody.toString());

        // 스레드가 인터럽트된 상태인지 확인하고 인터럽트 된 상태라면 InterruptedException 을 발생시킨다. --
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedException("|INTERRUPTED|");
        }

        // Only the two upload types write to the cache, and for them parameter must be a
        // FileUploadParams or the cast throws.
        if (requestType == RequestType.NORMAL_UPLOAD
            || requestType == RequestType.CHUNK_UPLOAD) {
          CacheManager.updateMetaData(cacheRootDir, (FileUploadParams) parameter, responseBody.getResult());
        }

        responseWrapper = wrapResponse(requestType, responseBody, uploadResponse.getTransferStats());
        // Success leaves the loop before retryCount++, so retryCount then equals the number of
        // failed attempts before it.
        break;

      } catch (InterruptedException | SuspendedException e) {

        Log.w(TAG, describe() + "{RetryCount:" + this.retryCount + "}|WARNING| " +
            "Exception = " + DeviceInfo.getStackTrace(e));
        // Interruption and suspension are rethrown even when retries remain.
        throw e;

      } catch (Exception e) {

        // Checked before any delay or listener call, so once retries are used up the last
        // exception is rethrown unchanged.
        if (retryCount >= maxRetryCount) {
          Log.e(TAG, describe() + "|ERROR| " +
              "Exception = " + DeviceInfo.getStackTrace(e));
          throw e;
        }

        if (e instanceof ConnectException) {
          // The new value is looked up by the current retryCount and kept for every later attempt
          // of this call.
          connectTimeout = SosHttpClient.getConnectTimeout(retryCount);
        }

        if (e instanceof SocketTimeoutException) {
          readTimeout = SosHttpClient.getReadTimeout(retryCount);
        }

        // The delay depends only on retryCount; the listener hears of the retry before the sleep,
        // with that delay and the cause.
        long delay = DeviceInfo.getRetryDelay(retryCount);
        if (retryListener != null) {
          retryListener.onRequestRetry(requestType, retryCount, delay, e);
        }
        Log.w(TAG, describe() + " " +
            "Attempt Retry After " + delay + "(ms) With ConnectTimeout|ReadTimeout[" + connectTimeout + "|" + readTimeout + "](ms) : " +
            "RetryCount/MaxRetryCount(" + retryCount + "/" + maxRetryCount + ") " +
            "Caused By Exception = " + DeviceInfo.getStackTrace(e));

        // An interrupt during this sleep throws InterruptedException out of the catch block and
        // ends call() without another attempt; finally still runs.
        Thread.sleep(delay);
        retrying = true;

      } finally {

        // Runs after success, rethrow and retry alike, so each attempt's connection is closed
        // before the next opens; nulling it stops a later attempt that fails before opening from
        // disconnecting the old one again.
        if (httpURLConnection != null) {
          httpURLConnection.disconnect();
          httpURLConnection = null;
          Log.d(TAG, describe() + "|DISCONNECTED|");
        }
        Log.d(TAG, describe() + "|COMPLETED|");

      }
      retryCount++;

    }

    return responseWrapper;

  }

  public abstract Map<String, Object> getRequestParams();

  public abstract String describe();

  public abstract String getUrlPath();

  /**
   * 각각의 URL을 생성해주도록 한다.
   *
   * @return 요청에 대한 전체 URL
   */
  public abstract String buildUrl();

  abstract K parseResponse(UploadResponse response);

  public int getConnectTimeout() {
    return connectTimeout;
  }

  public int getMaxRetryCount() {
    return this.maxRetryCount;
  }

  public BaseUploadParams getParameter() {
    return this.parameter;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public String getRequestId() {
    return requestId;
  }

  public RequestType getRequestType() {
    return requestType;
  }

  public int getRetryCount() {
    return this.retryCount;
  }

  public String getUdServer() {
    return udServer;
  }

  /**
   * Lets a caller mark the next call() as a retry, or clear the flag an earlier call() left set.
   */
  public void setRetrying(boolean retrying) {
    this.retrying = retrying;
  }

  @Override
  public String toString() {
    return BaseRequestTask.class.getSimpleName() + "{" +
        "requestId=" + requestId +
        ", cacheRootDir=" + cacheRootDir +
        ", requestType=" + requestType +
        ", parameter=" + parameter +
        ", udServer=" + udServer +
        ", maxRetryCount=" + maxRetryCount +
        ", retryCount=" + retryCount +
        ", httpRequestInterceptor=" + httpRequestInterceptor +
        '}';
  }

  // 검사 예외를 감싸지 않고 그대로 다시 던진다.
  @SuppressWarnings("unchecked")
  protected static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
    // E is inferred as RuntimeException where it is called, so this unchecked cast lets a checked
    // exception pass without a throws clause; the method never returns, and its return type lets
    // callers write throw sneakyThrow(e).
    throw (E) throwable;
  }

}
