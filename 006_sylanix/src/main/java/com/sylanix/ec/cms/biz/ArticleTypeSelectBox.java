/*
 * Supplies the options for a dependent select box. It reads the parent input box value
 * ARTICLE_TYPES, splits it into entries whose label and value are identical, and falls back to two
 * fixed options when that value is empty. The other provider callbacks return null, so only
 * select-box options are served.
 */
package com.sylanix.ec.cms.biz;

import com.sylanix.rdp.common.util.StringUtil;
import com.wabacus.system.ReportRequest;
import com.wabacus.system.dataset.select.common.AbsCommonDataSetValueProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleTypeSelectBox extends AbsCommonDataSetValueProvider
{
	@Override
	public List<Map<String, String>> getLstSelectBoxOptions(ReportRequest rrequest, Map<String, String> mParentInputboxValues)
	{
		List<Map<String, String>> list=new ArrayList<Map<String, String>>();
		String articleTypes=mParentInputboxValues.get("ARTICLE_TYPES");
		if(StringUtil.isNotEmpty(articleTypes))
		{
			// Full-width commas become ASCII commas first, so a list typed with either separator
			// reaches the split with the same characters.
			articleTypes=StringUtil.safeReplace(articleTypes, "，", ",");
			List<String> listStr=StringUtil.split(articleTypes);
			for(String value:listStr)
			{
				Map<String, String>map=new HashMap<String,String>();
				map.put("label", value);
				map.put("value", value);
				list.add(map);
			}
		}else
		{
			// With no types given, the two fixed entries are offered in this order.
			Map<String, String>map=new HashMap<String,String>();
			map.put("label", "默认");
			map.put("value", "默认");
			list.add(map);
			
			Map<String, String>mapLogin=new HashMap<String,String>();
			mapLogin.put("label", "微站登录");
			mapLogin.put("value", "微站登录");
			list.add(mapLogin);
		}
		return list;
	}

	@Override
	public Map<String, String> getAutoCompleteColumnsData(ReportRequest rrequest,
			Map<String, String> mParams)
	{
		return null;
	}


	@Override
	public List<Map<String, String>> getLstTypePromptOptions(
			ReportRequest rrequest, String txtValue)
	{
		return null;
	}

	@Override
	public List<Map<String, String>> getDynamicColGroupDataSet(
			ReportRequest rrequest)
	{
		return null;
	}
}
