package fm.qingting.framework.data;

/**
 * The codes a failed Result carries.
 */
public enum DataError {
    /** The server has nothing newer than what the app holds. */
    DATA_304("304"),
    /** The server could not be reached or did not answer in time. */
    DATA_TIMEOUT("timeout"),
    /** The server's answer could not be read. */
    DATA_ERROR("error"),
    /** No data source serves the request type. */
    DATA_UNSUPPORTED("unsupported");

    private final String mCode;

    DataError(String code) {
        mCode = code;
    }

    /**
     * This string is what a failed Result holds as its code, so compare Result.getCode against it,
     * not against the enum.
     */
    public String getCode() {
        return mCode;
    }
}
