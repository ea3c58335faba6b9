/*
 * Static helpers that turn epoch milliseconds into display strings, parse strings back to
 * milliseconds, split durations into day, hour, minute and second counts, and work out dates for
 * weeks or months counted from the current moment. Formatting and parsing make a new
 * SimpleDateFormat on each call, using the default locale and time zone, and nothing is stored
 * between calls. Week and month helpers start from Calendar.getInstance(), so their results depend
 * on when they run. Hour, minute and weekday labels come from string resources through
 * StringUtils.getString.
 */
package com.valvavia.base.util;

import com.valvavia.base.R;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtil {

    public final static int SECONDS_PER_DAY = 60 * 60 * 24;
    /**
     * Computed in int arithmetic before widening, giving 86,400,000, which is well inside the int
     * range.
     */
    public final static long MILLIS_PER_DAY = SECONDS_PER_DAY * 1000;
    public final static long MILLIS_PER_HALF_DAY = MILLIS_PER_DAY / 2;
    public final static long MILLIS_PER_HOUR = 60 * 60 * 1000;
    public final static String FORMAT_MILLIS = "yyyy-MM-dd-HH-mm-ss-SSS";
    public final static String FORMAT_DATETIME = "yyyy-MM-dd HH:mm:ss";
    public final static String FORMAT_DATE = "yyyy-MM-dd";
    public final static String FORMAT_MONTH = "yyyy-MM";
    private static final String TAG = "DateUtil";

    public static String formatHourMinute(long diff) {
        long d = 0, h = 0;

        // Under an hour only minutes are set; from an hour on the first count is whole hours and
        // the second the leftover minutes, e.g. 5,400,000 gives 1 and 30.
        if (diff < MILLIS_PER_HOUR) {
            h = diff / (60 * 1000);
        } else {
            d = diff / (MILLIS_PER_HOUR);
            h = diff % (MILLIS_PER_HOUR) / (60 * 1000);
        }

        // Each count is followed by its resource label, whole hours first and leftover minutes
        // second.
        return d + StringUtils.getString(R.string.hour) + h + StringUtils.getString(R.string.minutes);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String formatCurrentTime(String format) {
        Date date = new Date(currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * Above one second the value becomes seconds rounded half-up to one decimal, e.g. 1250 gives
     * "1.3 s"; exactly 1000 stays in the millisecond branch and prints "1000.0 ms" because a
     * double is concatenated.
     */
    public static String formatMillis(double mills) {
        if (mills > 1000) {
            double s = mills / 1000;
            return NumberUtil.roundToScale(s, 1, BigDecimal.ROUND_HALF_UP) + " s";
        }
        return mills + " ms";
    }

    /**
     * The int widens to double, so the millisecond form always carries ".0", e.g. 500 gives "500.0
     * ms".
     */
    public static String formatMillisInt(int mills) {
        return formatMillis(mills);
    }

    public static long getTodayStartMillis() {
        Calendar c = Calendar.getInstance();

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        // The millisecond field is set to 1, so the result is one millisecond after local midnight
        // of today.
        c.set(Calendar.MILLISECOND, 1);

        return c.getTimeInMillis();
    }

    /**
     * Integer division on the raw epoch value, so boundaries fall at UTC midnight rather than
     * local midnight, e.g. 90,000,000 gives 86,400,000.
     */
    public static long truncateToDay(long millis) {
        return millis / MILLIS_PER_DAY * MILLIS_PER_DAY;
    }

    public static long getMiddayMillis(long millis) {
        // Twelve hours after the UTC day start from truncateToDay.
        return truncateToDay(millis) + MILLIS_PER_HALF_DAY;
    }

    /**
     * Returns 0 when the text cannot be parsed; only ParseException is caught, so a null string or
     * invalid pattern still throws.
     */
    public static long parseWithPattern(String dateTime, String format) {
        long res = 0;
        SimpleDateFormat fmt2 = new SimpleDateFormat(format);

        try {
            res = fmt2.parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return res;

    }

    /**
     * Same as parseWithPattern with the pattern fixed to date plus hours and minutes; unparseable
     * text yields 0.
     */
    public static long parseDateMinute(String dateTime) {
        long res = 0;
        SimpleDateFormat fmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        try {
            res = fmt2.parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return res;
    }

    public static long toDayNumber(long millis) {
        return millis / MILLIS_PER_DAY;
    }

    /**
     * Compares UTC day numbers, so two local times on one calendar date can still count as
     * different days in zones away from UTC.
     */
    public static boolean isSameDay(long millis1, long millis2) {
        return toDayNumber(millis1) == toDayNumber(millis2);
    }

    /**
     * Formats the seconds field of the instant, not a total count, e.g. 65,000 gives "05".
     */
    public static String formatSeconds(Long millis) {
        java.util.Date dt = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat("ss");
        return sdf.format(dt);
    }

    /**
     * Hours are shown only when non-zero, e.g. 3,725,000 gives "01:02:05" and 125,000 gives
     * "02:05".
     */
    public static String formatClock(long ms) {

        int totalSeconds = (int) (ms / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds).toString()
                : String.format(Locale.US, "%02d:%02d", minutes, seconds).toString();

    }

    public static String formatMinuteSecond(long mills) {
        if (mills <= 0) {
            return "";
        }
        int totalSeconds = (int) (mills / 1000);
        int seconds = totalSeconds % 60;
        // Minutes are not wrapped at 60, so 3,725,000 gives "62:05".
        int minutes = totalSeconds / 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
    }

    /**
     * A null or empty list gives "0 ms" without a decimal; otherwise the sum is taken as a double
     * and the mean truncated to int, e.g. [1, 2] gives 1 and then "1.0 ms".
     */
    public static String formatAverageMillis(List<Integer> durations) {
        if (durations == null || durations.size() <= 0) {
            return "0 ms";
        }
        double totalMillis = 0;
        for (int i = 0; i < durations.size(); i++) {
            totalMillis += durations.get(i);
        }
        int average = (int) (totalMillis / durations.size());
        return formatMillisInt(average);
    }

    /**
     * @return 格式是mm:ss
     * @dw 获取当前时间是分秒，如 17:30
     */
    public static String getCurrentMinuteSecond() {
        Date dt = new Date(currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        return sdf.format(dt);
    }

    /**
     * @param millis
     * @return 日期，格式是yyyy-MM-dd
     */
    public static String formatDate(Long millis) {
        java.util.Date dt = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(dt);
    }

    /**
     * @param format   时间格式
     * @param dateTime 时间戳
     * @return 指定的格式
     */
    public static String formatTime(String format, long dateTime) {
        java.util.Date dt = new Date(dateTime);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(dt);
    }

    /**
     * @param atime 时间戳
     */
    public static String getMinute(Long atime) {
        java.util.Date dt = new Date(atime);
        SimpleDateFormat sdf = new SimpleDateFormat("mm");
        return sdf.format(dt);
    }

    /**
     * @param atime 时间戳
     */
    public static String getHour(Long atime) {
        java.util.Date dt = new Date(atime);
        SimpleDateFormat sdf = new SimpleDateFormat("HH");
        return sdf.format(dt);
    }

    /**
     * @param atime
     * @dn 时分秒
     */
    public static String formatTimeOfDay(Long atime) {
        java.util.Date dt = new Date(atime);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(dt);
    }

    /**
     * @param i        相对本周推迟的周数
     * @param dayIndex 周几，1为周一
     * @return 指定周中某一天的日期
     */
    public static String formatWeekDay(int i, int dayIndex) {
        // The target week is reached by moving now by i weeks, stepping a Sunday back one day so
        // it belongs to the preceding Monday-first week, then moving back to that Monday and
        // forward dayIndex - 1 days; e.g. with today a Wednesday, i = 0 and dayIndex 7 give the
        // following Sunday.
        Calendar c = Calendar.getInstance();
        // i为推迟的周数，0本周，-1上周，1下周，依次类推
        c.add(Calendar.WEEK_OF_YEAR, i);
        // 周日归入上一周
        int day = 0;
        if (Calendar.SUNDAY == c.get(Calendar.DAY_OF_WEEK)) {
            day = -1;
        }
        c.add(Calendar.DATE, day);
        // 以周一为一周的第一天
        c.setFirstDayOfWeek(Calendar.MONDAY);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
        // After the Sunday shift DAY_OF_WEEK lies between Monday (2) and Saturday (7), so this
        // offset is 0 to -5 and always lands on Monday; setFirstDayOfWeek leaves those DAY_OF_WEEK
        // numbers unchanged.
        c.add(Calendar.DATE, c.getFirstDayOfWeek() - dayOfWeek);// 根据日历的规则，给当前日期增肌天数，从而达到指定某一天的目的

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        c.add(Calendar.DATE, dayIndex - 1);// 移到该周的第dayIndex天
        return sdf.format(c.getTime());
    }

    public static String getWeekdayName(long millis) {
        String[] weekdays =
                {StringUtils.getString(R.string.Sunday), StringUtils.getString(R.string.Monday),
                        StringUtils.getString(R.string.Tuesday), StringUtils.getString(R.string.Wednesday),
                        StringUtils.getString(R.string.Thursday), StringUtils.getString(R.string.Friday),
                        StringUtils.getString(R.string.Saturday)};

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so one less indexes the array
        // ordered Sunday first.
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        if (weekday - 1 < 0) {
            weekday = 0;
        } else {
            --weekday;
        }

        return weekdays[weekday];
    }

    /**
     * @param i 相对本周推迟的周数
     * @return 某一周周一与周日的日期
     */
    public static String[] getWeekRange(int i) {
        // Uses the same Monday lookup as formatWeekDay; index 0 holds that Monday and index 1 the
        // Sunday six days later.
        String[] weekDay = new String[2];
        Calendar c = Calendar.getInstance();
        // i为推迟的周数，0本周，-1上周，1下周，依次类推
        c.add(Calendar.WEEK_OF_YEAR, i);
        // 周日归入上一周
        int day = 0;
        if (Calendar.SUNDAY == c.get(Calendar.DAY_OF_WEEK)) {
            day = -1;
        }
        c.add(Calendar.DATE, day);
        // 以周一为一周的第一天
        c.setFirstDayOfWeek(Calendar.MONDAY);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
        c.add(Calendar.DATE, c.getFirstDayOfWeek() - dayOfWeek);// 根据日历的规则，给当前日期增肌天数，从而达到指定某一天的目的

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String monday = df.format(c.getTime());
        weekDay[0] = monday;
        c.add(Calendar.DATE, 6);
        String sunday = df.format(c.getTime());
        weekDay[1] = sunday;
        return weekDay;
    }

    /**
     * @return 星期几
     */
    public static String getWeekdayIndex(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Returned as text, "0" for Sunday up to "6" for Saturday.
        int dayIndex = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (dayIndex < 0) {
            dayIndex = 0;
        }
        return dayIndex + "";
    }

    /**
     * @param atime
     * @return 秒
     * @dw 获取秒
     */
    public static String getSecond(Long atime) {
        java.util.Date dt = new Date(atime);
        SimpleDateFormat sdf = new SimpleDateFormat("ss");
        return sdf.format(dt);
    }

    /**
     * @param diff 大于0的时间戳
     * @return 向上取整
     * @dw long型日期向上取天，如果在一天以内也按一天算
     */
    public static long ceilDays(long diff) {
        // Rounds up at whole-second precision: sub-second remainders are dropped, so 86,400,500
        // gives 1, 86,401,000 gives 2, and anything under 1000 gives 0.
        long d = 0, h = 0, m = 0, s = 0;

        if (diff < 60 * 1000) {
            s = diff / 1000;
        } else if (diff < MILLIS_PER_HOUR) {
            m = diff / (60 * 1000);
            s = diff % (60 * 1000) / 1000;
        } else if (diff < MILLIS_PER_DAY) {
            h = diff / MILLIS_PER_HOUR;
            m = diff % MILLIS_PER_HOUR / (60 * 1000);
            s = diff % (60 * 1000) / 1000;
        } else {
            d = diff / MILLIS_PER_DAY;
            h = diff % MILLIS_PER_DAY / MILLIS_PER_HOUR;
            m = diff % MILLIS_PER_HOUR / (60 * 1000);
            s = diff % (60 * 1000) / 1000;
        }

        if (h == 0 && m == 0 && s == 0) {
            return d;
        } else {
            return d + 1;
        }
    }

    /**
     * Number of days in the month parm months away from now, e.g. 1 for next month; negative
     * values look back.
     */
    public static int getMaxDayOfMonth(int parm) {
        Calendar cd = null;
        cd = Calendar.getInstance();
        cd.add(Calendar.MONTH, parm);
        return cd.getActualMaximum(Calendar.DATE);
    }

    /**
     * 某天几个月前的时间
     *
     * @param date
     * @return
     */
    public static String formatMonthsAgo(Date date, int monthNum) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 得到Calendar实例，time是Date类型的时间
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // 加3 代表3个月以前的时间 减3 就是3个月之后的时间
        c.add(Calendar.MONTH, -monthNum);
        return time.format(c.getTime());
    }

    // 得到某月的某一天
    public static String formatMonthDate(int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, month);
        int y = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1 before padding.
        int m = cal.get(Calendar.MONTH) + 1;
        String ms = m < 10 ? "0" + m : "" + m;
        String ds = day < 10 ? "0" + day : "" + day;
        return y + "-" + ms + "-" + ds;
    }

    public static String[] getMonthRange(int month) {
        String[] range = new String[2];
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, +month);
        int year = cal.get(Calendar.YEAR);
        // 第一天
        String first = "01";
        String lastDay = "";

        int m = cal.get(Calendar.MONTH);
        // 最后一天
        int day = cal.getActualMaximum(Calendar.DATE);
        m += 1;
        String sm = m < 10 ? "0" + m : "" + m;
        String ld = day < 10 ? "0" + day : "" + day;
        lastDay = ld;

        range[0] = year + "-" + sm + "-" + first;
        range[1] = year + "-" + sm + "-" + lastDay;

        return range;
    }

    /**
     * Local date offset whole days from now, negative for the past.
     */
    public static String formatDateOffset(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        SimpleDateFormat df = new SimpleDateFormat(FORMAT_DATE);
        return df.format(cal.getTime());
    }

    /**
     * Splits the duration as ceilDays does, then shows days unpadded after the fixed prefix and
     * hours, minutes and seconds as two digits, e.g. 90,061,000 gives 1 day and 01:01:01.
     */
    public static String formatWorkDuration(long diff) {
        long d = 0, h = 0, m = 0, s = 0;

        if (diff < 60 * 1000) {
            s = diff / 1000;
        } else if (diff < MILLIS_PER_HOUR) {
            m = diff / (60 * 1000);
            s = diff % (60 * 1000) / 1000;
        } else if (diff < MILLIS_PER_DAY) {
            h = diff / MILLIS_PER_HOUR;
            m = diff % MILLIS_PER_HOUR / (60 * 1000);
            s = diff % (60 * 1000) / 1000;
        } else {
            d = diff / MILLIS_PER_DAY;
            h = diff % MILLIS_PER_DAY / MILLIS_PER_HOUR;
            m = diff % MILLIS_PER_HOUR / (60 * 1000);
            s = diff % (60 * 1000) / 1000;
        }

        return "已工作:  " + d + "天 " + (h < 10 ? ("0" + h) : ("" + h)) + ":" + (m < 10 ? ("0" + m) : ("" + m)) + ":"
                + (s < 10 ? ("0" + s) : ("" + s));
    }

    public static String getNowTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MILLIS);
        // Timestamp is a Date subclass, so SimpleDateFormat formats it like any Date, down to
        // milliseconds.
        return sdf.format(new Timestamp(currentTimeMillis()));
    }

    public static String formatDateTime(long time) {

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATETIME);
        return sdf.format(new Timestamp(time));
    }

    /**
     * Current local year and month.
     */
    public static String formatMonth() {
        java.util.Date dt = new Date(currentTimeMillis());

        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MONTH);

        return sdf.format(dt);
    }
}
