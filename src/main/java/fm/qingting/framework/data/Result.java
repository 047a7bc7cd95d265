package fm.qingting.framework.data;

/**
 * The answer to a request: its data when it succeeded, its code when it failed.
 */
public class Result {
    private final boolean mSuccess;
    private final Object mData;
    private final String mCode;

    public Result(boolean success, Object data, String code) {
        mSuccess = success;
        mData = data;
        mCode = code;
    }

    /**
     * The code is null on success, so read getCode only when getSuccess is false.
     */
    public static Result success(Object data) {
        return new Result(true, data, null);
    }

    /**
     * Data is null on failure.
     */
    public static Result failure(String code) {
        return new Result(false, null, code);
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public Object getData() {
        return mData;
    }

    public String getCode() {
        return mCode;
    }
}
