package com.renvivex.commons.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期与字符串之间的转换.
 *
 */
public final class DateUtils {

  private DateUtils() {
  }

  /**
   * 当前日期用字符串表示(yyyy-MM-dd HH:mm:ss)
   */
  public static final String DATE_TIME_DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * 只是日期用字符串表示(yyyy-MM-dd)
   */
  public static final String DATE_TIME_FORMAT_SHORT_DATE = "yyyy-MM-dd";

  /**
   * 当前日期用字符串表示(yyyyMMddHHmmss)
   */
  public static final String DATE_TIME_FORMAT_SIMPLE_DATETIME = "yyyyMMddHHmmss";

  private static final String TAG = DateUtils.class.getSimpleName();

  /**
   * 当前日期用字符串表示,默认按照 yyyy-MM-dd HH:mm:ss 格式
   *
   * @return 当前系统时间的字符串
   * @see #DATE_TIME_DEFAULT_FORMAT
   */
  public static String getDateTime() {
    return getDateTime(new Date());
  }

  /**
   * 当前日期用字符串表示
   *
   * @param dateTimeFormat 用户自定义格式
   * @return 当前系统时间的字符串
   */
  public static String getDateTime(String dateTimeFormat) {
    return getDateTime(new Date(), dateTimeFormat);
  }

  /**
   * 日期对象用字符串表示,默认按照 yyyy-MM-dd HH:mm:ss 格式
   *
   * @param date 日期对象
   * @return 日期对象的字符串
   */
  public static String getDateTime(Date date) {
    return getDateTime(date, DATE_TIME_DEFAULT_FORMAT);
  }

  /**
   * 日期对象用字符串表示
   *
   * @param date 日期对象
   * @param dateTimeFormat 用户自定义格式
   * @return 日期对象的字符串
   */
  public static String getDateTime(Date date, String dateTimeFormat) {
    String result = "";
    if (date == null) {
      result = null;
    } else {
      // An invalid pattern throws from this constructor, outside the try. The result is "" only if
      // format() itself throws, and null for a null date.
      SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
      try {
        result = sdf.format(date);
      } catch (Exception e) {
        RLog.e(TAG, e);
      }
    }
    return result;
  }

  /**
   * 字符串表示的日期(yyyy-MM-dd HH:mm:ss)转换为Date格式
   *
   * @param datestr 字符串表示的日期
   * @return Date格式的日期
   */
  public static Date parseDateTime(String datestr) {
    Date resultDate = null;
    // Blank or whitespace-only input returns null. Other input is parsed untrimmed.
    if (datestr == null || "".equals(datestr.trim())) {
      resultDate = null;
    } else {
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_DEFAULT_FORMAT);
      try {
        // parse() reads from the start and ignores trailing text. So when the full pattern fails,
        // the short-date fallback can still succeed on a string with an incomplete time part,
        // keeping only the day at midnight.
        resultDate = sdf.parse(datestr);
      } catch (ParseException e) {
        //格式错误尝试用短日期解析
        resultDate = parseShortDate(datestr);
      }
    }
    return resultDate;
  }

  /**
   * 字符串表示的日期转换为Date格式
   *
   * @param datestr 字符串表示的日期
   * @param format Date格式
   * @return Date格式的日期
   */
  public static Date parseDateTime(String datestr, String format) {
    Date resultDate = null;
    if (datestr == null || "".equals(datestr.trim())) {
      resultDate = null;
    } else {
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      try {
        // Failures are logged and give null, which parseShortDate passes back as the fallback
        // result in parseDateTime.
        resultDate = sdf.parse(datestr);
      } catch (ParseException e) {
        RLog.e(TAG, e);
      }
    }
    return resultDate;
  }

  /**
   * 字符串表示的短日期(yyyy-MM-dd)转换为Date格式
   *
   * @param datestr 字符串表示的日期
   * @return Date格式的日期
   */
  public static Date parseShortDate(String datestr) {
    return parseDateTime(datestr, DATE_TIME_FORMAT_SHORT_DATE);
  }

}
