/*
 * Tests two red packet services through RDPUtil.execBaseBizService: "extensionClient" (v1) and
 * "extensionClient2" (v2). Every row the tests write or cause carries a random per-instance tag,
 * so removeRows can delete it all with LIKE after each test. v1 packets are created with an
 * explicit total and part count. v2 packets are cut from an order amount against an activity that
 * activity() inserts at position tag. Claims go through applyExtension, and the voucher kind they
 * hand out is inserted by voucher().
 */
package com.sylanix.ecservice.extension.service;

import static com.sylanix.ecservice.common.TestParams.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.sylanix.ecservice.common.TestDb;
import com.sylanix.rdp.common.exception.RDPRuntimeException;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

/** Red packets v1 (extensionClient) and v2 (extensionClient2) as the biz-service front door calls them, on rows of their own. */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring/applicationContext.xml")
public class ExtensionClientTest {
	/**
	 * "x" plus the first 10 characters of a 32-character uuid gives an 11-character prefix. JUnit
	 * 4 builds a new instance for each test method, so each test gets its own tag and its rows
	 * stay apart from those of other tests.
	 */
	private final String tag = "x" + StringUtil.getUuid32().substring(0, 10);

	@After
	public void removeRows() {
		String like = tag + "%";
		// Detail rows are deleted first because they are found only through their parents: v1
		// details through E_EXTENSION_INFO, v2 details through E_CUSTOMER_EXTENSION. Deleting
		// those parents first would leave both subqueries matching nothing and orphan the details.
		TestDb.update("DELETE FROM E_EXTENSION_DETAIL WHERE EXTENSION_INFO_ID IN (SELECT EXTENSION_INFO_ID FROM E_EXTENSION_INFO WHERE CUSTOMER_ID LIKE ?)"
				+ " OR CUSTOMER_EXTENSION_ID IN (SELECT CUSTOMER_EXTENSION_ID FROM E_CUSTOMER_EXTENSION WHERE CUSTOMER_ID LIKE ?)", like, like);
		// Each key is TABLE.COLUMN, and the table name is cut at the dot:
		// "E_CASHVOUCHE_INFO.PROMOTION_CASHVOUCHE_ID" becomes DELETE FROM E_CASHVOUCHE_INFO WHERE
		// E_CASHVOUCHE_INFO.PROMOTION_CASHVOUCHE_ID LIKE ?. E_EXTENSION_INFO appears twice: by
		// CUSTOMER_ID for rows v1 creates, and by EXTENSION_INFO_ID for the activity row, which is
		// inserted without a customer.
		for (String key : new String[] { "E_CUSTOMER_EXTENSION.CUSTOMER_ID", "E_EXTENSION_CONDITION.EXTENSION_INFO_ID", "E_EXTENSION_INFO.CUSTOMER_ID",
				"E_EXTENSION_INFO.EXTENSION_INFO_ID", "E_CUSTOMER_INFO.CUSTOMER_ID", "E_CUSTOMER_CASHVOUCHE.CUSTOMER_ID", "E_CASHVOUCHE_INFO.PROMOTION_CASHVOUCHE_ID" }) {
			TestDb.update("DELETE FROM " + key.substring(0, key.indexOf('.')) + " WHERE " + key + " LIKE ?", like);
		}
	}

	/** a voucher kind the claims give */
	private void voucher() {
		// The voucher kind's id is the bare tag, which the claims pass as PROMOTION_CASHVOUCHE_ID.
		// Its fixed value of 5 is not what a claim yields; the claimed voucher carries the part's
		// value.
		TestDb.update("INSERT INTO E_CASHVOUCHE_INFO (PROMOTION_CASHVOUCHE_ID, CASHVOUCHE_NAME, FIXED_VALUE, EFFECT_DAYS, SATISFY_LIMIT) VALUES (?,'V',5,30,0)", tag);
	}

	/**
	 * Passes only if applyExtension throws RDPRuntimeException with exactly this message. Some
	 * refusals come back instead as a reply map with code or result "1", so those are checked
	 * directly and not through this helper.
	 */
	private static void refused(String message, String bean, Object... keyValues) {
		try {
			call(bean, "applyExtension", keyValues);
			fail("the claim should be refused");
		} catch (RDPRuntimeException e) {
			assertEquals(message, e.getMessage());
		}
	}

