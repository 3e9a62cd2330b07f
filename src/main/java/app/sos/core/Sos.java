package app.sos.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.campmobile.core.sos.library.common.Environments;
import com.campmobile.core.sos.library.common.ErrorCode;
import com.campmobile.core.sos.library.common.ExecutionType;
import com.campmobile.core.sos.library.common.LoggingType;
import com.campmobile.core.sos.library.common.UploadType;
import com.campmobile.core.sos.library.common.SosVersion;

import upload.callback.FileUploadListener;
import upload.callback.ParamProcessor;
import app.model.ServerConfig;
import app.model.ServerInfo;
import app.model.ServiceInfo;
import sos.upload.request.GeoIpLocationTask;
import app.sos.upload.param.ExtraUploadParams;
import app.network.CacheFileStore;
import app.network.CacheManager;
import app.network.DeviceInfo;
import app.network.FileUtils;
import app.network.NetworkUtils;
import app.upload.task.UploadTask;
import app.upload.task.cancel.CancelSignal;
import app.sos.client.upload.library.task.upgrade.Upgrader;
import app.upload.video.VideoUploadTask;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SOS Client API Library
 */
public class Sos {

	/**
	 * The stored version is compared against this value at initialization, so raising it runs the
	 * Upgrader once on the next start.
	 */
	public static final SosVersion version = SosVersion.V_1_1_0;

	private static final String tag = Sos.class.getSimpleName();

	private static Context context = null;
	private static boolean initialized = false;

	// SOS 서버 환경
	private static volatile ServerInfo environment = null;

	// SOS 캐시 영역 root directory
	private static File cacheRootDirectory = null;

	// SOS 이용 서비스
	private static volatile ServiceInfo service = null;

	// Geo IP Location 서버
	private static volatile ServerConfig geoIpLocation = null;

	// 버퍼 사이즈
	private static int bufferSize = 1024;

	// 업로드 단위
	private static volatile long chunkSize = 5242880L;
	/**
	 * These defaults remain in effect whenever initialize receives out-of-range values. Retries
	 * keep 3 for negatives, and the sizes and thread counts keep theirs for zero or negatives.
	 */
	private static int maxRetryCount = 3;
	private static int uploadTypeBaseSize = 5242880;
	private static volatile ParamProcessor httpRequestInterceptor = null;

	// Executor용 Thread pool 사이즈
	private static int normalParallelThreads = 2;
	private static int chunkParallelThreads = 2;
	private static ExecutorService cachedExecutor = null;
	private static Map<ExecutionType, ExecutorService> normalExecutors = null;
	private static Map<ExecutionType, ExecutorService> chunkExecutors = null;

	private Sos() {
	}

	/**
	 * 개별 Task 등록
	 * 
	 * @param type 등록할 Task의 업로드 방식(일반 업로드(NORMAl) 또는 Chunk 업로드(CHUNK))을 구분하는 값
	 * @param executionType 등록할 Task의 실행방식(순차처리, 병렬처리)을 구분하는 값
	 * @param uploadTaskList 등록할 Task
	 */
	public static void submitTasks(final UploadType type, final ExecutionType executionType, final List<UploadTask> uploadTaskList) {
		if (uploadTaskList == null || uploadTaskList.isEmpty()) {
			return;
		}

		// One executor is chosen for the whole list. With SEQUENTIAL, the tasks run one at a time
		// in list order.
		final ExecutorService executor = getExecutor(type, executionType);
		for (final UploadTask uploadTask : uploadTaskList) {
			executor.submit(uploadTask);
		}
	}

	/**
	 * n개의 Task를 일괄 취소
	 * 
	 * @param uploadTaskList 취소할 Tast List
	 */
	public static void cancelTasks(final List<UploadTask> uploadTaskList) {
		if (uploadTaskList == null || uploadTaskList.isEmpty()) {
			return;
		}

		for (final UploadTask uploadTask : uploadTaskList) {
			// true is passed for every task. A null or empty list is a no-op.
			uploadTask.cancel(true);
		}
	}

