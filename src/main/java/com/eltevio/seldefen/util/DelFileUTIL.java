package com.eltevio.seldefen.util;

import java.io.File;

/**
 * Deletes a folder with everything in it (the compressed pictures after a post is sent).
 */
public class DelFileUTIL {

    public static void delFolder(String folderPath) {
        delAllFile(new File(folderPath));
    }

    private static void delAllFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delAllFile(child);
            }
        }
        file.delete();
    }
}
