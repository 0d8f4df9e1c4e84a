package com.sylanix.ecservice.pay.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Current-time texts used by the payment code: record times, refund batch numbers and request ids.
 */
public class UtilDate {

	/** Record time as stored in the pay tables, e.g. "2018-03-23 12:30:45". */
	public static String getDateFormatter() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** Today's date, e.g. "20180323"; refund batch numbers start with it. */
	public static String getDate() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	/** A request number from the clock to the millisecond, e.g. "20180323123045123". */
	public static String getOrderNum() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}
}