	static Map<String, Object> call(String bean, String method, Object... keyValues) {
		// The alternating key/value arguments become the parameter map for the named bean and
		// method; the reply map carries code, msg and data.
		return RDPUtil.execBaseBizService(bean, method, params(keyValues));
	}

	private Map<String, Object> createV1(String bizId, String valueType, String value, String num) {
		// Fixes the bounds at 10–30 and the customer at tag. BIZ_ID is tag+bizId, so reusing a
		// bizId within one test hits the duplicate check.
		return call("extensionClient", "createExtension", "EXTENSION_TYPE", "RED_PACKET", "CONTAIN_TYPE", "CASH_VOUCHE", "EXTENSION_VALUE", value,
				"EXTENSION_NUM", num, "VALUE_TYPE", valueType, "EXTENSION_MIN_VALUE", "10", "EXTENSION_MAX_VALUE", "30", "CUSTOMER_ID", tag,
				"PROMOTION_CASHVOUCHE_ID", "PC1", "BIZ_ID", tag + bizId);
	}

	/**
	 * Passing min equal to max checks that every part has exactly that value, e.g. 7.5 for 30
	 * split four ways. Bounds are inclusive.
	 */
	private static double sum(List<Map<String, String>> details, double min, double max) {
		double sum = 0;
		for (Map<String, String> detail : details) {
			double value = Double.parseDouble(detail.get("EXTENSION_DETAIL_VALUE"));
			assertTrue(value >= min && value <= max);
			sum += value;
		}
		return sum;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void v1SplitsAverageAndRandomPacketsAndRefusesAReusedBizId() {
		Map<String, Object> average = createV1("A", "AVERAGE", "30", "4");
		assertEquals("0", average.get("code"));
		String averageId = (String) ((Map<String, Object>) average.get("data")).get("EXTENSION_INFO_ID");
		List<Map<String, String>> details = RDPUtil.queryData("SELECT EXTENSION_DETAIL_VALUE FROM E_EXTENSION_DETAIL WHERE EXTENSION_INFO_ID=?", averageId);
		assertEquals(4, details.size());
		// 30 split into 4 average parts gives 4 × 7.5.
		assertEquals(30, sum(details, 7.5, 7.5), 0.001);

		Map<String, Object> random = createV1("R", "RANDOM", "100", "5");
		String randomId = (String) ((Map<String, Object>) random.get("data")).get("EXTENSION_INFO_ID");
		details = RDPUtil.queryData("SELECT EXTENSION_DETAIL_VALUE FROM E_EXTENSION_DETAIL WHERE EXTENSION_INFO_ID=?", randomId);
		assertEquals(5, details.size());
		// Each random part lies in 10–30, yet the five still total exactly 100.
		assertEquals(100, sum(details, 10, 30), 0.001);

		Map<String, Object> again = createV1("A", "AVERAGE", "30", "4");
		// A reused BIZ_ID is refused in the reply map rather than by an exception.
		assertEquals("1", again.get("code"));
		assertEquals("不可重复领用。", again.get("msg"));
		// A request with only type and BIZ_ID, missing value and count, is also answered with code
		// "1".
		assertEquals("1", call("extensionClient", "createExtension", "EXTENSION_TYPE", "RED_PACKET", "BIZ_ID", tag + "N").get("code"));

		Map<String, Object> list = call("extensionClient", "qryExtensionList", "CUSTOMER_ID", tag);
		assertEquals(2, ((List<Map<String, Object>>) list.get("data")).size());
		assertEquals(2, list.get("usedNum"));
		// No part has a customer yet, so the used count is 0.
		assertEquals(0, call("extensionClient", "hasUsedExtension", "EXTENSION_INFO_ID", averageId).get("data"));
		String thirdsId = (String) ((Map<String, Object>) createV1("T", "AVERAGE", "10", "3").get("data")).get("EXTENSION_INFO_ID");
		// 10 split into 3 parts keeps whole cents: 3.33 + 3.33 + 3.34 = 10.00. GROUP_CONCAT in
		// ascending order yields that string.
		assertEquals("3.33,3.33,3.34", RDPUtil.queryData("SELECT GROUP_CONCAT(EXTENSION_DETAIL_VALUE ORDER BY EXTENSION_DETAIL_VALUE) V FROM E_EXTENSION_DETAIL"
				+ " WHERE EXTENSION_INFO_ID=?", thirdsId).get(0).get("V"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void v1ClaimRecordsOfDecimalValuesMarkTheBestAndHideNames() {
		Map<String, Object> average = createV1("A", "AVERAGE", "30", "4");
		String infoId = (String) ((Map<String, Object>) average.get("data")).get("EXTENSION_INFO_ID");
		TestDb.update("INSERT INTO E_CUSTOMER_INFO (CUSTOMER_ID, CUSTOMER_NO, CUSTOMER_NICKNAME, IS_DELETE) VALUES (?,?,'张三丰','0'),(?,?,'bob','0')",
				tag + 1, tag + 1, tag + 2, tag + 2);
		List<Map<String, String>> parts = RDPUtil.queryData("SELECT EXTENSION_DETAIL_ID FROM E_EXTENSION_DETAIL WHERE EXTENSION_INFO_ID=?", infoId);
		// Assigns the parts at index 1 and 2 to customers tag1 and tag2, leaving indexes 0 and 3
		// unclaimed. The apply times 00:00:01 and 00:00:02 give the records a definite order.
		for (int i = 1; i <= 2; i++) {
			TestDb.update("UPDATE E_EXTENSION_DETAIL SET CUSTOMER_ID=?, APPLY_TIME=? WHERE EXTENSION_DETAIL_ID=?", tag + i, "2026-01-01 00:00:0" + i,
					parts.get(i).get("EXTENSION_DETAIL_ID"));
		}

		Map<String, Object> applied = call("extensionClient", "showExtensionApplyInfo", "EXTENSION_INFO_ID", infoId);
		List<Map<String, Object>> records = (List<Map<String, Object>>) applied.get("data");
		assertEquals(2, records.size());
		for (Map<String, Object> record : records) {
			// All parts are 7.5, so no claim stands above the others and each record gets isMax
			// "0".
			assertEquals("0", record.get("isMax"));
		}
		// The test expects records in apply order, with nicknames masked: "张三丰" shows as "张***"
		// and "bob" as "bo***".
		assertEquals("张***", records.get(0).get("CUSTOMER_NICKNAME_SENSITIVE"));
		assertEquals("bo***", records.get(1).get("CUSTOMER_NICKNAME_SENSITIVE"));
		assertEquals(2, call("extensionClient", "hasUsedExtension", "EXTENSION_INFO_ID", infoId).get("data"));
		assertEquals(2, ((List<?>) call("extensionClient", "qryExtensionDetailList", "EXTENSION_INFO_ID", infoId).get("data")).size());
		// Without EXTENSION_INFO_ID the call answers code "1".
		assertEquals("1", call("extensionClient", "showExtensionApplyInfo").get("code"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void v1ClaimsOncePerCustomerGivingAVoucherUntilAllAreClaimed() {
		voucher();
		Map<String, Object> created = createV1("A", "AVERAGE", "25", "2");
		String infoId = (String) ((Map<String, Object>) created.get("data")).get("EXTENSION_INFO_ID");
		// Slot 3 holds the customer and slot 9 the voucher kind; the steps below change only these
		// two.
		Object[] claim = { "EXTENSION_TYPE", "RED_PACKET", "CUSTOMER_ID", tag + "1", "PROMOTION_ID", "P1", "EXTENSION_INFO_ID", infoId, "PROMOTION_CASHVOUCHE_ID", tag };
		Map<String, Object> claimed = call("extensionClient", "applyExtension", claim);
		assertEquals("0", claimed.get("code"));
		Map<String, Object> data = (Map<String, Object>) claimed.get("data");
		// 25 split into 2 average parts gives 12.5, and that is the value stored on the customer's
		// voucher.
		assertEquals("12.5", RDPUtil.queryData("SELECT CASHVOUCHE_VALUE FROM E_CUSTOMER_CASHVOUCHE WHERE CUSTOMER_CASHVOUCHE_ID=?",
				data.get("CUSTOMER_CASHVOUCHE_ID")).get(0).get("CASHVOUCHE_VALUE"));
		refused("您已经领过红包了。", "extensionClient", claim);

		Map<String, Object> shown = call("extensionClient", "showExtensionInfo", "PROMOTION_CASHVOUCHE_ID", tag, "EXTENSION_INFO_ID", infoId, "CUSTOMER_ID", tag + "1",
				"CUSTOMER_CASHVOUCHE_ID", data.get("CUSTOMER_CASHVOUCHE_ID"), "EXTENSION_DETAIL_ID", data.get("EXTENSION_DETAIL_ID"));
		assertEquals("0", shown.get("code"));
		assertEquals(tag, ((Map<String, Object>) shown.get("cashVoucheInfo")).get("PROMOTION_CASHVOUCHE_ID"));
		assertEquals(1, ((List<?>) shown.get("achieveDetailList")).size());

		// a claim the voucher service refuses answers with its reply and leaves the part free
		claim[3] = tag + "2";
		// A second customer with a voucher kind that does not exist. The failure comes back as
		// result "1" with the voucher service's message.
		claim[9] = tag + "none";
		Map<String, Object> failed = call("extensionClient", "applyExtension", claim);
		assertEquals("1", failed.get("result"));
		assertEquals("代金券不存在。", failed.get("msg"));
		claim[9] = tag;
		// The packet has only two parts, so this success shows that the failed claim above did not
		// use one up.
		assertEquals("0", call("extensionClient", "applyExtension", claim).get("code"));
		claim[3] = tag + "3";
		// With both parts taken, a third customer is refused.
		refused("红包已被领完。", "extensionClient", claim);
	}

	/** an activity at its own position with three conditions; its id */
	private String activity(String valueType) {
		// The activity's location is the tag, which createV2 passes as extensionPosition. Part
		// bounds are 2–20 and its window runs 2020–2099. The conditions are >=100, >=200 and
		// >1000. The tests expect the fifth value of each condition to set the part count (2, 3,
		// 5) and the sixth the total (10, 30, 50), with PC1–PC3 as the voucher kinds.
		String infoId = tag + "I";
		TestDb.update("INSERT INTO E_EXTENSION_INFO (EXTENSION_INFO_ID, EXTENSION_NAME, EXTENSION_TYPE, VALUE_TYPE, EXTENSION_MIN_VALUE, EXTENSION_MAX_VALUE,"
				+ " EXTENSION_LOCATION, START_TIME, END_TIME, IS_DELETE) VALUES (?,'A','EXT101',?,'2','20',?,'2020-01-01 00:00:00','2099-01-01 00:00:00','0')", infoId,
				valueType, tag);
		TestDb.update("INSERT INTO E_EXTENSION_CONDITION VALUES (?,?,'>=','100','2','10','PC1'),(?,?,'>=','200','3','30','PC2'),(?,?,'>','1000','5','50','PC3')",
				tag + 1, infoId, tag + 2, infoId, tag + 3, infoId);
		return infoId;
	}

	private Map<String, Object> createV2(String orderId, String amount) {
		// The order id is tag plus a suffix and the customer is tag; the same suffix twice means
		// the same order.
		return call("extensionClient2", "createExtension", "extensionPosition", tag, "orderAmount", amount, "orderId", tag + orderId, "customerId", tag);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void v2ChoosesTheHighestConditionMetAndRefusesASecondPacketForTheOrder() {
		activity("EXT302");
		// 250 meets >=100 and >=200 but not >1000. The highest met condition wins, giving PC2 and
		// 3 parts that total 30.
		Map<String, Object> created = createV2("O1", "250");
		assertEquals("0", created.get("code"));
		Map<String, Object> data = (Map<String, Object>) created.get("data");
		assertEquals("PC2", data.get("PROMOTION_CASHVOUCHE_ID"));
		String packetId = (String) data.get("CUSTOMER_EXTENSION_ID");
		List<Map<String, String>> details = (List<Map<String, String>>) (List<?>) call("extensionClient2", "qryExtensionDetailList", "CUSTOMER_EXTENSION_ID", packetId).get("data");
		assertEquals(3, details.size());
		assertEquals(30, sum(details, 2, 20), 0.001);

		try {
			// Unlike v1, a duplicate for one order throws.
			createV2("O1", "250");
			fail("a second packet for the order is refused");
		} catch (RDPRuntimeException e) {
			assertEquals("不可重复创建红包。", e.getMessage());
		}
		// 50 meets no condition.
		assertEquals("1", createV2("O2", "50").get("code"));
		assertEquals("1", call("extensionClient2", "createExtension", "orderId", tag).get("code"));

		Map<String, Object> unused = call("extensionClient2", "qryExtensionList", "CUSTOMER_ID", tag, "TYPE_CODE", "UNUSED");
		// The one packet is unused, so the UNUSED list counts 1.
		assertEquals(1, unused.get("usedNum"));
		assertEquals(0, call("extensionClient2", "hasUsedExtension", "CUSTOMER_EXTENSION_ID", packetId).get("data"));
		assertEquals(0, ((List<?>) call("extensionClient2", "showExtensionApplyInfo", "CUSTOMER_EXTENSION_ID", packetId).get("data")).size());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void v2ClaimTakesAFreePartOncePerCustomer() {
		voucher();
		activity("EXT302");
		// 100 meets only the first condition, giving 2 parts that total 10.
		Map<String, Object> data = (Map<String, Object>) createV2("O1", "100").get("data");
		String packetId = (String) data.get("CUSTOMER_EXTENSION_ID");
		Object[] claim = { "EXTENSION_TYPE", "EXT101", "CUSTOMER_ID", tag + "1", "PROMOTION_ID", "P1", "CUSTOMER_EXTENSION_ID", packetId, "PROMOTION_CASHVOUCHE_ID", tag };
		Map<String, Object> claimed = (Map<String, Object>) call("extensionClient2", "applyExtension", claim).get("data");
		refused("您已经领过红包了。", "extensionClient2", claim);
		// One part claimed, so the used count is 1.
		assertEquals(1, call("extensionClient2", "hasUsedExtension", "CUSTOMER_EXTENSION_ID", packetId).get("data"));

		Map<String, Object> shown = call("extensionClient2", "showExtensionInfo", "PROMOTION_CASHVOUCHE_ID", tag, "CUSTOMER_EXTENSION_ID", packetId, "CUSTOMER_ID",
				tag + "1", "CUSTOMER_CASHVOUCHE_ID", claimed.get("CUSTOMER_CASHVOUCHE_ID"), "EXTENSION_DETAIL_ID", claimed.get("EXTENSION_DETAIL_ID"));
		assertEquals("0", shown.get("code"));
		List<Map<String, Object>> records = (List<Map<String, Object>>) shown.get("achieveDetailList");
		assertEquals(1, records.size());
		assertEquals(tag + "1", records.get(0).get("CUSTOMER_ID"));
		assertEquals(1, ((List<?>) call("extensionClient2", "qryExtensionDetailList", "CUSTOMER_ID", tag + "1").get("data")).size());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void v2AverageSplitAndExpiredPacketClaimRefused() {
		String infoId = activity("EXT301");
		Map<String, Object> created = createV2("O1", "120");
		String packetId = (String) ((Map<String, Object>) created.get("data")).get("CUSTOMER_EXTENSION_ID");
		List<Map<String, String>> details = RDPUtil.queryData("SELECT EXTENSION_DETAIL_VALUE FROM E_EXTENSION_DETAIL WHERE CUSTOMER_EXTENSION_ID=?", packetId);
		// With EXT301, 120 meets only the first condition, and its 10 splits into 2 × 5.
		assertEquals(10, sum(details, 5, 5), 0.001);
		// Raising the first condition's part count to 3 makes the next packet split 10 three ways.
		TestDb.update("UPDATE E_EXTENSION_CONDITION SET CONDITION_VALUE2='3' WHERE EXTENSION_CONDITION_ID=?", tag + 1);
		String thirdsId = (String) ((Map<String, Object>) call("extensionClient2", "createExtension", "extensionPosition", tag, "orderAmount", "120", "orderId",
				tag + "O2", "customerId", tag + "T").get("data")).get("CUSTOMER_EXTENSION_ID");
		assertEquals("3.33,3.33,3.34", RDPUtil.queryData("SELECT GROUP_CONCAT(EXTENSION_DETAIL_VALUE ORDER BY EXTENSION_DETAIL_VALUE) V FROM E_EXTENSION_DETAIL"
				+ " WHERE CUSTOMER_EXTENSION_ID=?", thirdsId).get(0).get("V"));

		// Ending the activity in 2021 puts it in the past.
		TestDb.update("UPDATE E_EXTENSION_INFO SET END_TIME='2021-01-01 00:00:00' WHERE EXTENSION_INFO_ID=?", infoId);
		// Only the first packet belongs to customer tag, so the OUT_TIME list holds 1.
		assertEquals(1, ((List<?>) call("extensionClient2", "qryExtensionList", "CUSTOMER_ID", tag, "TYPE_CODE", "OUT_TIME").get("data")).size());
		// A claim on a packet of an ended activity throws.
		refused("该红包已过期。", "extensionClient2", "EXTENSION_TYPE", "EXT101", "CUSTOMER_ID", tag + "c", "PROMOTION_ID", "P1", "CUSTOMER_EXTENSION_ID", packetId);
	}
}
