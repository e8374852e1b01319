package melterix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's media folders, by kind: folder name to folder path. The selection screens offer
 * the keys as folder filters (matched as "%/name/%"), in insertion order.
 */
public class MediaLibrary {
    public static Map<String, String> imageMap = new LinkedHashMap<>();
    public static Map<String, String> videoMap = new LinkedHashMap<>();
    public static Map<String, String> gifMap = new LinkedHashMap<>();
    public static Map<String, String> audioMap = new LinkedHashMap<>();
}
