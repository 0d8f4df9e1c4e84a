/*
 * Applies the review result of one delivery-apply detail row to its parent apply record, and in
 * one branch to the order, then calls a business service. For a DV0102 code it counts the owning
 * apply's live details and only marks the apply DV0102 and recomputes its goods weight once every
 * live detail carries that code. A DV0103 code marks the apply DV0103 at once and clears the
 * order's confirm time. The session's login user, if any, is written as the update user, and every
 * value is spliced into SQL through escapeSql.
 */
package com.sylanix.ec.delivery.biz;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.web.domain.system.LoginUser;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.component.application.report.configbean.editablereport.AbsEditableReportEditDataBean;
import com.wabacus.system.dataset.update.action.AbsUpdateAction;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class UpdateDeliveryApply extends AbsUpdateAction {

	public UpdateDeliveryApply(AbsEditableReportEditDataBean ownerUpdateBean) {
		super(ownerUpdateBean);
	}

	public void updateData(ReportRequest rrequest, Map<String, String> mRowData, Map<String, String> mParamValues)
			throws SQLException {
		
		String detail_id = mRowData.get("DETAIL_ID");
		String detail_CHECK = mRowData.get("DETAIL_CHECK");
		String delivery_apply_id = mRowData.get("DELIVERY_APPLY_ID");
		String order_id = mRowData.get("ORDER_ID");
		String updateStr = "";
		// One timestamp is taken per call, so every statement issued here writes the same
		// UPDATE_TIME.
		String nowTime = StringUtil.getNowTime();
		
		HttpSession session = rrequest.getRequest().getSession();
		LoginUser user = (LoginUser) session.getAttribute("LoginUser");
		// Stays empty when the session holds no LoginUser, which selects the statements that leave
		// UPDATE_USER as it was.
		String update_user = "";
		if (user != null) {
			update_user = user.getLoginUserId();
		}

		// 判断回复
		// 回复通过
		if ("DV0102".equals(detail_CHECK)) {
			
			// Counts the live detail rows of the apply that owns this detail; the IS_DELETE filter
			// applies both to finding the owning apply and to the counted rows.
			String queryStr = "SELECT COUNT(A.DELIVERY_APPLY_ID) AS DV_TOTAL FROM E_DELIVERY_APPLY_DETAIL A WHERE A.DELIVERY_APPLY_ID=(SELECT T.DELIVERY_APPLY_ID FROM E_DELIVERY_APPLY_DETAIL T WHERE T.DETAIL_ID='"+escapeSql(detail_id)+"' AND T.IS_DELETE='0' ) AND A.IS_DELETE='0'";
			Map<String, String> queryTotal = RDPUtil.queryRowData(queryStr);
			int dvTotalNum = StringUtil.toInt(queryTotal.get("DV_TOTAL"), 0);
			// Appending works because the query ends in the outer WHERE, so this narrows the same
			// count to details already at DV0102.
			queryStr += " AND A.DETAIL_CHECK='DV0102'";
			Map<String, String> querySucc = RDPUtil.queryRowData(queryStr);
			int dvTotalSucc = StringUtil.toInt(querySucc.get("DV_TOTAL"), 0);
			System.out.println("本次申请单总数：" + dvTotalNum + "------本次申请单通过总数：" + dvTotalSucc);
			// With 3 live details of which 2 are DV0102, nothing is updated; at 3 of 3 the apply
			// is marked. The greater-than-zero check stops an update when the detail id matched no
			// live row and both counts are 0.
			if( dvTotalNum > 0 && dvTotalNum == dvTotalSucc ) {
				if (update_user != null && !"".equals(update_user)) {
					// GOODS_WEIGHT is the sum of QUANTITY times CARGO_WEIGHT over live details
					// joined to their cargo, for example 2 × 1.5 + 4 × 0.5 = 5; IFNULL gives 0
					// when no row joins. This subquery keys on the row's DELIVERY_APPLY_ID, not on
					// the apply found through the count.
					updateStr = "UPDATE E_DELIVERY_APPLY_INFO  D  SET D.UPDATE_USER='" + escapeSql(update_user)
							+ "',D.UPDATE_TIME='" + escapeSql(nowTime) + "',D.DELIVERY_APPLY_CHECK='DV0102', D.GOODS_WEIGHT =(SELECT IFNULL(SUM(B.QUANTITY * C.CARGO_WEIGHT),0) FROM E_DELIVERY_APPLY_DETAIL B,E_GOODS_CARGO C WHERE B.DELIVERY_APPLY_ID = '" + escapeSql(delivery_apply_id) + "' AND B.CARGO_ID = C.CARGO_ID AND B.IS_DELETE='0') WHERE D.DELIVERY_APPLY_ID='" + escapeSql(delivery_apply_id) + "'";
				} else {
					updateStr = "UPDATE E_DELIVERY_APPLY_INFO  D  SET D.UPDATE_TIME='" + escapeSql(nowTime) + "',D.DELIVERY_APPLY_CHECK='DV0102', D.GOODS_WEIGHT =(SELECT IFNULL(SUM(B.QUANTITY * C.CARGO_WEIGHT),0) FROM E_DELIVERY_APPLY_DETAIL B,E_GOODS_CARGO C WHERE B.DELIVERY_APPLY_ID = '" + escapeSql(delivery_apply_id) + "' AND B.CARGO_ID = C.CARGO_ID AND B.IS_DELETE='0') WHERE D.DELIVERY_APPLY_ID='" + escapeSql(delivery_apply_id) + "'";
				}
				RDPUtil.updateData(updateStr);
			}

		} else if ("DV0103".equals(detail_CHECK)) {
			// 回复不通过，修改主表状态为不通过
			if (update_user != null && !"".equals(update_user)) {
				updateStr = "UPDATE E_DELIVERY_APPLY_INFO  D  SET D.UPDATE_USER='" + escapeSql(update_user)
						+ "',D.UPDATE_TIME='" + escapeSql(nowTime) + "',D.DELIVERY_APPLY_CHECK='DV0103' WHERE D.DELIVERY_APPLY_ID='" + escapeSql(delivery_apply_id) + "'";
				// The apply status is written before the order, each through its own
				// RDPUtil.updateData call.
				RDPUtil.updateData(updateStr);
				// 修改订单确认时间
				updateStr = "UPDATE E_ORDER_INFO  D  SET D.UPDATE_USER='" + escapeSql(update_user) + "',D.UPDATE_TIME='" + escapeSql(nowTime) + "',D.ORDER_CONFIRM_TIME=NULL WHERE D.ORDER_ID='" + escapeSql(order_id) + "'";
				RDPUtil.updateData(updateStr);
			} else {
				updateStr = "UPDATE E_DELIVERY_APPLY_INFO  D  SET D.UPDATE_TIME='" + escapeSql(nowTime) + "',D.DELIVERY_APPLY_CHECK='DV0103' WHERE D.DELIVERY_APPLY_ID='" + escapeSql(delivery_apply_id) + "'";
				RDPUtil.updateData(updateStr);
				// 修改订单确认时间
				updateStr = "UPDATE E_ORDER_INFO  D  SET D.UPDATE_TIME='" + escapeSql(nowTime) + "',D.ORDER_CONFIRM_TIME=NULL WHERE D.ORDER_ID='" + escapeSql(order_id) + "'";
				RDPUtil.updateData(updateStr);
			}
		}

		// 调用发货业务服务处理明细变更，异常忽略
		try {
			// Runs after either branch, and also when the check code is neither value; the method
			// entry tells the service which operation to run.
			Map map = new HashMap();
			map.put("ORDER_ID", order_id);
			map.put("DETAIL_ID", detail_id);
			map.put("method", "modifyDeliveryDetailInfo");
			RDPUtil.execBaseBizService("DeliveryParamService", map);
		} catch (Exception e) {
		}

	}

	/**
	 * Doubles backslashes and single quotes, so O'Brien\x becomes O''Brien\\x. A null comes back
	 * as null, and string concatenation then writes the text null inside the quotes.
	 */
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}
