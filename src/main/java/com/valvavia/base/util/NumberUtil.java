/*
 * Turns numbers into display strings (durations, percentages, elapsed times, speeds and byte
 * sizes) and rounds doubles through BigDecimal. The byte helpers step through KB, MB and GB,
 * dividing by 1024 while the value exceeds 1024 and rounding to 1, 2 and 3 places at each step.
 * scaleToUnitValue and speedUnit use the same steps, so formatSpeed pairs a number with its
 * matching unit.
 */
package com.valvavia.base.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class NumberUtil {

	final static String TAG = "NumberPlan";

	public static String formatDuration(int duration) {
		// Converts seconds to h:mm:ss, so 3725 gives 1:02:05. Hours are neither capped nor padded.
		int hour = duration / 3600;
		int min = duration % 3600 / 60;
		int sec = duration % 60;
		return String.format("%d:%02d:%02d", hour, min, sec);
	}

	public static double roundToTwoPlaces(double val) { // double val保留小数点2位
		// new BigDecimal(double) keeps the exact binary value, so half-up rounding acts on that
		// value: 2.675 is stored slightly below and rounds to 2.67.
		BigDecimal tDecimal = new BigDecimal(val);
		tDecimal = tDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		return tDecimal.doubleValue();
	}

	public static String formatIntegerString(double dV) {
		// DecimalFormat rounds half-even by default, so 2.5 formats as "2" and 3.5 as "4".
		DecimalFormat df = new DecimalFormat("0");
		return df.format(dV);
	}

	public static String formatTwoDecimalsTrimmed(double dV) {
		BigDecimal tDecimal = new BigDecimal(dV);
		tDecimal = tDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		double ldouble = tDecimal.doubleValue();

		final DecimalFormat df = new DecimalFormat("0.00");
		// Trailing zeros are dropped, so 1.5 gives "1.5" and 2.0 gives "2".
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(2);
		return df.format(ldouble);
	}

	public static String formatTwoDecimals(double dV) {
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(dV);
	}

	public static String roundAndFormat(double value, int scale, int roundingMode) {
		BigDecimal b = new BigDecimal(value);
		value = b.setScale(scale, roundingMode).doubleValue();
		// Rounds at the given scale first, then always prints two decimals, so scale 0 gives
		// output such as "3.00".
		DecimalFormat df = new DecimalFormat("0.00");
		return df.format(value);
	}
	
	public static double scaleToUnitValue(double fBytes) {

		// For example, 1536000 becomes 1500.0 after the first step, then 1.46484375 rounds to 1.46
		// at the second step; speedUnit gives MB for the same input.
		if (fBytes > 1024) {
			fBytes /= 1024;

			fBytes = roundToScale(fBytes, 1, BigDecimal.ROUND_HALF_UP);

			if (fBytes > 1024) {
				fBytes /= 1024;
				fBytes = roundToScale(fBytes, 2, BigDecimal.ROUND_HALF_UP);
				if (fBytes > 1024) {
					fBytes /= 1024;
					fBytes = roundToScale(fBytes, 3, BigDecimal.ROUND_HALF_UP);
				}
			}
		}
		return fBytes;
	}
	
	/**
	 * Uses the same stepping as scaleToUnitValue, for a long count.
	 */
	public static double scaleBytesLong(long l) {
		double fBytes = l;
		if (fBytes > 1024) {
			double kBytes = fBytes / 1024;

			fBytes = roundToScale(kBytes, 1, BigDecimal.ROUND_HALF_UP);

			if (fBytes > 1024) {
				fBytes /= 1024;
				fBytes = roundToScale(fBytes, 2, BigDecimal.ROUND_HALF_UP);
				if (fBytes > 1024) {
					// GB 级别由未舍入的 KB 值换算
					fBytes = roundToScale(kBytes / 1024 / 1024, 3, BigDecimal.ROUND_HALF_UP);
				}
			}
		}
		return fBytes;
	}
	
	public static String formatPercent(int nPercent) {

		if (nPercent < 0) {
			LogUtil.error(TAG,
					"<func: getPercentInFormatString> failed to format, nPercent:"
							+ nPercent);
			return null;
		}
		// Pads to four characters for 0 to 999: 5 gives " 5% ", 42 gives " 42%" and 100 gives
		// "100%". A negative value gives null.
		if (nPercent < 10) {
			return " " + nPercent + "% ";
		} else if (nPercent >= 10 && nPercent < 100) {
			return " " + nPercent + "%";
		} else {
			return "" + nPercent + "%";
		}
	}

	public static String formatSpeed(double fBytes) {
		return scaleToUnitValue(fBytes) + speedUnit(fBytes) + "/s";
	}

	public static String formatElapsedMillis(int nMillSeconds) {

		if (nMillSeconds < 0) {
			LogUtil.error(TAG,
					"<func: getTimeInString> failed to format, nMillSeconds:"
							+ nMillSeconds);
			return null;
		}
		// Values above 1000 ms show as seconds with two decimals, so 1500 gives "  1.50 s";
		// exactly 1000 stays "  1000ms".
		if (nMillSeconds > 1000) {

			return "  "
					+ String.format("%3.2f", (double) nMillSeconds / 1000)
					+ " s";
		} else {
			return "  " + nMillSeconds + "ms";
		}
	}

	public static String formatSpeedBits(int fBits) {
		// The thresholds are strict, so exactly 1048576 bits shows as 1024.00Kb/s and 2048 shows
		// as 2.00Kb/s.
		if (fBits > 1048576) {
			return String.format("%3.2fMb/s", (double) fBits / 1048576);
		} else if (fBits > 1024) {
			return String.format("%3.2fKb/s", (double) fBits / 1024);
		} else {
			return String.format("%db/s", fBits);
		}
	}

	/**
	 * Repeats scaleToUnitValue step for step, including the rounding. This matters because
	 * rounding can bring a value back to 1024 or below, and then the next unit is not taken.
	 */
	public static String speedUnit(double fBytes) {
		double ldouble = fBytes;
		String lDKBtring = "B";
		if (ldouble > 1024) {
			ldouble /= 1024;
			ldouble = roundToScale(ldouble, 1, BigDecimal.ROUND_HALF_UP);
			lDKBtring = "KB";
			if (ldouble > 1024) {
				ldouble /= 1024;
				ldouble = roundToScale(ldouble, 2, BigDecimal.ROUND_HALF_UP);
				lDKBtring = "MB";
				if (ldouble > 1024) {
					ldouble /= 1024;
					ldouble = roundToScale(ldouble, 3, BigDecimal.ROUND_HALF_UP);
					lDKBtring = "GB";
				}
			}
		}
		return lDKBtring;
	}
	
	/**
	 * Uses the same unit steps as speedUnit, taking a long.
	 */
	public static String byteUnit(long fBytes) {
		double ldouble = fBytes;
		String lDKBtring = "B";
		if (ldouble > 1024) {
			ldouble /= 1024;
			ldouble = roundToScale(ldouble, 1, BigDecimal.ROUND_HALF_UP);
			lDKBtring = "KB";
			if (ldouble > 1024) {
				ldouble /= 1024;
				ldouble = roundToScale(ldouble, 2, BigDecimal.ROUND_HALF_UP);
				lDKBtring = "MB";
				if (ldouble > 1024) {
					ldouble /= 1024;
					ldouble = roundToScale(ldouble, 3, BigDecimal.ROUND_HALF_UP);
					lDKBtring = "GB";
				}
			}
		}
		return lDKBtring;
	}

	
	public static double roundTwoDecimals(double fInt) { // 保留小数点2位
		BigDecimal tDecimal = new BigDecimal(fInt);
		tDecimal = tDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		return tDecimal.doubleValue();
	}

	public static double roundToScale(double d, int scale, int roundingMode) {
		// The shared rounding step for the byte-scaling methods: the exact binary value is rounded
		// at the given scale and mode.
		return new BigDecimal(d).setScale(scale, roundingMode).doubleValue();
	}
	
	public static String formatThirteenDecimals(double dV) {
		BigDecimal tDecimal = new BigDecimal(dV);
		tDecimal = tDecimal.setScale(13, BigDecimal.ROUND_HALF_UP);
		double ldouble = tDecimal.doubleValue();

		final DecimalFormat df = new DecimalFormat("0.0000000000000");
		// Prints up to 13 decimals with trailing zeros removed, so 0.5 gives "0.5".
		df.setMinimumFractionDigits(0);
		df.setMaximumFractionDigits(13);
		return df.format(ldouble);
	}
	
	public static double roundToThreePlaces(double val) { // double val保留小数点3位
		BigDecimal tDecimal = new BigDecimal(val);
		tDecimal = tDecimal.setScale(3, BigDecimal.ROUND_HALF_UP);
		return tDecimal.doubleValue();
	}
	
	public static int roundToInt(double val) { // double val取小数点0位
		BigDecimal tDecimal = new BigDecimal(val);
		tDecimal = tDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
		// Half-up rounds ties away from zero, so 2.5 gives 3 and -2.5 gives -3. A result outside
		// the int range makes parseInt throw NumberFormatException.
		return Integer.parseInt(tDecimal.toString());
	}
}
