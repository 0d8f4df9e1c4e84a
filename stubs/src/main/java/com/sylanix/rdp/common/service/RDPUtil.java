// Stand-in for the maker's platform helper RDPUtil, written from its callers in this tree:
// business services called by bean name, SQL on the program's one DataSource (rows as String-valued maps),
// the settings file, the dictionary, named sequences and the platform's message exceptions.
package com.sylanix.rdp.common.service;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import com.sylanix.rdp.common.context.RDPContext;
import com.sylanix.rdp.common.exception.RDPRuntimeException;

public class RDPUtil {
	/** The settings file on the class path that getSysConfig reads. */
	public static final String SYS_CONFIG = "sysconfig.properties";

	private static Properties sysConfig;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map<String, Object> execBaseBizService(String beanName, Map params) {
		RDPBaseBizService service = (RDPBaseBizService) RDPContext.getContext().getBean(beanName);
		return service.execute(params);
	}

	/** The flag marks calls whose caller goes on after them; the call itself is the same. */
	@SuppressWarnings("rawtypes")
	public static Map<String, Object> execBaseBizService(String beanName, Map params, boolean flag) {
		return execBaseBizService(beanName, params);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map<String, Object> execBaseBizService(String beanName, String method, Map params) {
		params.put("method", method);
		return execBaseBizService(beanName, params);
	}

	@SuppressWarnings("rawtypes")
	public static Map<String, Object> execBaseBizService(String beanName, String method, Map params, boolean flag) {
		return execBaseBizService(beanName, method, params);
	}

	public static void messageBox(String message) {
		throw new RDPRuntimeException(message);
	}

	public static void exception(String message) {
		throw new RDPRuntimeException(message);
	}

	public static synchronized String getSysConfig(String key) {
		if (sysConfig == null) {
			Properties properties = new Properties();
			try (InputStream in = RDPUtil.class.getClassLoader().getResourceAsStream(SYS_CONFIG)) {
				if (in != null) {
					properties.load(new java.io.InputStreamReader(in, "UTF-8"));
				}
			} catch (IOException e) {
				throw new RDPRuntimeException("cannot read " + SYS_CONFIG, e);
			}
			sysConfig = properties;
		}
		String value = System.getProperty(key);
		return value != null ? value : sysConfig.getProperty(key);
	}

	public static boolean isDevelop() {
		return "true".equalsIgnoreCase(getSysConfig("rdp.develop"));
	}

	private static JdbcTemplate jdbc() {
		return new JdbcTemplate((DataSource) RDPContext.getContext().getBean("dataSource"));
	}

	private static final RowMapper<Map<String, String>> STRING_ROW = new RowMapper<Map<String, String>>() {
		public Map<String, String> mapRow(ResultSet rs, int rowNum) throws SQLException {
			ResultSetMetaData meta = rs.getMetaData();
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				Object value = rs.getObject(i);
				String text;
				if (value == null) {
					text = "";
				} else if (value instanceof Timestamp || value instanceof java.time.LocalDateTime) {
					text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(rs.getTimestamp(i));
				} else {
					text = value.toString();
				}
				row.put(meta.getColumnLabel(i), text);
			}
			return row;
		}
	};

	/** The rows, each a map of String values. */
	@SuppressWarnings("rawtypes")
	public static List queryData(String sql) {
		return jdbc().query(sql, STRING_ROW);
	}

	public static List<Map<String, String>> queryData(String sql, Object... args) {
		return jdbc().query(sql, STRING_ROW, args);
	}

	/** The first row (String values), or an empty map when there is none. */
	@SuppressWarnings("rawtypes")
	public static Map queryRowData(String sql) {
		List<Map<String, String>> rows = queryData(sql);
		return rows.isEmpty() ? new LinkedHashMap<String, String>() : rows.get(0);
	}

	public static int updateData(String sql) {
		return jdbc().update(sql);
	}

	/** The items of a dictionary, in their order: value is the item code, name its text. */
	public static List<Map<String, String>> getDict(String dictCode) {
		return queryData("SELECT ITEM_CODE value, ITEM_VALUE name FROM R_SYS_DICT_ITEM WHERE DICT_CODE=? ORDER BY SORT_ORDER, ITEM_CODE", dictCode);
	}

	/** The text of one dictionary item, "" when the code is unknown. */
	public static String getDictItem(String itemCode) {
		List<Map<String, String>> rows = queryData("SELECT ITEM_VALUE FROM R_SYS_DICT_ITEM WHERE ITEM_CODE=?", itemCode);
		return rows.isEmpty() ? "" : rows.get(0).get("ITEM_VALUE");
	}

	/** The next value of a named sequence: its prefix, then the number padded to the sequence's length. */
	public static String getSeqVal(final String seqName) {
		return jdbc().execute(new ConnectionCallback<String>() {
			public String doInConnection(java.sql.Connection con) throws SQLException {
				try (java.sql.PreparedStatement up = con.prepareStatement(
						"UPDATE R_SYS_SEQUENCE SET CURRENT_VALUE=LAST_INSERT_ID(CURRENT_VALUE+STEP) WHERE SEQ_NAME=?")) {
					up.setString(1, seqName);
					if (up.executeUpdate() == 0) {
						throw new RDPRuntimeException("sequence " + seqName + " is not defined");
					}
				}
				try (java.sql.PreparedStatement q = con.prepareStatement(
						"SELECT LAST_INSERT_ID(), PREFIX, SEQ_LENGTH FROM R_SYS_SEQUENCE WHERE SEQ_NAME=?")) {
					q.setString(1, seqName);
					try (ResultSet rs = q.executeQuery()) {
						rs.next();
						String number = String.valueOf(rs.getLong(1));
						String prefix = rs.getString(2) == null ? "" : rs.getString(2);
						if (prefix.contains("yyyy")) {
							prefix = new SimpleDateFormat(prefix).format(new java.util.Date());
						}
						StringBuilder padded = new StringBuilder();
						for (int i = number.length(); i < rs.getInt(3); i++) {
							padded.append('0');
						}
						return prefix + padded + number;
					}
				}
			}
		});
	}
}
