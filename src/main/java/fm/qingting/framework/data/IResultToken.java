package fm.qingting.framework.data;

/**
 * Stands for one request: its type, the type of data it answers with, and a way to drop it.
 */
public interface IResultToken {
    String getType();

    /**
     * In DataManager both getters return the request type.
     */
    String getDataType();

    /** The answer, when it comes, is not delivered. */
    void cancel();
}
