package com.sylanix.ecservice.common;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

import com.sylanix.rdp.common.context.RDPContext;

/** The tests' own row changes on the program's DataSource, values as ? parameters (reads: RDPUtil.queryData(sql, args)). */
public class TestDb {
	public static int update(String sql, Object... args) {
		return new JdbcTemplate(RDPContext.getContext().getBean(DataSource.class)).update(sql, args);
	}
}