	/**
	 * submitTasks()를 통해 등록된 N개 리스트 Task를 모두 취소
	 * 
	 * @param uploadTaskListMap 취소할 전체 Task List
	 */
	public static void cancelAllTasks(final Map<Integer, List<UploadTask>> uploadTaskListMap) {
		if (uploadTaskListMap == null || uploadTaskListMap.isEmpty()) {
			return;
		}

		// Map keys are ignored. Null or empty lists inside the map are skipped by cancelTasks.
		for (final List<UploadTask> uploadTaskList : uploadTaskListMap.values()) {
			cancelTasks(uploadTaskList);
		}
	}

	/**
	 * 전달된 정보를 바탕으로 로그를 전송
	 * 
	 * @param loggingType 로그 종류
	 * @param params 로그 전송 규격에 따른 파라미터(String Key와 Object Value 쌍을 가진 Map 객체)
	 */
	public static void dispatchLog(final LoggingType loggingType, final Map<String, Object> params) {
		try {
			// Any exception is caught and logged, so the log is dropped instead of thrown. This
			// includes calls made before initialize, while geoIpLocation and cachedExecutor are
			// still null.
			final GeoIpLocationTask geoIpLocationTask = new GeoIpLocationTask(null, loggingType.getRequestType(), new ExtraUploadParams(loggingType, params), geoIpLocation.getUdServer(),
					0, httpRequestInterceptor, null);
			cachedExecutor.submit(new UploadTask(geoIpLocationTask, null));
		} catch (Exception e) {
			Log.w(tag, "Cannot Dispatch Log. Exception = " + DeviceInfo.getStackTrace(e));
		}
	}

	/**
	 * 사용자가 선택한 비디오를 업로드한다.
	 * 
	 * @param videoUuid 비디오 UUID
	 * @param title 동영상 제목
	 * @param userVideoFilePath 사용자가 선택한 비디오 파일의 경로
	 * @param executionType 업로드 Task의 실행방식(현재 사용되지 않음)
	 * @param fileUploadListener 업로드 시작/진행상태/완료/에러 콜백에 대해 응답할 리스너
	 * @param cancelSignal 업로드 취소 신호
	 */
	public static void upload(final String videoUuid, final String title, final String userVideoFilePath, final ExecutionType executionType, final FileUploadListener fileUploadListener, final CancelSignal cancelSignal) {
		// Each precheck below reports through onPreCheckError and returns without queuing
		// anything. The listener may be null, in which case only the log records the failure.
		if (!initialized) {
			final ErrorCode errorCode = ErrorCode.INIT_REQUIRED;

			Log.e(tag, errorCode.getLogMessage());

			if (fileUploadListener != null) {
				fileUploadListener.onPreCheckError(new IllegalStateException(errorCode.getExceptionMessage()));
			}

			return;
		}

		if (!NetworkUtils.isConnected(context)) {
			final ErrorCode errorCode = ErrorCode.NETWORK_CONNECTION_REQUIRED;

			Log.e(tag, errorCode.getLogMessage());

			if (fileUploadListener != null) {
				fileUploadListener.onPreCheckError(new IllegalStateException(errorCode.getExceptionMessage()));
			}

			return;
		}

		// setUserId must be called after initialize and before uploading, or every upload stops
		// here.
		if (!hasUserId()) {
			final ErrorCode errorCode = ErrorCode.SERVICE_USER_ID_REQUIRED;

			Log.e(tag, errorCode.getLogMessage());

			if (fileUploadListener != null) {
				fileUploadListener.onPreCheckError(new IllegalStateException(errorCode.getExceptionMessage()));
			}

			return;
		}

		if (chunkSize <= 0) {
			final ErrorCode errorCode = ErrorCode.INCORRECT_CHUNK_SIZE;

			Log.e(tag, errorCode.getLogMessage() + "(" + chunkSize + ")");

			if (fileUploadListener != null) {
				fileUploadListener.onPreCheckError(new IllegalStateException(errorCode.getExceptionMessage()));
			}

			return;
		}

		if (!FileUtils.isExistingFile(new File(userVideoFilePath))) {
			final ErrorCode errorCode = ErrorCode.FILE_NOT_EXIST;

			Log.e(tag, errorCode.getLogMessage() + "(" + userVideoFilePath + ")");

			if (fileUploadListener != null) {
				fileUploadListener.onPreCheckError(new IllegalArgumentException(errorCode.getExceptionMessage()));
			}

			return;
		}

		// Video uploads always go to the cached pool, whatever executionType is passed.
		cachedExecutor.execute(new VideoUploadTask(cacheRootDirectory, getEnvironment(), videoUuid, title, userVideoFilePath, chunkSize, maxRetryCount, null, fileUploadListener, cancelSignal));
	}

