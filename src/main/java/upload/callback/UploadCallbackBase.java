package upload.callback;

/**
 * Shared base so both listener kinds report pre-check errors the same way.
 */
abstract class UploadCallbackBase {
    /**
     * Pre-check 과정에서 에러 발생 시
     * @param e 에러
     */
    public abstract void onPreCheckError(Exception e);
}
