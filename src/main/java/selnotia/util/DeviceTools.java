package selnotia.util;

import android.os.Build;

/** The phone's make and system, sent along with device registration. */
public class DeviceTools {

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getDeviceModule() {
		return Build.DEVICE;
	}
}
