/*
 * Builds the HTML table markup for the goods of one order in the supply-center order view.
 * getOrderDetailHtml loads the order through the OrderProviderService business service and works
 * out once whether an audit link for delivery applications should appear. It then calls
 * getCargoHtml for each detail and for each sub-item of grouped details, and joins the rows inside
 * one table. Only the first getCargoHtml call writes the header row and the order-level cells
 * (times, audit link, logistics list), which span several rows; later calls write just the five
 * goods cells. getGoodsDetailHtml queries the items linked to one detail ID and renders them in a
 * table of their own, and escapeHtml encodes goods names and numbers before they are inserted.
 */
package com.sylanix.ec.order.biz;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;
import com.sylanix.rdp.web.service.common.ParseDictService;
import com.sylanix.rdp.web.upload.utils.FilePlusUploadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 供应中心订单商品信息
 */

public class OrderCenterShow {

    /**
     * 获取订单下面的商品详细信息
     * @param orderId 订单ID
     * @return 商品详细信息的html
     */
	public static String getOrderDetailHtml(String orderId){
		String strReturn = "";
		// An orderId that StringUtil.isEmpty rejects yields an empty string, not an empty table,
		// so callers must handle a blank result.
		if(StringUtil.isEmpty(orderId)){
			return strReturn;
		}
        String tableStyle = "border:solid 1px #add9c0;";
        strReturn += "<table width='100%' style='table-layout: fixed;' border='0' cellspacing='0' cellpadding='0'>";
        //拼接订单商品详细
        Map<String,Object> params = new HashMap<String, Object>();
        // ORDER_ID is the only parameter getOrderInfo receives; the returned map supplies the
        // order-level fields and also valueList, logisticsList and, for some order types,
        // orderTgInfoMap, all read further down.
        params.put("ORDER_ID",orderId);
        try {
            Map<String,Object> mapOrder = RDPUtil.execBaseBizService("OrderProviderService","getOrderInfo",params);
            // isCheckDelivery is computed once per order and handed to every getCargoHtml call,
            // but only the first call reads it. When SEND_STATUS is "ECU103" the count query below
            // is skipped entirely and the flag is false.
            boolean isCheckDelivery  =true;
            if("ECU103".equals(mapOrder.get("SEND_STATUS"))){
            	isCheckDelivery = false;
            }
            else{
            	// Single quotes in orderId are doubled so the value stays inside the SQL string
            	// literal; the query counts non-deleted apply-detail rows for this order whose
            	// DETAIL_CHECK is "DV0101".
            	String queryStr = "SELECT COUNT(T.DETAIL_ID) AS CHECKNUM FROM E_DELIVERY_APPLY_DETAIL T WHERE T.ORDER_ID='"+orderId.replace("'", "''")+"' AND T.IS_DELETE='0' AND T.DETAIL_CHECK='DV0101'";
            	Map<String,String> queryRowData = RDPUtil.queryRowData(queryStr);
            	// With 0 passed as the default to toInt, a count of 0 or less hides the audit link
            	// and shows the no-audit text instead.
            	if(StringUtil.toInt(queryRowData.get("CHECKNUM"),0)<=0){
            		isCheckDelivery =false;
            	}
            }
            // A missing valueList makes the loop throw, and the catch below passes the failure on
            // to the caller.
            List<Map<String,Object>> lisDetail = (List<Map<String,Object>>)mapOrder.get("valueList");
            // isFirst is cleared right after the first detail is rendered and before its
            // sub-items, so the header and spanning cells appear once. Example: details A
            // (grouped, sub-items A1, A2) and B give calls (A, first), (A1, not first, first
            // sub-item), (A2, not first, later sub-item), (B, not first).
            boolean isFirst = true;        
            for(Map<String,Object> mapDetail:lisDetail){            	
                strReturn +=getCargoHtml(mapOrder,mapDetail,isFirst,false,false,isCheckDelivery);
                String isGroup = (String)mapDetail.get("IS_GROUP");
                isFirst = false;
                // Only details whose IS_GROUP equals "D00002" have their composeList expanded into
                // extra rows, and a null composeList adds nothing.
                if("D00002".equals(isGroup)){//组合商品         	
                	List<Map<String,Object>> lisCompose = (List<Map<String,Object>>)mapDetail.get("composeList");
                	if(lisCompose!=null){
                		// isFirstCompose resets for each grouped detail, so getCargoHtml puts the
                		// 包含 label only beside the first sub-item of each group.
                		boolean isFirstCompose = true;
                		for(int i=0;i<lisCompose.size();i++){
                			Map<String,Object> mapCompose =lisCompose.get(i);
                			strReturn +=getCargoHtml(mapOrder,mapCompose,isFirst,true,isFirstCompose,isCheckDelivery);
                			isFirstCompose = false;
                		}                	
                	}  
                }
               
            }
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
        // Any failure above is passed on to the caller as a RuntimeException.
        strReturn +="</table>";
		return strReturn;
		
	}
	
    /**
     * 获取组合商品所包含商品呈现的html
     * @param detailId 组合商品的明细ID
     * @return 所包含商品的html
     */
	public static String getGoodsDetailHtml(String detailId){
		// The same empty-input rule as getOrderDetailHtml applies: no table tags are written for a
		// blank detailId.
		String strReturn = "";
		if(StringUtil.isEmpty(detailId)){
			return strReturn;
		}
        strReturn += "<table width='100%' style='table-layout: fixed;' border='0' cellspacing='0' cellpadding='0'>";
        //拼接订单商品详细
        try {
        	// Selects non-deleted detail rows whose LINK_DETAIL_ID equals the given ID, joined to
        	// their order and store rows, which must also be non-deleted; quotes in detailId are
        	// doubled as in the delivery count query.
        	String sql = "SELECT  E1.ORDER_ID, E1.DETAIL_ID, E1.IS_GROUP,"
        			+ " E2.STORE_ID, E3.STORE_NAME,"
        			+ " E1.CARGO_NO, E1.CARGO_NAME, E1.FACT_AMOUNT, E1.QUANTITY "
        			+ ", E1.SHOP_PRICE   "
        			+ ", E1.FAVORABLE_SCALE"
        			+ ", E1. FAVORABLE_AMOUNT     "
        			+ "FROM E_ORDER_DETAIL E1 "
        			+ "LEFT JOIN E_ORDER_INFO E2 "
        			+ "ON E1.ORDER_ID=E2.ORDER_ID "
        			+ "JOIN E_STORE_INFO E3 "
        			+ "ON E2.STORE_ID=E3.STORE_ID "
        			+ "WHERE E1.IS_DELETE='0' AND E2.IS_DELETE='0' AND E3.IS_DELETE='0' AND E1.LINK_DETAIL_ID='"+detailId.replace("'", "''")+"'";
            // Each result row becomes one eight-cell table row; an empty result leaves only the
            // opening and closing table tags.
            List<Map<String, String>> listData =RDPUtil.queryData(sql);
            String tdStyle = "border:solid gray; border-width:0px 0px 0px 0px;";
            for(int i=0;i<listData.size();i++){
            	Map<String,String> data = listData.get(i);
            	strReturn += "<tr>";
            	//第1列
            	strReturn += "<td width='16%' style='"+tdStyle+"'>";
            	String firstColumn="";
            	// Only the first row carries the 包含 label, so the linked items read as one block
            	// under it.
            	if(i==0){
            		firstColumn="<b><i>包含:</i></b>";
            	}
            	strReturn += "<div style='text-align:right' >"+firstColumn+"</div>";
            	strReturn += "</td>";
                //第2列
                strReturn += "<td width='14%' style='"+tdStyle+"'>";
                strReturn += "<div style='text-align:left' >"+escapeHtml(data.get("CARGO_NO"))+"</div>";
                strReturn += "</td>";
                //第3列
                strReturn += "<td width='30%' style='"+tdStyle+"'>";
                strReturn += "<div style='text-align:left' >"+escapeHtml(data.get("CARGO_NAME"))+"</div>";
                strReturn += "</td>";
                //第4列
                strReturn += "<td width='6%' style='"+tdStyle+"'>";
				strReturn += "<div style='text-align:center' >"+data.get("SHOP_PRICE")+"</div>";
               	strReturn += "</td>";
               	//第5列
               	strReturn += "<td width='8%' style='"+tdStyle+"'>";
				// Columns five and six are always empty, which keeps the cell widths adding up to
				// the full table: 16+14+30+6+8+8+8+10 = 100 percent.
				strReturn += "<div style='text-align:center' ></div>";
               	strReturn += "</td>";
               	//第6列
               	strReturn += "<td width='8%' style='"+tdStyle+"'>";
               	strReturn += "<div style='text-align:center' ></div>";
               	strReturn += "</td>";
               	//第7列
               	strReturn += "<td width='8%' style='"+tdStyle+"'>";
               	strReturn += "<div style='text-align:center' >"+data.get("QUANTITY")+"</div>";
               	strReturn += "</td>";
               	//第8列
               	strReturn += "<td width='10%' style='"+tdStyle+"'>";
               	strReturn += "<div style='text-align:center' >"+data.get("FACT_AMOUNT")+"</div>";
               	strReturn += "</td>";
               	
            	strReturn += "</tr>";
            }
        }
        catch(Exception e){
            throw new RuntimeException(e);
        }
        // Any failure above is passed on to the caller as a RuntimeException.
        strReturn +="</table>";
		return strReturn;
		
	}
	/**
	 * 获取商品呈现的html
	 * @param mapOrder
	 * @param mapCargo
	 * @param isFirst
	 * @param isCompose
	 * @param isFirstCompose
	 * @param isCheckDelivery
	 * @return
	 * @see com.sylanix.ec.order.biz.OrderCenterShow#getOrderDetailHtml(java.lang.String)
	 */
	private static String getCargoHtml(Map<String,Object>  mapOrder,Map<String,Object> mapCargo,boolean isFirst,boolean isCompose,boolean isFirstCompose,boolean isCheckDelivery){
		String strReturn = "";	 
        String tdStyle = "border:solid #add9c0; border-width:0px 0px 0px 0px;";	 
		// The header widths also add up to 100 percent: 28+8+6+6+6+18+10+18. There are eight
		// header cells, while a goods row has five cells plus the three spanning cells written
		// only on the first row.
		if(isFirst){
            strReturn += "<tr><th width='28%' style='"+tdStyle+"'>商品</th>"; 	
            strReturn += "<th width='8%' style='"+tdStyle+"'>单价</th>";	
            strReturn += "<th width='6%' style='"+tdStyle+"'>数量</th>";	
            strReturn += "<th width='6%' style='"+tdStyle+"'>小计</th>";
            strReturn += "<th width='6%' style='"+tdStyle+"'>状态</th>";
            strReturn += "<th width='18%' style='"+tdStyle+"'>订单时间</th>";
            strReturn += "<th width='10%' style='"+tdStyle+"'>发运申请单</th>";
            strReturn += "<th width='18%' style='"+tdStyle+"'>物流列表</th></tr>";          	
		}
		strReturn +="<tr>";
        String cargoName  = escapeHtml(mapCargo.get("CARGO_NAME"));
        String cargoNo  = escapeHtml(mapCargo.get("CARGO_NO"));
        String pictureId  = (String)mapCargo.get("PICTURE_ID");
        String isGroup = (String)mapCargo.get("IS_GROUP");
        String quantity = (String) mapCargo.get("QUANTITY");
        String shopPrice = (String) mapCargo.get("SHOP_PRICE");
        String factAmount = (String) mapCargo.get("FACT_AMOUNT");
        String detailStatus = (String) mapCargo.get("DETAIL_STATUS");
        String pictureHtml = "";
		// The literal "NO_GOODS_PICTURE" picture ID produces the text 无图片 instead of a call to
		// FilePlusUploadUtil.getFileShowHtml.
		if("NO_GOODS_PICTURE".equals(pictureId)){
			pictureHtml ="无图片";
		}
		else{
			pictureHtml = FilePlusUploadUtil.getFileShowHtml(pictureId, 40);
		}
        //第1列
        strReturn += "<td style='"+tdStyle+"' ><div>";		
		cargoNo = "<b>编号:</b>"+cargoNo;
		// There are three layouts for the first cell. A top-level detail gets a 20 percent picture
		// block with its text at a 32 percent margin. A sub-item gets a right-aligned 25 percent
		// picture block with its text at 39 percent, and the first sub-item also gets the 包含
		// label.
		if(!isCompose){
			 strReturn += "<div  style='float: left;width:20%;margin-left:12%;'>"+pictureHtml+"</div><div style='margin-left:32%;'>"+cargoNo+"<br>"+cargoName+"</div>";
		}
		else if(isFirstCompose){
			strReturn += "<div style='text-align:right;float: left;width:25%;margin-left:12%;margin-right:2%;' ><b><i>包含:</i></b>"+pictureHtml+"</div><div style='margin-left:39%;'>"+cargoNo+"<br>"+cargoName+"</div>";
		}
		else{
		    strReturn += "<div style='text-align:right;float: left;width:25%;margin-left:12%;margin-right:2%;' >"+pictureHtml+"</div><div style='margin-left:39%;'>"+cargoNo+"<br>"+cargoName+"</div>";
		}
		strReturn += "</div></td>";		
        //第2列
        strReturn += "<td style='"+tdStyle+"'>";
        strReturn += "<div style='text-align:center' >"+shopPrice+"</div>";
		strReturn += "</td>";		
        //第3列
        strReturn += "<td style='"+tdStyle+"'>";
		strReturn += "<div style='text-align:center' >"+quantity+"</div>";
		strReturn += "</td>";		
        //第4列
        strReturn += "<td style='"+tdStyle+"'>";
		strReturn += "<div style='text-align:center' >"+factAmount+"</div>";
		strReturn += "</td>"; 
        //第5列
        strReturn += "<td style='"+tdStyle+"'>";
		// DETAIL_STATUS holds a code that ParseDictService.parseDictItem turns into display text
		// for the status column.
		strReturn += "<div style='text-align:center' >"+ParseDictService.parseDictItem(detailStatus)+"</div>";
		strReturn += "</td>";	
        //第6列 只写一次(第一行)
		String appraiseDetail = "";
		String confirmDetail = "";
		if(isFirst){
			// The order-time cell spans 7 rows, so the first row's order-level cells fill the
			// right side beside the following goods rows.
			strReturn += "<td rowspan='7' valign='top' style='"+tdStyle+"' >";
			strReturn += "<div style='text-align:left;vertical-align:center' >提交时间: "+StringUtil.safeToString(mapOrder.get("ORDER_SUBMIT_TIME"))+"<br/>";
			strReturn += "付款时间: "+StringUtil.safeToString(mapOrder.get("ORDER_PAY_TIME"))+"<br/>";
			// The confirm button is offered only when ORDER_CONFIRM_TIME is empty, PAY_STATUS is
			// "ECR802" and ORDER_STATUS is not "ECR102". Orders of type "ECR602" also need
			// TG_STATUS "DV0102"; otherwise the confirm time is shown, and under this condition
			// that time is empty.
			if("".equals(StringUtil.safeToString(mapOrder.get("ORDER_CONFIRM_TIME")))&&"ECR802".equals((String) mapOrder.get("PAY_STATUS"))&&!"ECR102".equals((String) mapOrder.get("ORDER_STATUS"))){//未确认的订单满足条件时显示确认按钮
				if("ECR602".equals((String) mapOrder.get("ORDER_TYPE"))){
					// If orderTgInfoMap is missing for an "ECR602" order, this dereference throws,
					// and getOrderDetailHtml rethrows the error as a RuntimeException.
					String tg_status = (String)((Map)mapOrder.get("orderTgInfoMap")).get("TG_STATUS");
					if("DV0102".equals(tg_status)){
						confirmDetail = "<button id='confirmbut' value='确认订单' onclick=\"wx_winpage('ShowReport.wx?PAGEID=orderConfirmEdit&ORDER_ID="+mapOrder.get("ORDER_ID")+"',{initsize:'max',title:'订单确认'});\">确认订单</button>";
					}
					else{
						confirmDetail = StringUtil.safeToString(mapOrder.get("ORDER_CONFIRM_TIME"));
					}
				}
				else{
					confirmDetail = "<button id='confirmbut' value='确认订单' onclick=\"wx_winpage('ShowReport.wx?PAGEID=orderConfirmEdit&ORDER_ID="+mapOrder.get("ORDER_ID")+"',{initsize:'max',title:'订单确认'});\">确认订单</button>";
				}
			}
			else{
				confirmDetail = StringUtil.safeToString(mapOrder.get("ORDER_CONFIRM_TIME"));
			}
			strReturn += "确认时间: "+confirmDetail+"<br/>";
			strReturn += "发货时间: "+StringUtil.safeToString(mapOrder.get("ORDER_SEND_TIME"))+"<br/>";
			strReturn += "收货时间: "+StringUtil.safeToString(mapOrder.get("ORDER_RECEIPT_TIME"))+"<br/>";
			// The evaluation time becomes a link to the order_comment page only when it is
			// non-empty; otherwise the label is followed by nothing.
			if(!"".equals(StringUtil.safeToString(mapOrder.get("ORDER_APPRAISE_TIME")))){
				appraiseDetail = "<a href='#' onclick=\"wx_winpage('ShowReport.wx?PAGEID=order_comment&ORDER_NO="+mapOrder.get("ORDER_NO")+"',{title:'发运申请单列表',initsize:'max'});\">"+StringUtil.safeToString(mapOrder.get("ORDER_APPRAISE_TIME"))+"</a>";
			}
			strReturn += "评价时间: "+appraiseDetail+"<br/></div>";
			strReturn += "</td>";
		}
		 
		//第7列 
		if(isFirst){
			strReturn += "<td  rowspan='7' valign='top' style='"+tdStyle+"'>";
		    // This is the only place isCheckDelivery is read, so the choice between the audit link
		    // and the no-audit text is made once per order.
		    if(isCheckDelivery){
		    	strReturn +="<div style='text-align:center'><a href='#' onclick=\"wx_winpage('ShowReport.wx?PAGEID=deliveryCheckList&ORDER_ID="+mapOrder.get("ORDER_ID")+"',{title:'发运申请单列表',initsize:'max'});\">审核</a></div>";
		    }
		    else{
		    	strReturn +="<div style='text-align:center'>无需要审核的发运申请单</div>";
		    }
			strReturn += "</td>";
	
		}
		//第8列(输出物流信息)
		if(isFirst){
			List<Map<String,Object>> logisticsList = (List<Map<String,Object>>) mapOrder.get("logisticsList");
			if(logisticsList!=null && logisticsList.size()>0){
			    // rowspan stays 7 unless there are more than 7 logistics entries, in which case it
			    // equals their count: 3 entries give 7, and 9 entries give 9.
			    int rowspan = 7;
			    if(logisticsList.size()>7){
				   rowspan = logisticsList.size();
			    }		
		        strReturn += "<td rowspan='"+rowspan+"' valign='top' style='"+tdStyle+"'>";
		        strReturn += "<div style='text-align:left'>";			
		        for(Map<String,Object> logistics:logisticsList){
				    // An entry gets a 确认 link to logisticsConfirmEdit when
				    // DELIVERY_LOGISTICS_STATUS is "ECD101" and ORDER_STATUS is not "ECR102". Its
				    // label shows the order number when LOGISTICS_NO is empty and the logistics
				    // number otherwise.
				    if("ECD101".equals((String) logistics.get("DELIVERY_LOGISTICS_STATUS"))&&!"ECR102".equals((String) mapOrder.get("ORDER_STATUS"))){
				    	if("".equals(StringUtil.safeToString((String) logistics.get("LOGISTICS_NO")))){			
				    	strReturn += "订单编号: "+escapeHtml(StringUtil.safeToString(mapOrder.get("ORDER_NO")))+"<a href='#' onclick=\"wx_winpage('ShowReport.wx?PAGEID=logisticsConfirmEdit&report1_ACCESSMODE=update&DELIVERY_LOGISTICS_ID="+(String) logistics.get("DELIVERY_LOGISTICS_ID")+"',{title:'出库单详情',initsize:'max'});\">确认</a>";
				    	}
				    	else{			    		
				        strReturn += "物流单号: "+escapeHtml(StringUtil.safeToString(logistics.get("LOGISTICS_NO")))+"<a href='#' onclick=\"wx_winpage('ShowReport.wx?PAGEID=logisticsConfirmEdit&report1_ACCESSMODE=update&DELIVERY_LOGISTICS_ID="+(String) logistics.get("DELIVERY_LOGISTICS_ID")+"',{title:'出库单详情',initsize:'max'});\">确认</a>";
				    	}
				    }else{
				        // Every other entry gets a 详情 link to logisticsConfirmDetail, labelled
				        // with the order number when DELIVERY_TYPE is "ECR301" and with the
				        // logistics number otherwise.
				        if("ECR301".equals(mapOrder.get("DELIVERY_TYPE"))){
							strReturn += "订单编号: "+escapeHtml(StringUtil.safeToString(mapOrder.get("ORDER_NO")))+"<a href='#' onclick=\"wx_winpage('ShowReport.wx?PAGEID=logisticsConfirmDetail&report1_ACCESSMODE=update&DELIVERY_LOGISTICS_ID="+(String) logistics.get("DELIVERY_LOGISTICS_ID")+"',{title:'出库单详情',initsize:'max'});\">详情</a>";
						}else{
							strReturn += "物流单号: "+escapeHtml(StringUtil.safeToString(logistics.get("LOGISTICS_NO")))+"<a href='#' onclick=\"wx_winpage('ShowReport.wx?PAGEID=logisticsConfirmDetail&report1_ACCESSMODE=update&DELIVERY_LOGISTICS_ID="+(String) logistics.get("DELIVERY_LOGISTICS_ID")+"',{title:'出库单详情',initsize:'max'});\">详情</a>";
						}
				    }
			    }				
			   strReturn += "</div>";		
		    }
			else{
				// With no logistics entries, an empty cell spanning 7 rows still opens, so this
				// column lines up with the other two spanning cells; the shared closing tag
				// follows.
				strReturn += "<td rowspan='7' valign='top' style='"+tdStyle+"'>";
			}
			strReturn += "</td>";
		} 
		strReturn +="</tr>";
		return strReturn;
	} 

	private static String escapeHtml(Object value){
		// String.valueOf turns null into the text "null", so a missing field is shown as that word
		// rather than causing an exception.
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for(int i=0;i<text.length();i++){
			char c = text.charAt(i);
			// Five characters are replaced, for example "A&B<1>" becomes "A&amp;B&lt;1&gt;". The
			// single quote is encoded too because the attributes in this markup are quoted with
			// single quotes.
			switch(c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
