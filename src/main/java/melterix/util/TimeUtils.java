package melterix.util;

import java.util.Locale;

/**
 * Various time functions
 */
public class TimeUtils {

	public static int millisPerTenth = 100;


	/**
	 * @param hours        The hours
	 * @param minutes      The minutes
	 * @param seconds      The seconds
	 * @param tenthSeconds The tenth seconds
	 * @return total tenths of a second
	 */
	public static int toTenths(int hours, int minutes, int seconds, int tenthSeconds) {
		// Example: 1 h 2 min 3 s 4 tenths gives 36000 + 1200 + 30 + 4 = 37234. More than about
		// 59652 hours overflows int.
		return (hours * 3600 * 10) + (minutes * 60 * 10) + (seconds * 10) + tenthSeconds;
	}

	/**
	 * @param tenthSeconds The tenth seconds
	 * @return formatted time with tenths
	 */
	public static String formatTenths(int tenthSeconds) {
		if (tenthSeconds == 0) {
			return "00:00.0";
		}
		// Example: 37234 gives "01:02:03.4". For 5, formatHms(0) gives "00:00", so the result is
		// "00:00.5".
		return formatHms(tenthSeconds / 10) + "." + tenthSeconds % 10;
	}

	/**
	 * @param seconds         The seconds
	 * @param forceHourBuffer pass True to always add hours
	 * @return formatted duration
	 */
	public static String formatDuration(int seconds, boolean forceHourBuffer) {
		StringBuffer durationBuffer = new StringBuffer();
		// Under one second, including negatives, the result is "00:00" with no hour part, even
		// when forceHourBuffer is true.
		if (seconds < 1) {
			return "00:00";
		}
		int hours = getHours(seconds);
		int minutes = getMinutes(seconds);
		int s = getSeconds(seconds);

		String hourStr = String.format(Locale.US, "%02d", hours);
		String minStr = String.format(Locale.US, "%02d", minutes);
		String secStr = String.format(Locale.US, "%02d", s);

		// Example: 75 gives "01:15", or "00:01:15" when forced. Hours are not capped, so 100 hours
		// prints "100".
		if (hours > 0 || forceHourBuffer) {
			durationBuffer = durationBuffer.append(hourStr).append(":");
		}
		durationBuffer = durationBuffer.append(minStr).append(":");
		durationBuffer = durationBuffer.append(secStr);

		return durationBuffer.toString();
	}

	/**
	 * @param tenthSeconds Tenth Seconds
	 * @return formatted time without tenths
	 */
	public static String formatShort(int tenthSeconds) {
		if (tenthSeconds == 0) {
			return "00:00";
		}
		// Tenths are truncated, not rounded: 37239 gives "01:02:03".
		return formatHms(tenthSeconds / 10);
	}

	/**
	 * @param seconds The seconds
	 * @return formatted duration
	 */
	public static String formatHms(int seconds) {
		return formatDuration(seconds, false);
	}

	/**
	 * @param tenths The tenth seconds
	 * @return hours
	 */
	public static int getHoursFromTenths(int tenths) {
		int seconds = 0;
		if (tenths > 0) {
			seconds = tenths / 10;
		}
		// Tenths of zero or less count as 0. Example: 37234 tenths is 3723 s, which is 1 hour.
		return seconds > 3599 ? seconds / 3600 : 0;
	}

	/**
	 * @param seconds The seconds
	 * @return hours
	 */
	public static int getHours(int seconds) {
		return seconds > 3599 ? seconds / 3600 : 0;
	}

	/**
	 * @param tenths The tenth seconds
	 * @return minutes
	 */
	public static int getMinutesFromTenths(int tenths) {
		int seconds = 0;
		if (tenths > 0) {
			seconds = tenths / 10;
		}
		// Minutes within the hour: 3723 s gives (3723 % 3600) / 60 = 2.
		return seconds > 59 ? (seconds % 3600) / 60 : 0;
	}

	/**
	 * @param seconds The seconds
	 * @return minutes
	 */
	public static int getMinutes(int seconds) {
		return seconds > 59 ? (seconds % 3600) / 60 : 0;
	}

	/**
	 * @param tenths The tenth seconds
	 * @return seconds
	 */
	public static int getSecondsFromTenths(int tenths) {
		int seconds = 0;
		if (tenths > 0) {
			seconds = tenths / 10;
		}
		return (seconds % 3600) % 60;
	}

	/**
	 * @param seconds The seconds
	 * @return seconds
	 */
	public static int getSeconds(int seconds) {
		return (seconds % 3600) % 60;
	}

	/**
	 * @param tenths The tenth seconds
	 * @return the tenths part
	 */
	public static int getTenths(int tenths) {
		// Java's % keeps the sign of the dividend, so negative input returns 0 to -9.
		return tenths % 10;
	}
}
