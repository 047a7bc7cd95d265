/*
 * Copies any list into a new mutable list of objects; null gives an empty list.
 */
package fm.qingting.kadai.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * List conversions.
 */
public class ListUtils {
    public static List<Object> convertToObjectList(List<?> list) {
        return list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
    }
}