	/**
	 * 초기화 시 설정한 Context 객체를 반환한다.
	 * 
	 * @return 초기화 시 설정한 Context 객체
	 */
	public static Context getContext() {
		return context;
	}

	/**
	 * 초기화 시 설정한 SOS 환경 정보를 반환한다.
	 * 
	 * @return 초기화 시 설정한 SOS 환경 정보
	 */
	public static ServerInfo getEnvironment() {
		return environment;
	}

	/**
	 * 업로드 방식와 실행방식에 따라 대응하는 Executor를 반환
	 * 
	 * @param type 업로드 방식(NORMAL이면 일반 업로드, 그 외에는 Chunk 업로드)
	 * @param executionType 업로드 시행 방법을 선택
	 *            - SEQUENTIAL : 업로드 작업들을 순차적으로 등록
	 *            - PARALLEL : 같은 업로드 타입 내에서 병렬로 등록
	 * 
	 * @return type, executionType에 대응하는 ExecutorService
	 */
	private static ExecutorService getExecutor(UploadType type, ExecutionType executionType) {
		// Any type other than NORMAL, including null, selects the chunk executors. Both maps are
		// null until initialize has run.
		if (type == UploadType.NORMAL) {
			return normalExecutors.get(executionType);
		}

		return chunkExecutors.get(executionType);
	}

	/**
	 * 사용중인 서비스 코드
	 * 
	 * @return null이거나 구분 가능한 서비스 코드 문자열 값
	 */
	public static String getServiceCode() {
		// service is null until initialize succeeds, so this and the other service accessors
		// require initialization first.
		return service.getCode();
	}

	/**
	 * 사용중인 서비스 버전
	 * 
	 * @return null이거나 구분 가능한 서비스 버전 문자열 값
	 */
	public static String getServiceVersion() {
		return service.getVersion();
	}

	/**
	 * 사용중인 유저 ID
	 * 
	 * @return null이거나 구 분 가능한 유저 ID 문자열 값
	 */
	public static String getUserId() {
		return service.getUserId();
	}

	/**
	 * 사용중인 서비스 키
	 * 
	 * @return null이거나 구분 가능한 서비스 키 문자열 값
	 */
	public static String getServiceKey() {
		return service.getCodeAndVersion();
	}

	/**
	 * SOS 초기화
	 * 
	 * @param context 어플리케이션의 전체적인 전역 정보에 접근하기 위한 객체(Android의 경우 Context 클래스 객체)
	 * @param environment SOS 서버 환경
	 * @param cacheRootDirectory SOS 전용 캐시 디렉토리
	 * @param serviceCode SOS 사용 서비스 코드
	 * @param serviceVersion SOS 사용 서비스 버전
	 */
	public static void initialize(final Context context, final ServerInfo environment, final File cacheRootDirectory, final String serviceCode, final String serviceVersion) {
		// -1 fails every range check in the full initialize, so each setting keeps its default.
		initialize(context, environment, cacheRootDirectory, serviceCode, serviceVersion, -1, -1, -1, -1, -1, -1);
	}

	/**
	 * SOS 초기화
	 * 
	 * @param context 어플리케이션의 전체적인 전역 정보에 접근하기 위한 객체(Android의 경우 Context 클래스 객체)
	 * @param environment SOS 서버 환경
	 * @param cacheRootDirectory SOS 전용 캐시 디렉토리
	 * @param serviceCode SOS 사용 서비스 코드
	 * @param serviceVersion SOS 사용 서비스 버전
	 * @param uploadTypeBaseSize 파일을 Chunk 업로드로 처리할 기준이 되는 파일 사이즈(default : 5242880)
	 * @param chunkSize 파일을 Chunk 업로드 시 묶음의 단위(byte)
	 * @param normalParallelThreads 일반 업로드 병렬 처리 시 쓰레드 수
	 * @param chunkParallelThreads Chunk 업로드 병렬 처리 시 쓰레드 수
	 * @param maxRetryCount 업로드 재시도 횟수
	 * @param bufferSize 파일 버퍼 사이즈
	 */
	public static void initialize(final Context context, final ServerInfo environment, final File cacheRootDirectory, final String serviceCode, final String serviceVersion, final int uploadTypeBaseSize, final long chunkSize,
			final int normalParallelThreads, final int chunkParallelThreads, final int maxRetryCount, final int bufferSize) {

		// backlogLimit is passed as 0 and is not read by the overload below.
		initialize(context, environment, cacheRootDirectory, serviceCode, serviceVersion, uploadTypeBaseSize, chunkSize, normalParallelThreads, chunkParallelThreads, maxRetryCount, bufferSize, 0);
	}

