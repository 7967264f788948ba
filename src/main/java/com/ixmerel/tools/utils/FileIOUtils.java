/*
 * Helpers for files in an app folder on external storage, plus stream copying, file name
 * splitting, recursive deletion, a bitmap quality factor and Properties loading. Most path helpers
 * go through createSDDir, which resolves FILE_PATH plus the mutable DIR_NAME. Calling
 * createSDDir(String) therefore changes the folder that every later call uses. Most failures are
 * logged and become null, false, -1, an empty Properties or a status string, rather than being
 * thrown.
 */
package com.ixmerel.tools.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class FileIOUtils {

    /**
     * Computed once when the class loads, and ends in a slash so that names can be appended
     * directly.
     */
    public static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/";
    /**
     * Shared mutable state, so each method that goes through createSDDir() uses whatever value was
     * set last.
     */
    public static String DIR_NAME = "wTools";

    /**
     * Creates only the last path level and ignores the result of mkdir, so the returned File may
     * not exist.
     */
    public static File createSDDir() {
        File dir = new File(FILE_PATH + DIR_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static boolean createDir(String path, String dirName) {
        File folderPath = new File(path);
        // The parent must already exist and be readable and writable, and it is never created
        // here.
        if (!(folderPath.exists() && folderPath.canRead() && folderPath.canWrite())) {
            return false;
        }
        File folder = new File(path, dirName);
        if (!folder.exists()) {
            // Returns true when something already exists at that path, even if it is a plain file
            // rather than a folder.
            return folder.mkdir();
        }
        return true;
    }

    public static boolean hasSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File createSDDir(String dirName) {
        // Overwrites the shared DIR_NAME, which moves every later path built on createSDDir().
        DIR_NAME = dirName;
        File dir = new File(FILE_PATH + DIR_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    public static String createAudioDir() {
        // Nested under the current folder, so with the default DIR_NAME the result is FILE_PATH +
        // "wTools/audio".
        File dir = new File(createSDDir().getPath() + "/audio");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir.getPath();
    }

    /**
     * 获取文件在SD卡目录下的路径
     *
     * @param url 文件名
     * @return 文件路径
     */
    public static String getFilePath(String url) {
        // Uses only the folder's name, so with the default settings "a.png" gives FILE_PATH +
        // "wTools/a.png", and the folder is created as a side effect.
        String path = FILE_PATH + createSDDir().getName() + "/" + url;
        return path;
    }

    public static File createSDFile(String path) {
        // An existing file is returned as it is, and null is returned only when createNewFile
        // reports false.
        String completePath = createSDDir().getPath() + "/" + path;
        File file = new File(completePath);
        try {
            if (!file.exists()) {
                boolean isSuccess = file.createNewFile();
                if (!isSuccess) {
                    LogUtils.e("创建文件失败");
                    file = null;
                }
            }
        } catch (IOException e) {
            LogUtils.e(e.getMessage(), e);
        }
        return file;
    }

    public static File createSDFile(String path, String type) {
        String completePath = createSDDir().getPath() + "/" + path + "." + type;
        File file = new File(completePath);
        int num = 0;
        try {
            // Tries numbered names until one is free: if photo.jpg exists it tries photo(0).jpg,
            // then photo(1).jpg, and so on.
            while (file.exists()) {
                //同名图片存在时重命名
                completePath = createSDDir().getPath() + "/" + path + "(" + num + ")" + "." + type;
                file = new File(completePath);
                num++;
            }
            boolean isSuccess = file.createNewFile();
            if (!isSuccess) {
                LogUtils.e("创建文件失败");
                file = null;
            }
        } catch (IOException e) {
            LogUtils.e(e.getMessage(), e);
        }
        return file;
    }

    /**
     * 检查文件是否存在
     *
     * @param name 文件名
     * @return 查询结果
     */
    public static boolean isFileExist(String name) {
        File file = new File(getFilePath(name));
        return file.exists();
    }

    /**
     * 不经过缓存直接缓存图片
     *
     * @param name  文件名
     * @param input 输入流
     * @return 文件
     */
    public static File writezToSDFromInput(String name, java.io.InputStream input) {
        File file = null;
        OutputStream output = null;
        try {
            // Makes sure the folder exists before the file is created inside it.
            createSDDir();
            // createSDFile 自己会加上SD卡目录前缀
            file = createSDFile(name);
            output = new FileOutputStream(file);
            byte buffer[] = new byte[4 * 1024];
            int temp;
            while ((temp = input.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
            output.flush();
        } catch (Exception e) {
            // On any failure the partly written file is removed and null is returned.
            if (file != null) {
                file.delete();
            }
            file = null;
            LogUtils.e(e.getMessage(), e);
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                // The input stream is closed here as well, so the caller gives up ownership of it.
                input.close();
            } catch (IOException e) {
                LogUtils.e(e.getMessage(), e);
            }
        }
        return file;
    }

    /**
     * Copies the input to the given file and closes both streams after a full copy, while any
     * exception deletes the file and returns null.
     */
    public static File writezToFileFromInput(File savePath, java.io.InputStream input) {
        File file = savePath;
        try {
            OutputStream output = new FileOutputStream(file);
            byte buffer[] = new byte[4 * 1024];
            int temp;
            while ((temp = input.read(buffer)) != -1) {
                output.write(buffer, 0, temp);
            }
            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            file.delete();
            file = null;
            LogUtils.e(e.getMessage(), e);
        }
        return file;
    }

    // 复制文件
    public static String copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            File oldfile = new File(oldPath);
            File newfile = new File(newPath);
            if (newfile.exists()) {
            }
            // A missing source gives a message instead of an exception, and an existing target is
            // overwritten.
            if (oldfile.exists()) { // 文件存在时
                InputStream inStream = new FileInputStream(oldPath); // 读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024 * 4];
                int byteread = 0; // 读取的字节数
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; // 字节数 文件大小
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
                // The result is one of three status strings (saved with its path, source missing,
                // or failed), not a boolean.
                return "文件已保存到:" + newPath;
            } else {
                return "文件不存在，无法保存";
            }
        } catch (Exception e) {
            LogUtils.e(e.getMessage(), e);
            return "文件保存失败";
        }
    }

    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // Needs a dot that is not the last character, so "a.tar.gz" gives "gz", while "noext"
            // and "a." come back whole.
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // Any dot counts, so "a." gives "a" and ".bashrc" gives an empty string, while a name
            // with no dot comes back unchanged.
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete only removes empty
     * directories, and every delete result is ignored.
     */
    public static void RecursionDeleteFile(File file) {
        if (file.isFile()) {
            file.delete();
            return;
        }
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            // listFiles returns null on an I/O error, and the directory is then deleted as if it
            // were empty.
            if (childFile == null || childFile.length == 0) {
                file.delete();
                return;
            }
            for (File f : childFile) {
                RecursionDeleteFile(f);
            }
            file.delete();
        }
    }

    public static int calculateCompressFactor(Bitmap bitmap) {
        if (bitmap == null) {
            return -1;
        }
        // Bytes of pixel data: a 1000x1000 ARGB_8888 bitmap has 4000 row bytes, giving 4,000,000,
        // which is within 4 MiB (4,194,304) and yields 80.
        int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
        // Bands of 2 MiB map to 100, 80, 60, 40 and 30 up to 10 MiB, and anything larger keeps
        // this default of 10.
        int factor = 10;
        if (bitmapSize <= 2 * 1024 * 1024) {
            factor = 100;
        } else if (bitmapSize > 2 * 1024 * 1024 && bitmapSize <= 4 * 1024 * 1024) {
            factor = 80;
        } else if (bitmapSize > 4 * 1024 * 1024 && bitmapSize <= 6 * 1024 * 1024) {
            factor = 60;
        } else if (bitmapSize > 6 * 1024 * 1024 && bitmapSize <= 8 * 1024 * 1024) {
            factor = 40;
        } else if (bitmapSize > 8 * 1024 * 1024 && bitmapSize <= 10 * 1024 * 1024) {
            factor = 30;
        }
        return factor;
    }

    public static Properties getAssetsProperties(Context context, String proName) {
        Properties pro_item = new Properties();
        try {
            // Reads from the assets folder, and if the file cannot be opened the error is logged
            // and an empty Properties is returned.
            InputStream ins = context.getAssets().open(proName);
            pro_item.load(ins);
        } catch (IOException e) {
            LogUtils.e(e.getMessage(), e);
        }
        return pro_item;
    }

    public static Properties getRawProperties(Context context, int id) {
        Properties properties = new Properties();
        try {
            // Works like the assets variant but for a raw resource id, and prints an IOException
            // instead of logging it.
            InputStream ins = context.getResources().openRawResource(id);
            properties.load(ins);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }

}
