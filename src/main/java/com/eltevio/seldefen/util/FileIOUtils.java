package com.eltevio.seldefen.util;

/**
 * The app's folders on the SD card: those of com.ixmerel.tools.utils.FileIOUtils (createSDDir,
 * createAudioDir, createSDFile, getFilePath...) plus the images, reduced-images and download ones.
 */
public class FileIOUtils extends com.ixmerel.tools.utils.FileIOUtils {
    public static final String REDUCE_PATH = "reduce_path";
    private static final String APP_UPDATE_PATH = "download_file";

    /** Photos taken by the camera and pictures saved from the preview. */
    public static String createImageDir() {
        return createSubDir("images");
    }

    /** Compressed copies of pictures before upload; emptied after a post is sent. */
    public static String createReduceDir() {
        return createSubDir(REDUCE_PATH);
    }

    /** Downloaded update packages. */
    public static String downloadDir() {
        return createSubDir(APP_UPDATE_PATH);
    }

    private static String createSubDir(String name) {
        java.io.File dir = new java.io.File(createSDDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath();
    }
}