	/**
	 * SOS 초기화
	 * 
	 * @param context 어플리케이션의 전체적인 전역 정보에 접근하기 위한 객체(Android의 경우 Context 클래스 객체)
	 * @param environment SOS 서버 환경
	 * @param cacheRootDirectory SOS 전용 캐시 디렉토리
	 * @param serviceCode SOS 사용 서비스 코드
	 * @param serviceVersion SOS 사용 서비스 버전
	 * @param uploadTypeBaseSize 파일을 Chunk 업로드로 처리할 기준이 되는 파일 사이즈(default : 5242880)
	 * @param chunkSize 파일을 Chunk 업로드 시 묶음의 단위(byte)
	 * @param normalParallelThreads 일반 업로드 병렬 처리 시 쓰레드 수
	 * @param chunkParallelThreads Chunk 업로드 병렬 처리 시 쓰레드 수
	 * @param maxRetryCount 업로드 재시도 횟수
	 * @param bufferSize 파일 버퍼 사이즈
	 * @param backlogLimit 사용되지 않음
	 */
	public static void initialize(final Context context, final ServerInfo environment, final File cacheRootDirectory, final String serviceCode, final String serviceVersion, final int uploadTypeBaseSize, final long chunkSize,
			final int normalParallelThreads, final int chunkParallelThreads, final int maxRetryCount, final int bufferSize, final int backlogLimit) {

		Log.d(tag, "=> Initializing...");

		// A second call only logs. Its arguments are ignored, and the first configuration stays in
		// place.
		if (initialized) {
			Log.d(tag, "- Already Initialized. ");
		} else {
			if (context == null) {
				final ErrorCode errorCode = ErrorCode.INCORRECT_CONTEXT;

				Log.e(tag, errorCode.getLogMessage());

				throw new IllegalArgumentException(errorCode.getExceptionMessage());
			} else {
				// Fields are assigned as each check passes. If a later check throws, the earlier
				// fields keep their new values while initialized stays false.
				Sos.context = context;
			}

			if (environment == null) {
				final ErrorCode errorCode = ErrorCode.INCORRECT_ENVIRONMENT;

				Log.e(tag, errorCode.getLogMessage());

				throw new IllegalArgumentException(errorCode.getExceptionMessage());
			} else {
				Sos.environment = environment;
			}

			if (cacheRootDirectory == null) {
				final ErrorCode errorCode = ErrorCode.INCORRECT_CACHE_ROOT_DIRECTORY;

				Log.e(tag, errorCode.getLogMessage());

				throw new IllegalArgumentException(errorCode.getExceptionMessage());
			} else {
				Sos.cacheRootDirectory = cacheRootDirectory;
			}

			if (TextUtils.isEmpty(serviceCode)) {
				final ErrorCode errorCode = ErrorCode.INCORRECT_SERVICE_CODE;

				Log.e(tag, errorCode.getLogMessage());

				throw new IllegalArgumentException(errorCode.getExceptionMessage());
			} else if (TextUtils.isEmpty(serviceVersion)) {
				final ErrorCode errorCode = ErrorCode.INCORRECT_SERVICE_VERSION;

				Log.e(tag, errorCode.getLogMessage());

				throw new IllegalArgumentException(errorCode.getExceptionMessage());
			} else {
				Sos.service = new ServiceInfo(serviceCode, serviceVersion);
			}

			if (uploadTypeBaseSize > 0) {
				Sos.uploadTypeBaseSize = uploadTypeBaseSize;
			}

			if (chunkSize > 0) {
				Sos.chunkSize = chunkSize;
			}

			if (normalParallelThreads > 0) {
				Sos.normalParallelThreads = normalParallelThreads;
			}

			if (chunkParallelThreads > 0) {
				Sos.chunkParallelThreads = chunkParallelThreads;
			}

			// Unlike the other settings, 0 is accepted here, so retries can be turned off.
			// Negatives keep the default.
			if (maxRetryCount >= 0) {
				Sos.maxRetryCount = maxRetryCount;
			}

			if (bufferSize > 0) {
				Sos.bufferSize = bufferSize;
			}

			cachedExecutor = Executors.newCachedThreadPool();

			normalExecutors = new ConcurrentHashMap<ExecutionType, ExecutorService>();
			normalExecutors.put(ExecutionType.SEQUENTIAL, Executors.newSingleThreadExecutor());
			// The pool size comes from the resolved field rather than the parameter, so a rejected
			// value still yields the default of 2 threads.
			normalExecutors.put(ExecutionType.PARALLEL, Executors.newFixedThreadPool(Sos.normalParallelThreads));

			chunkExecutors = new ConcurrentHashMap<ExecutionType, ExecutorService>();
			chunkExecutors.put(ExecutionType.SEQUENTIAL, Executors.newSingleThreadExecutor());
			chunkExecutors.put(ExecutionType.PARALLEL, Executors.newFixedThreadPool(Sos.chunkParallelThreads));

			// The cached entry is looked up per service code. A fresh one created from the
			// environment is used only when nothing is cached, and it is saved back to the cache.
			geoIpLocation = CacheManager.loadGeoIpLocation(Sos.cacheRootDirectory, service.getCode(), Sos.bufferSize);
			if (geoIpLocation == null) {
				setGeoIpLocation(Sos.cacheRootDirectory, service, createGeoIpLocation(Sos.environment, 3600000L));
			}

			// This is set before the upgrade step. Upgrade errors are caught inside
			// upgradeStoredVersion, so they cannot leave the library uninitialized.
			initialized = true;

			upgradeStoredVersion();

			Log.d(tag, "- Version : " + Sos.version.getVersionName() + "(" + Sos.version.getCode() + ")");
			Log.d(tag, "- Context : " + Sos.context);
			Log.d(tag, "- Environment : " + Sos.environment);
			Log.d(tag, "- Cache Root Directory : " + Sos.cacheRootDirectory);
			Log.d(tag, "- Service : " + Sos.service);
			Log.d(tag, "- Upload Type Base Size : " + Sos.uploadTypeBaseSize);
			Log.d(tag, "- Chunk Size : " + Sos.chunkSize);
			Log.d(tag, "- Number Of Threads For Normal Parallel Executor : " + Sos.normalParallelThreads);
			Log.d(tag, "- Number Of Threads For Chunk Parallel Executor : " + Sos.chunkParallelThreads);
			Log.d(tag, "- Max Retry Count : " + Sos.maxRetryCount);
			Log.d(tag, "- Buffer Size : " + Sos.bufferSize);
			Log.d(tag, "- GeoIpLocation : " + geoIpLocation.toString());
		}

		Log.d(tag, "=> Initialized.");
	}

