// Stand-in for the maker's platform class com.sylanix.rdp.common.util.StringUtil, written from its callers in this tree:
// null-safe text helpers, number and date conversion ('yyyy-MM-dd HH:mm:ss' text), ids, hashes and {NAME} placeholders.
package com.sylanix.rdp.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringEscapeUtils;

import com.sylanix.rdp.common.service.RDPUtil;

public class StringUtil {
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");
	private static byte[] validKeySecret;

	/* ---------------- empty / null-safe text ---------------- */

	/** null, or only blanks. */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** null, blank text, or an empty collection, map or array. */
	public static boolean isEmpty(Object obj) {
		if (obj == null) return true;
		if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
		if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
		if (obj instanceof Object[]) return ((Object[]) obj).length == 0;
		return isEmpty(obj.toString());
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isNotEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/** The text of obj, "" for null. */
	public static String safeToString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/** The text of obj, "" for null. */
	public static String toStringWithEmpty(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/** The trimmed text, "" for null. */
	public static String safeTrim(String str) {
		return str == null ? "" : str.trim();
	}

	/** Replaces every occurrence of target (literally); null text stays null. */
	public static String safeReplace(String str, String target, String replacement) {
		if (str == null || target == null || target.length() == 0) return str;
		return str.replace(target, replacement == null ? "" : replacement);
	}

	/** The comma-separated entries, trimmed, without empty ones, in a new modifiable list. */
	public static List<String> split(String str) {
		List<String> list = new ArrayList<String>();
		if (str == null) return list;
		for (String s : str.split("[,\uFF0C]")) {
			s = s.trim();
			if (s.length() > 0) list.add(s);
		}
		return list;
	}

	/** The names of the {NAME} placeholders in str, in order of appearance, each once. */
	public static List<String> getReplaceFlag(String str) {
		List<String> list = new ArrayList<String>();
		if (str == null) return list;
		Matcher m = PLACEHOLDER.matcher(str);
		while (m.find()) {
			if (!list.contains(m.group(1))) list.add(m.group(1));
		}
		return list;
	}

	/** Puts each map value in place of its {KEY}; placeholders without a non-null value stay. */
	public static String replaceParam(String str, Map<String, ?> params) {
		if (str == null || params == null) return str;
		for (Map.Entry<String, ?> e : params.entrySet()) {
			if (e.getKey() != null && e.getValue() != null) {
				str = str.replace("{" + e.getKey() + "}", e.getValue().toString());
			}
		}
		return str;
	}

	/** Drops characters outside the Basic Multilingual Plane (emoji), which 3-byte utf8 columns reject. */
	public static String filterEmoji(String str) {
		if (str == null) return null;
		StringBuilder sb = new StringBuilder(str.length());
		str.codePoints().filter(c -> Character.isBmpCodePoint(c) && (c < 0xFE00 || c > 0xFE0F) && c != 0x200D)
				.forEach(sb::appendCodePoint);
		return sb.toString();
	}

	/* ---------------- html ---------------- */

	public static String htmlEncode(String str) {
		if (str == null) return null;
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static String htmlDecode(String str) {
		return str == null ? null : StringEscapeUtils.unescapeHtml(str);
	}

	/** Plain text of an html fragment: scripts, styles and tags removed, entities decoded, blanks collapsed. */
	public static String getTextFromHtml(String html) {
		if (html == null) return "";
		String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", " ");
		text = text.replaceAll("(?s)<!--.*?-->", " ").replaceAll("<[^>]*>", " ");
		text = StringEscapeUtils.unescapeHtml(text).replace('\u00A0', ' ');
		return text.replaceAll("\\s+", " ").trim();
	}

	/* ---------------- numbers ---------------- */

	private static Double parseNumber(Object obj) {
		if (obj == null) return null;
		if (obj instanceof Number) return ((Number) obj).doubleValue();
		String s = obj.toString().trim();
		if (s.length() == 0) return null;
		try {
			double d = Double.parseDouble(s);
			return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The whole number in obj (a decimal is cut), or defaultValue when it is not a number. */
	public static int toInt(Object obj, int defaultValue) {
		if (obj instanceof Number) return ((Number) obj).intValue();
		if (obj != null) {
			try {
				return Integer.parseInt(obj.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		Double d = parseNumber(obj);
		return d == null ? defaultValue : d.intValue();
	}

	/** The whole number in obj, -1 when it is not a number. */
	public static int toInt(Object obj) {
		return toInt(obj, -1);
	}

	/** The whole number in obj, 0 when it is not a number. */
	public static Integer toInteger(Object obj) {
		return toInt(obj, 0);
	}

	public static long tolong(Object obj, long defaultValue) {
		if (obj instanceof Number) return ((Number) obj).longValue();
		if (obj != null) {
			try {
				return Long.parseLong(obj.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		Double d = parseNumber(obj);
		return d == null ? defaultValue : d.longValue();
	}

	public static double toDouble(Object obj, double defaultValue) {
		Double d = parseNumber(obj);
		return d == null ? defaultValue : d;
	}

	/** The number in obj, 0 when it is not a number. */
	public static double toDouble(Object obj) {
		return toDouble(obj, 0D);
	}

	/** value rounded half-up to scale decimals, written without exponent (1.0E7 gives "10000000.00"). */
	public static String toDoubleNoE(double value, int scale) {
		if (Double.isNaN(value) || Double.isInfinite(value)) value = 0D;
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static boolean doubleEquals(double a, double b) {
		return Math.abs(a - b) < 0.000001;
	}

	/* ---------------- dates ---------------- */

	private static String format(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	/** Reads 'yyyy-MM-dd HH:mm:ss' (also without seconds or time); null when str is empty or not a date. */
	private static Date parse(String str) {
		if (isEmpty(str)) return null;
		str = str.trim();
		for (String pattern : new String[] { TIME_FORMAT, "yyyy-MM-dd HH:mm", DATE_FORMAT }) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(str, pos);
			if (d != null && (pos.getIndex() == str.length() || str.charAt(pos.getIndex()) == '.')) return d;
		}
		return null;
	}

	/** The current time as 'yyyy-MM-dd HH:mm:ss'. */
	public static String getNowTime() {
		return format(new Date(), TIME_FORMAT);
	}

	/** Today as 'yyyy-MM-dd'. */
	public static String getNowDate() {
		return format(new Date(), DATE_FORMAT);
	}

	public static Date getTime(String str) {
		return parse(str);
	}

	public static String getTime(Date date) {
		return format(date, TIME_FORMAT);
	}

	/** date moved by the given number of days (0 when days is not a number). */
	public static Date getDate(Date date, String days) {
		if (date == null) return null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, toInt(days, 0));
		return cal.getTime();
	}

	public static String dateTimeToStr(Date date) {
		return format(date, TIME_FORMAT);
	}

	/**
	 * 'yyyy-MM-dd HH:mm:ss', null for null. The callers write it back into time columns they read
	 * with strToDate/strToDateLong, so the time of day is kept.
	 */
	public static String dateToStr(Date date) {
		return format(date, TIME_FORMAT);
	}

	/** 'yyyy-MM-dd' or 'yyyy-MM-dd HH:mm:ss' text as a Date; null when empty or not a date. */
	public static Date strToDate(String str) {
		return parse(str);
	}

	/** 'yyyy-MM-dd HH:mm:ss' text (a plain date is accepted too) as a Date; null when empty or not a date. */
	public static Date strToDateLong(String str) {
		return parse(str);
	}

	/* ---------------- ids, hashes, streams ---------------- */

	/** A random UUID as 32 lower-case hex digits. */
	public static String getUuid32() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/** MD5 of the text in the given charset, as 32 lower-case hex digits. */
	public static String MD5(String str, String charset) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return hex(md.digest((str == null ? "" : str).getBytes(charset == null ? "UTF-8" : charset)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String MD5(String str) {
		return MD5(str, "UTF-8");
	}

	/**
	 * The key that proves a "keep me signed in" cookie value was issued here: HMAC-SHA256 of the value
	 * with the secret of setting ec.validkey.secret (without it, a random secret per process start).
	 */
	public static String createValidKey(String value) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(validKeySecret(), "HmacSHA256"));
			return hex(mac.doFinal((value == null ? "" : value).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static synchronized byte[] validKeySecret() {
		if (validKeySecret == null) {
			String secret = RDPUtil.getSysConfig("ec.validkey.secret");
			if (isNotEmpty(secret)) {
				validKeySecret = secret.getBytes(StandardCharsets.UTF_8);
			} else {
				validKeySecret = new byte[32];
				new SecureRandom().nextBytes(validKeySecret);
			}
		}
		return validKeySecret;
	}

	/** AES (key = MD5 of the key text) of the UTF-8 text, Base64; the same input always gives the same output. */
	public static String encrypt(String str, String key) throws Exception {
		if (str == null) return null;
		byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(str.getBytes(StandardCharsets.UTF_8)));
	}

	/** Reads the whole stream as UTF-8 text (the stream is not closed); null for a null stream. */
	public static String inputStreamToString(InputStream in) throws IOException {
		if (in == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
