package org.belrito.iris.util;

/**
 * This is a utility file for file path contants.
 *
 */
public class StoragePaths {
    /**
     * File path constants.
     */
    public static String filesDirPath = Utils.getContext().getFilesDir().toString();
    /**
     * Includes both slashes, so it can be appended directly to filesDirPath.
     */
    public static String irisFolder = "/iris/";

}
