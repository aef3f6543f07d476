/*
 * Gathers time figures: up and deep-sleep times come straight from SystemClock, and the battery
 * and screen-on times come through reflection into hidden platform classes. getSinceUnplugged
 * drives the reflective path: it asks getBatteryStats for a fresh statistics object on every call,
 * then invokes the named method on it with the current time. batteryStatsAvailable lets callers
 * check that the classes exist first. No state is kept between calls.
 */
package com.briravex.cputweaks.commands;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.briravex.utilities.LogUtilities;

/**
 * Times in milliseconds. Up and sleep times come from the system clocks. The battery times (since
 * the charger was unplugged) come from the system's battery statistics, which only an app holding
 * the BATTERY_STATS permission may read; they are 0 when the statistics can't be read.
 */
public class Times {
	private static final String BATTERY_STATS_PERMISSION = "android.permission.BATTERY_STATS";
	private static final String BATTERY_STATS_CLASS = "android.os.BatteryStats";
	private static final String BATTERY_STATS_IMPLEMENTATION_CLASS = "com.android.internal.os.BatteryStatsImpl";
	private static final String BATTERY_STATS_SERVICE_STUB_CLASS = "com.android.internal.app.IBatteryStats$Stub";
	private static final String SERVICE_MANAGER_CLASS = "android.os.ServiceManager";
	private static final long MICROSECONDS_TO_MILLISECONDS_DIVIDER = 1000L;

	/**
	 * Time since boot, sleep included.
	 */
	public static long getUpTime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Time since boot spent in deep sleep.
	 */
	public static long getSleepTime() {
		// elapsedRealtime counts deep sleep and uptimeMillis does not, so the difference is sleep
		// alone; for example, 10000 ms since boot with 7000 ms awake gives 3000.
		return SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
	}

	/**
	 * True when this system has the battery statistics classes.
	 */
	public static boolean batteryStatsAvailable() {
		// If any one of the three classes is missing, the answer is false.
		try {
			Class.forName(BATTERY_STATS_IMPLEMENTATION_CLASS);
			Class.forName(BATTERY_STATS_SERVICE_STUB_CLASS);
			Class.forName(SERVICE_MANAGER_CLASS);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads a snapshot of the battery statistics from the system service, or null.
	 */
	private static Object getBatteryStats(Context context) {
		// Checked first, so without the permission no parcel is obtained and no service is called.
		if (context.checkCallingOrSelfPermission(BATTERY_STATS_PERMISSION) != PackageManager.PERMISSION_GRANTED) return null;
		Parcel parcel = Parcel.obtain();
		try {
			String service_name = (String) Class.forName(BATTERY_STATS_CLASS).getField("SERVICE_NAME").get(null);
			IBinder binder = (IBinder) Class.forName(SERVICE_MANAGER_CLASS).getMethod("getService", String.class).invoke(null, service_name);
			Object service = Class.forName(BATTERY_STATS_SERVICE_STUB_CLASS).getMethod("asInterface", IBinder.class).invoke(null, binder);
			// The cast shows the service hands back raw parcel bytes. They are loaded into the
			// parcel and rewound to position 0 so the creator reads from the start.
			byte[] data = (byte[]) service.getClass().getMethod("getStatistics").invoke(service);
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			return ((Parcelable.Creator<?>) Class.forName(BATTERY_STATS_IMPLEMENTATION_CLASS).getField("CREATOR").get(null)).createFromParcel(parcel);
		} catch (Exception e) {
			LogUtilities.show(Times.class, e);
			return null;
		} finally {
			// Runs on success and failure alike; the returned object has already been built from
			// the parcel by then.
			parcel.recycle();
		}
	}

	/**
	 * Calls a statistics method that takes the time now (in microseconds since boot) and the
	 * "since unplugged" period, and gives its result in milliseconds; 0 on failure.
	 */
	private static long getSinceUnplugged(Context context, String method) {
		Object stats = getBatteryStats(context);
		if (stats != null) {
			try {
				int since_unplugged = Class.forName(BATTERY_STATS_CLASS).getField("STATS_SINCE_UNPLUGGED").getInt(null);
				// The clock gives milliseconds and the method takes microseconds, so the value is
				// multiplied by 1000. The result is divided by 1000 again, so 5000000 µs comes
				// back as 5000 ms.
				long now = SystemClock.elapsedRealtime() * MICROSECONDS_TO_MILLISECONDS_DIVIDER;
				return ((Long) stats.getClass().getMethod(method, long.class, int.class).invoke(stats, now, since_unplugged)) / MICROSECONDS_TO_MILLISECONDS_DIVIDER;
			} catch (Exception e) {
				LogUtilities.show(Times.class, e);
			}
		}
		return 0;
	}

	/**
	 * Time on battery since the charger was unplugged.
	 */
	public static long getBatteryUpTime(Context context) {
		return getSinceUnplugged(context, "computeBatteryRealtime");
	}

	/**
	 * Time with the screen on since the charger was unplugged.
	 */
	public static long getScreenOnTime(Context context) {
		return getSinceUnplugged(context, "getScreenOnTime");
	}
}
