/*
 * Saves the screen as a PNG file in one of two ways. shoot renders the activity's decor view
 * through its drawing cache, crops off the status bar and passes the bitmap to savePic. shootAll
 * reads raw framebuffer bytes through the su shell that readAsRoot starts, rebuilds the pixels
 * into ARGB ints and saves them the same way. upgradeRootPermission runs a chmod on a given path
 * through su.
 */
package com.ixmerel.tools.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 截屏工具
 */
public class ScreenShot {
	private static final String DEVICE_NAME = "/dev/graphics/fb0";

	/**
	 * 获取指定Activity的截屏
	 */
	private static Bitmap takeScreenShot(Activity activity) {
		// View是你需要截图的View
		View view = activity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap b1 = view.getDrawingCache();

		// 获取状态栏高度
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is the first row below the status bar, so it is used as the
		// bar's height. For example, a 1920-row display with top 72 gives a crop 1848 rows tall
		// that ends at the display's bottom edge.
		int statusBarHeight = frame.top;

		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		// 去掉状态栏
		Bitmap b = Bitmap.createBitmap(b1, 0, statusBarHeight, width, height - statusBarHeight);
		view.destroyDrawingCache();
		return b;
	}

	/**
	 * 保存图片
	 */
	private static void savePic(Bitmap b, File filepath) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filepath);
			// PNG is lossless, so the quality value 60 does not change the output.
			b.compress(Bitmap.CompressFormat.PNG, 60, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			LogUtils.e(e.getMessage(), e);
		}

	}

	/**
	 * 只截取View，但是不能截取系统状态栏
	 */
	public static void shoot(Activity a, File filepath) {
		if (null == filepath) {
			return;
		}
		// Missing parent directories are created first. If that fails, the user sees a toast and
		// nothing is captured.
		if (!filepath.getParentFile().exists()) {
			if (!filepath.getParentFile().mkdirs()) {
				Toast.makeText(a, "无法创建目录", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		ScreenShot.savePic(ScreenShot.takeScreenShot(a), filepath);
	}

	/**
	 * Root下读取/dev/graphics/fb0设备中的像素数据来生成图片。
	 * 读取framebuffer需要root权限，每个像素按B、G、R的字节顺序解析，
	 * 生成ARGB_8888位图并保存到指定文件中。
	 */
	public static void shootAll(Activity activity, File filePath) {

		DisplayMetrics dm;
		Display display;
		WindowManager wm;
		int height;
		int width;
		int deepth;

		dm = new DisplayMetrics();
		wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		height = dm.heightPixels;
		width = dm.widthPixels;
		deepth = 0;

		int f = display.getPixelFormat();
		PixelFormat p = new PixelFormat();
		PixelFormat.getPixelFormatInfo(f, p);
		// Buffer sizes come from the display size and bytes per pixel. At 1080x1920 and 4 bytes
		// per pixel, piex holds 8,294,400 bytes and colors holds 2,073,600 ints.
		deepth = p.bytesPerPixel;

		byte[] piex = new byte[height * width * deepth];
		int[] colors = new int[height * width];

		LogUtils.e("deepth:" + deepth + " piex:" + piex.length + " colors:" + colors.length);

		Bitmap bitmap;
		int theBlue;
		int theGreen;
		int theRed;

		File file = new File(DEVICE_NAME);

		InputStream stream ;
		try {
			stream = readAsRoot();
			DataInputStream dStream = new DataInputStream(stream);
			// readFully blocks until piex is full and throws EOFException if the stream ends
			// early.
			dStream.readFully(piex);
			stream.close();
			// Only the first three bytes of each pixel are read, in the order blue, green, red;
			// any further byte is skipped and alpha is forced to 0xff. For example, the bytes
			// 0x10, 0x20, 0x30 become 0xFF302010.
			for (int i = 0; i < piex.length; i += deepth) {
				theBlue = piex[i] & 0xFF;
				theGreen = piex[i + 1] & 0xFF;
				theRed = piex[i + 2] & 0xFF;
				colors[i / deepth] = theBlue | (theGreen << 8) | (theRed << 16) | (0xff << 24);
			}
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
			return;
		} catch (IOException ie) {
			ie.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		 // If reading fails, no image is saved.
		 bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		savePic(bitmap, filePath);
	}

	public static InputStream readAsRoot() throws Exception {
		File filePic = new File(DEVICE_NAME);
		// The cat command is written to the su shell's stdin, and the shell's stdout is returned
		// so the caller reads the framebuffer bytes as cat emits them.
		Process localProcess = Runtime.getRuntime().exec("su");
		String cmd = "cat " + filePic.getAbsolutePath() + "\n";
		localProcess.getOutputStream().write(cmd.getBytes());
		
		LogUtils.e("available:"+localProcess.getInputStream().available());
		return localProcess.getInputStream();
	}

	/**
	 * 申请root权限
	 */
	public static boolean upgradeRootPermission(String pkgCodePath) {
		Process process = null;
		DataOutputStream os = null;
		try {
			// 路径作为单个shell参数传入，防止注入其他命令
			String cmd = "chmod 777 '" + String.valueOf(pkgCodePath).replace("'", "'\\''") + "'";
			process = Runtime.getRuntime().exec("su"); // 切换到root帐号
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd + "\n");
			// exit lets the shell end so that waitFor returns. True is then returned whatever
			// status the chmod itself had.
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
		} catch (Exception e) {
			LogUtils.e(e.getMessage(), e);
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if(process!=null){
					process.destroy();
				}
			} catch (Exception e) {
			}
		}
		return true;
	}
}
