package com.sylanix.ecservice.pay.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time text in the form Tenpay takes for time_start.
 */
public class TenpayUtil {

	/** The current time as yyyyMMddHHmmss, e.g. "20180323123045". */
	public static String getCurrTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
