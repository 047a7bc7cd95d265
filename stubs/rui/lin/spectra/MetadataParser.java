package rui.lin.spectra;

import java.util.HashMap;
import java.util.Vector;

/**
 * Stand-in for the native library's tag parser. The stand-in player reads no tags, so there is
 * nothing to parse: the result is empty.
 */
public class MetadataParser {
    public static HashMap<String, Vector<String>> parseID3v2(byte[] data) {
        return new HashMap<String, Vector<String>>();
    }
}
