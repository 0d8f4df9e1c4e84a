/*
 * Checks address lookups and service-area matching against the real Spring context and database.
 * Each test instance draws an 8-character code and names its rows with it: provinces P, cities C,
 * counties X and service areas A, each followed by the code. removeRows deletes all of them by
 * prefix after each test.
 */
package com.sylanix.ecservice.common.service;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Regions and service areas through the program's own context, on rows each test makes. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class ECCommonServiceTest {
	/**
	 * Injected from the same application context the tests load, so getServiceAreaId can be called
	 * directly rather than through execBaseBizService.
	 */
	@Autowired
	private ServiceAreaDataService serviceAreaDataService;

	private final String code = StringUtil.getUuid32().substring(0, 8);

	@After
	public void removeRows() {
		TestDb.update("DELETE FROM R_BASE_PROVINCE WHERE PROVINCE_CODE LIKE ?", "P" + code + "%");
		TestDb.update("DELETE FROM R_BASE_CITY WHERE CITY_CODE LIKE ?", "C" + code + "%");
		TestDb.update("DELETE FROM R_BASE_COUNTY WHERE COUNTY_CODE LIKE ?", "X" + code + "%");
		TestDb.update("DELETE FROM E_SERVICE_AREA_SCOPE WHERE SERVICE_AREA_ID LIKE ?", "A" + code + "%");
		TestDb.update("DELETE FROM E_SERVICE_AREA WHERE SERVICE_AREA_ID LIKE ?", "A" + code + "%");
	}

	@SuppressWarnings("unchecked")
	@Test
	public void selectAddressNarrowsCityAndCountyByCity() {
		TestDb.update("INSERT INTO R_BASE_PROVINCE VALUES (?,'Prov')", "P" + code);
		// Two cities of one province, with one county each; the inserts fill columns by position,
		// so they depend on each table's column order.
		TestDb.update("INSERT INTO R_BASE_CITY VALUES (?,?,'City1','2'),(?,?,'City2','2')", "C" + code + "1", "P" + code, "C" + code + "2", "P" + code);
		TestDb.update("INSERT INTO R_BASE_COUNTY VALUES (?,?,'County1','3',NULL),(?,?,'County2','3',NULL)", "X" + code + "1", "C" + code + "1", "X" + code + "2", "C" + code + "2");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("city", "C" + code + "1");
		Map<String, Object> result = RDPUtil.execBaseBizService("ECCommonService", "selectAddress", params);

		// Both lists must hold only what belongs to city C{code}1: City1, and County1 by its id,
		// but neither City2 nor County2.
		assertEquals("1", result.get("RESULT"));
		List<Map<String, String>> cities = (List<Map<String, String>>) result.get("city");
		List<Map<String, String>> counties = (List<Map<String, String>>) result.get("county");
		assertEquals(1, cities.size());
		assertEquals("City1", cities.get(0).get("name"));
		assertEquals(1, counties.size());
		assertEquals("X" + code + "1", counties.get(0).get("id"));
	}

	@Test
	public void serviceAreaOfCountyFallsBackToItsCity() {
		// Area 1 covers province, city and county X{code}; area 2 covers the same city with county
		// ALL.
		TestDb.update("INSERT INTO E_SERVICE_AREA VALUES (?,'A1','Area1'),(?,'A2','Area2')", "A" + code + "1", "A" + code + "2");
		TestDb.update("INSERT INTO E_SERVICE_AREA_SCOPE VALUES (?,?,?,?,?),(?,?,?,?,'ALL')", "A" + code + "1", "A" + code + "1", "P" + code, "C" + code,
				"X" + code, "A" + code + "2", "A" + code + "2", "P" + code, "C" + code);

		assertEquals("A" + code + "1", serviceAreaDataService.getServiceAreaId("P" + code, "C" + code, "X" + code));
		// County X{code}9 has no scope row of its own, so area 2's city-wide ALL row answers.
		assertEquals("A" + code + "2", serviceAreaDataService.getServiceAreaId("P" + code, "C" + code, "X" + code + "9"));
	}
}
