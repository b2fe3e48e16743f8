/*
 * Checks whether a path names an existing file or directory.
 */
package com.taldenex.attendance.tools;

import java.io.File;

public class FileUtils {
    public static boolean isHaveFile(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }
}