	/**
	 * 초기화 수행 여부
	 * 
	 * @return true(초기화 되었을 경우), false(초기화가 안되었을 경우)
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * 사용자 ID 설정 여부
	 * 
	 * @return true(설정되어 있을 경우), false(설정되어 있지 않을 경우)
	 */
	private static boolean hasUserId() {
		return !TextUtils.isEmpty(service.getUserId());
	}

	/**
	 * 만료 시간을 가진 Geo IP Location 정보를 생성(기본 환경이 아니면 환경의 서버 정보를 사용)
	 */
	private static ServerConfig createGeoIpLocation(final ServerInfo serverInfo, final long expireTime) {
		final ServerConfig info = new ServerConfig();
		info.setExpiryTimeMillis(expireTime);

		// This is a reference comparison. Only the DEFAULT instance itself leaves the primary and
		// secondary servers unset.
		if(serverInfo != Environments.DEFAULT){
			info.setUdServer(serverInfo.getUdServer());
			info.setIpAddr(serverInfo.getIpAddr());
		}

		return info;
	}

	/**
	 * 기 업로드된 파일들이 위치한 캐시 디렉토리의 사용 용량을 확인
	 * 
	 * @return 캐시 디렉토리의 사용 용량
	 */
	public static int getCacheSize() {
		if (!initialized) {
			final ErrorCode errorCode = ErrorCode.INIT_REQUIRED;

			Log.e(tag, errorCode.getLogMessage());

			throw new IllegalStateException(errorCode.getExceptionMessage());
		}

		return CacheManager.getCacheSize(cacheRootDirectory);
	}

