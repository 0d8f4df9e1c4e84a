/*
 * Handles post-sale quality-inspection actions sent from a report page. executeServerAction takes
 * the first submitted row, stamps it with the logged-in user's id and name from the session, and
 * passes it to execute. execute matches the METHOD value against three action names, forwards the
 * row to the matching PostSaleBizService operation and returns a JSON status map.
 */
package com.sylanix.ec.postsale.biz;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.JSONUtil;
import com.sylanix.rdp.web.domain.system.LoginUser;
import com.wabacus.config.component.IComponentConfigBean;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.serveraction.IServerAction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PostSaleControl implements IServerAction
{

	@Override
	public String executeSeverAction(ReportRequest rrequest, IComponentConfigBean ccbean, List<Map<String, String>> lstData, Map<String, String> mCustomizedData)
	{
		// This report-component entry point does no work and returns null; the servlet-based
		// overload below does the work.
		return null;
	}

	@SuppressWarnings("unchecked")
	public String executeServerAction(HttpServletRequest request, HttpServletResponse response, List<Map<String, String>> lstData)
	{
		// Only the first row is read. An empty list fails here, outside any try block, while a
		// null METHOD simply matches no branch later.
		String method = lstData.get(0).get("METHOD");
		HttpSession session = request.getSession();
		// 得到登录信息
		LoginUser user = (LoginUser) session.getAttribute("LoginUser");
		// Without a LoginUser in the session the row goes through with no audit fields. Otherwise
		// the same user fills both ADD_ and UPDATE_ fields, so one map suits inserts and updates.
		if (null != user)
		{
			lstData.get(0).put("UPDATE_USER", user.getLoginUserId());
			lstData.get(0).put("UPDATE_USERNAME", user.getLoginUserName());
			lstData.get(0).put("ADD_USER", user.getLoginUserId());
			lstData.get(0).put("ADD_USERNAME", user.getLoginUserName());
		}
		return this.execute(method, lstData.get(0));
	}

	@SuppressWarnings("unchecked")
	public String execute(String method, Map<String, String> params)
	{
		Map<String, String> mapReturn = new HashMap<String, String>();
		try
		{
			if ("cgPostSaleConfirm".equals(method))
			{
				// 质检结果确认
				Map<String, Object> paramMap = new HashMap<String, Object>();
				// The row is copied into an Object-valued map because the service call takes
				// Map<String, Object>.
				paramMap.putAll(params);
				RDPUtil.execBaseBizService("PostSaleBizService", "cgPostSaleConfirm", paramMap);
				mapReturn.put("ret_status", "0");
			}
			else if ("cgPostSaleComplete".equals(method))
			{
				// 质检结果完成
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.putAll(params);
				RDPUtil.execBaseBizService("PostSaleBizService", "cgPostSaleComplete", paramMap);
				mapReturn.put("ret_status", "0");
			}
			else if ("postSaleCheckFail".equals(method))
			{
				// 质检结果异常
				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.putAll(params);
				RDPUtil.execBaseBizService("PostSaleBizService", "postSaleCheckFail", paramMap);
				mapReturn.put("ret_status", "0");
			}
			// An unrecognised method reaches here with no ret_status, so the JSON holds only
			// "method".
			mapReturn.put("method", method);
		}
		catch (Exception e)
		{
			// A service exception skips the "method" entry, so the result is just
			// {"ret_status":"-1"}.
			mapReturn.put("ret_status", "-1");
		}
		return JSONUtil.map2json(mapReturn);
	}
}
