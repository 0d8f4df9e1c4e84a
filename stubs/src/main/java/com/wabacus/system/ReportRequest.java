// Stand-in for the Wabacus framework's per-request object, written from its callers in this tree:
// the HTTP request, request-scoped attributes and one JDBC connection (autocommit off) on the
// program's DataSource, which the host commits or rolls back and then releases.
package com.wabacus.system;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import com.sylanix.rdp.common.context.RDPContext;

public class ReportRequest {
	private final HttpServletRequest request;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private Connection connection;

	public ReportRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * A value set on this object, else the HTTP request's attribute, else the request parameter
	 * (a String); null when none has it.
	 */
	public Object getAttribute(String name) {
		if (attributes.containsKey(name)) {
			return attributes.get(name);
		}
		Object value = request.getAttribute(name);
		return value != null ? value : request.getParameter(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/** This request's connection, opened on first use from the "dataSource" bean, autocommit off. */
	public Connection getConnection() throws SQLException {
		if (connection == null) {
			DataSource dataSource = (DataSource) RDPContext.getContext().getBean("dataSource");
			Connection conn = dataSource.getConnection();
			conn.setAutoCommit(false);
			connection = conn;
		}
		return connection;
	}

	/** Host side: rolls back whatever was not committed and closes the connection, if one was opened. */
	public void releaseConnection() {
		if (connection == null) {
			return;
		}
		try {
			connection.rollback();
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			connection = null;
		}
	}
}