	/**
	 * 캐시에 영상 파일이 존재하는지 확인
	 * 
	 * @param uuid 영상 UUID
	 * 
	 * @return 캐시에 영상 정보 존재(true), 캐시에 영상 정보가 없음(false)
	 */
	public static boolean hasCache(final String uuid) {
		if (!initialized) {
			final ErrorCode errorCode = ErrorCode.INIT_REQUIRED;

			Log.e(tag, errorCode.getLogMessage());

			throw new IllegalStateException(errorCode.getExceptionMessage());
		}

		return CacheFileStore.hasCache(cacheRootDirectory, uuid);
	}

	/**
	 * 캐시에 존재하는 영상 파일 삭제
	 * 
	 * @param uuid 영상 UUID
	 * 
	 * @return 삭제 결과
	 */
	public static boolean removeCache(final String uuid) {
		if (!initialized) {
			final ErrorCode errorCode = ErrorCode.INIT_REQUIRED;

			Log.e(tag, errorCode.getLogMessage());

			throw new IllegalStateException(errorCode.getExceptionMessage());
		}

		return CacheFileStore.removeCache(cacheRootDirectory, uuid);
	}

	/**
	 * 업그레이드 여부를 확인하여 실행한다.
	 */
	private static void upgradeStoredVersion() {
		try {
			final SosVersion storedVersion = readStoredVersion();
			// The upgrade runs when no version is stored or when the stored one is older. An equal
			// or newer stored version skips it.
			if (storedVersion == null || storedVersion.compareTo(version) < 0) {
				new Upgrader(storedVersion, version).start();
			}
		} catch (Exception e) {
			Log.w(tag, "Running Upgrader Error. Exception = " + DeviceInfo.getStackTrace(e));
		} finally {
			// The current version is saved even when the upgrade threw, so a failed upgrade is not
			// attempted again on the next start.
			saveStoredVersion(version);
		}
	}

	/**
	 * 저장된 SOS 라이브러리 버전 정보를 반환
	 * 
	 * @return 저장된 SOS 버전 정보
	 */
	private static SosVersion readStoredVersion() {
		return CacheManager.loadSosVersionInfo(cacheRootDirectory, bufferSize);
	}

	/**
	 * SOS 라이브러리 버전 정보를 저장
	 * 
	 * @param version 디스크에 저장할 SOS 버전
	 */
	private static void saveStoredVersion(final SosVersion version) {
		try {
			CacheManager.saveSosVersionInfo(cacheRootDirectory, version);
		} catch (Exception e) {
			Log.w(tag, "Setting Version Info Error. Exception = " + DeviceInfo.getStackTrace(e));
		}
	}

	/**
	 * Geo IP Location 정보를 메모리에 설정하고 캐시에 저장
	 */
	private static void setGeoIpLocation(final File cacheRootDirectory, final ServiceInfo serviceInfo, final ServerConfig info) {
		// Memory is updated before the cache write, so the new value is in use even if saving
		// fails.
		geoIpLocation = info;
		Log.d(tag, "Set GeoIpLocation = " + geoIpLocation);
		CacheManager.saveGeoIpLocation(cacheRootDirectory, serviceInfo.getCode(), geoIpLocation);
	}

	public static void refreshGeoIpLocation() {
		try {
			// This uses an expire time of 3000 rather than the 3600000 used at initialization. Any
			// exception, including one raised before initialize, is only logged.
			setGeoIpLocation(cacheRootDirectory, service, createGeoIpLocation(environment, 3000L));
		} catch (Exception e) {
			Log.w(tag, "Setting GeoIpLocation By SOS Error. Exception = " + DeviceInfo.getStackTrace(e));
		}
	}

	public static void setUserId(final String userId) {
		// This requires initialize first, because service is created there. Passing null or an
		// empty string makes hasUserId fail the upload precheck.
		service.setUserId(userId);
	}
}
