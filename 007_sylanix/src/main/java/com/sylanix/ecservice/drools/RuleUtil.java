/*
 * Computes promotion discount amounts for single goods and whole orders, and records the winning
 * discount as labels and a description text. The arithmetic helpers route each operand through its
 * decimal string into BigDecimal and clamp subtraction at zero. The discount methods read
 * parameters from key/value maps on the goods or order, build a list of candidate amounts from a
 * base rule plus scope rules, and keep the largest through choiceMin. For ECP501 and ECP502, the
 * goods method stores its result under BASEBEST_FAVALUE, and later goods calculations for other
 * types subtract it from their price, so the order of calls by type changes the results.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and keeps no state of its own; every value it carries between calls
 * lives in the Cargo or Order maps.
 */
public class RuleUtil {

	/**
	 * 减法运算，结果小于0时返回0
	 * @param a 被减数
	 * @param b 减数
	 * @return 两个参数的差
	 */
	public  static Double minus(double a,double b){
		//全程BigDecimal，精度高
		BigDecimal bA = new BigDecimal(Double.toString(a));
		// Double.toString keeps the short decimal form of each value, so 0.1 becomes exactly 0.1
		// rather than its longer binary expansion.
		BigDecimal bB = new BigDecimal(Double.toString(b));
		double dMin = bA.subtract(bB).doubleValue() ;
		// A negative difference is floored, so minus(3, 5) returns 0.0; callers rely on this to
		// keep prices and discounts from going below zero.
		if(dMin<0){
			return 0.0d;
		}
		return dMin;
	}

	/**
	 * 加法运算
	 * @param a 加数
	 * @param b 加数
	 * @return 两个参数的和
	 */
	public  static Double add(double a,double b){
		//全程BigDecimal，精度高
		BigDecimal bA = new BigDecimal(Double.toString(a));
		BigDecimal bB = new BigDecimal(Double.toString(b));
		return bA.add(bB).doubleValue() ;
	}
	
	/**
	 * 提供精确的乘法运算。
	 * @param v1 被乘数
	 * @param v2 乘数
	 * @return 两个参数的积
	 */
	public static double mul(double v1,double v2){
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.multiply(b2).doubleValue();
	}
	
	/**
	 * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指 定精度，以后的数字四舍五入。
	 * @param v1 被除数
	 * @param v2 除数
	 * @param scale 表示表示需要精确到小数点以后几位。
	 * @return 两个参数的商
	 */
	public static double div(double v1,double v2,int scale){
		// A negative scale is rejected before any division is attempted; a zero divisor makes
		// BigDecimal.divide throw an ArithmeticException.
		if(scale<0){
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		// Rounds half up at the given scale, so div(2, 3, 2) gives 0.67.
		return b1.divide(b2,scale,BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * 保留两位小数
	 * @param d 数值
	 * @return 格式化后的字符串
	 */
	public static String format2(Double d){
		// The pattern always prints two decimals, so 5.0 becomes "5.00".
		DecimalFormat format = new DecimalFormat("0.00");
		return format.format(d);
	}


	/**
	 * 获取优惠值，ECP302按折扣比例计算
	 * @param type 优惠方式
	 * @param value 优惠参数
	 * @param base 计算基数
	 * @return 优惠值
	 */
	public static Double getDisValue(String type , double value,double base) {
		// For ECP302, value is treated as the percentage of base that is still paid, and the
		// saving is returned: with base 200 and value 80, 200*80/100 = 160, and 200 - 160 = 40.
		// Any other type returns value unchanged as a fixed amount.
		if ("ECP302".equals(type)) {
			return minus(base,div(mul(base,value),100d,6));
		}
		return value;
	}

	/**
	 * 选出金额最大的优惠并设置商品优惠描述
	 * @param cargo 商品
	 * @param listMin 优惠列表
	 * @return 最大优惠金额
	 */
	public static Double choiceMinMap(Cargo cargo,List<Map<String,Object>> listMin){
		// Returns null for an empty list. The first entry is removed from the caller's list and
		// becomes the starting candidate, and a later entry replaces it only if its AMOUNT is
		// strictly larger, so on a tie the earlier entry wins. AMOUNT must hold a Double, or the
		// cast fails.
		if(listMin.size()>0){
			Map<String,Object> mapFav = listMin.get(0);
			listMin.remove(0);
			for(Map<String,Object> m:listMin){
				Double a = (Double) mapFav.get("AMOUNT");
				Double b = (Double) m.get("AMOUNT");
				if(b.compareTo(a)>0){
					mapFav = m;
				}
			}
			// The description is attempted for the winner, but setFavorableDesc may skip it; the
			// winner's AMOUNT is returned either way.
			setFavorableDesc(cargo,mapFav);
			return (Double) mapFav.get("AMOUNT");
		}
		return null;
	}
	/**
	 * 选出最大的优惠值
	 * @param listMin 优惠值列表
	 * @return 最大优惠值
	 */
	public static Double choiceMin(List<Double> listMin){
		// Removes the first element from the caller's list and returns the largest value, or 0.0
		// when the list is empty.
		if(listMin.size()>0){
			double dTempMinValue =0;
			dTempMinValue = listMin.get(0);
			listMin.remove(0);
			for(Double d:listMin){
				if(d>dTempMinValue){
					dTempMinValue = d;
				}
			}
			return dTempMinValue;
		}
		return 0.0d;
	}
	/*
	 * 计算商品的基础优惠
	 */
	public static Double GetMinDisByType(Cargo prom_cargo,String type){
		// A type whose _PROCESSED flag is empty contributes no discount.
		if(StringUtil.isEmpty(prom_cargo.getValue(type+"_PROCESSED"))) {
			return 0d;
		}
		double dCargoPrice;
		// ECP102 works on the raw shop price. Every other type uses the price left after the
		// percentage scale, the fixed favorable amount and any stored best ECP501/ECP502 value:
		// 200 at 90% is 180, minus 20 is 160, and minus 10 is 150, with each step floored at zero.
		if("ECP102".equals(type)){
			dCargoPrice = prom_cargo.getShopPrice();
		}else{
			//商品当前价格
			if(prom_cargo.getDoubleValue("BASEBEST_FAVALUE") > 0){
				dCargoPrice = minus(minus(mul(prom_cargo.getShopPrice(),prom_cargo.getFavorableScale()/100.0),prom_cargo.getFavorableAmount()),prom_cargo.getDoubleValue("BASEBEST_FAVALUE"));
			}else{
				dCargoPrice = minus(mul(prom_cargo.getShopPrice(),prom_cargo.getFavorableScale()/100.0),prom_cargo.getFavorableAmount());
			}
		}


		double dFavValue = 0;
		double dTempMinValue= 0;
		//基础优惠参数value		
		double dFavouMin = prom_cargo.getDoubleValue(type+"_ECP301_VALUE");
		double dFavouDis = prom_cargo.getDoubleValue(type+"_ECP302_VALUE");
		//基础优惠参数
		if ("ECP102".equals(type)) {
			// For ECP102, the promotion object's own favorable type and value replace the matching
			// map value.
			PromotionXSDZ promotionXSDZ = (PromotionXSDZ) prom_cargo.getPromotion();
			if ("ECP302".equals(promotionXSDZ.getFavorableType())) {
				dFavouDis = promotionXSDZ.getFavorableValue();
			}else if ("ECP301".equals(promotionXSDZ.getFavorableType())) {
				dFavouMin = promotionXSDZ.getFavorableValue();
			}
		}
		//基础优惠
		if(dFavouDis != 0 && dFavouMin != 0){
			// When both a percentage and a fixed amount are set, the larger saving wins: on price
			// 100 with a percentage of 90 the saving is 10, so a fixed amount of 15 is taken
			// instead.
			if(minus(dCargoPrice,dCargoPrice*dFavouDis/100.0) > dFavouMin){
				dFavValue = minus(dCargoPrice,dCargoPrice*dFavouDis/100.0);
			}else{
				dFavValue = dFavouMin;
			}
		}else if(dFavouMin != 0){
			dFavValue = dFavouMin;
		}else if(dFavouDis != 0){
			dFavValue = minus(dCargoPrice,dCargoPrice*dFavouDis/100.0);
		}
		System.out.println(prom_cargo.getCargoName()+RDPUtil.getDictItem(type)+"优惠方式："+dFavouMin+"|"+dFavouDis+"基础优惠值："+dFavValue);

		// The base discount is the first candidate, and each positive scope discount below is
		// added beside it to compete for the maximum.
		List<Double> listMin = new ArrayList<Double>();
		listMin.add(dFavValue); 

		//识别所有的limit条件
		String sScopeFavType="";
		String sScopeKey="";
		double dScopeFavValue=0;
		Map<String, String> mapScope = prom_cargo.getMap();
		Iterator<Map.Entry<String, String>> iteScope = mapScope.entrySet().iterator();
		while(iteScope.hasNext()){ 
			Map.Entry<String, String> entryScope = iteScope.next(); 
			sScopeKey = entryScope.getKey();
			// Matches keys such as SCOP_ECP501_CITY_TYPE. The type is found by substring, so any
			// key that merely contains the type string also matches.
			if(sScopeKey.startsWith("SCOP_") && sScopeKey.endsWith("_TYPE") && sScopeKey.indexOf(type)>-1){
				sScopeFavType = entryScope.getValue();
				// Dropping the five characters of "_TYPE" and appending "_VALUE" turns
				// SCOP_ECP501_CITY_TYPE into SCOP_ECP501_CITY_VALUE.
				dScopeFavValue = prom_cargo.getDoubleValue(sScopeKey.substring(0, sScopeKey.length()-5)+"_VALUE");
				if(dScopeFavValue  > 0){
					dTempMinValue = getDisValue(sScopeFavType,dScopeFavValue,dCargoPrice);
					listMin.add(dTempMinValue); 
					System.out.println(prom_cargo.getCargoName()+RDPUtil.getDictItem(type)+"优惠方式："+sScopeKey+"|"+dScopeFavValue+"优惠值："+dTempMinValue);
				}
			}
		}
		//取最优的优惠值
		listMin.size(); 
		dFavValue = choiceMin(listMin);
		if(dFavValue < 0){dFavValue = 0;}
		//商品最优方案设置
		if("ECP501".equals(type) || "ECP502".equals(type)){
			// This stored value is subtracted from the price by later goods calls for types other
			// than ECP102, so ECP501/ECP502 must run first to have that effect.
			prom_cargo.setDoubleValue("BASEBEST_FAVALUE", dFavValue);
		}
		System.out.println(prom_cargo.getCargoName()+RDPUtil.getDictItem(type)+"最佳优惠值："+dFavValue);
		return dFavValue;
	}


	/**
	 * 计算订单的基础优惠，订单中有商品已参与促销时不计算
	 * @param prom_order 订单
	 * @param type 优惠类型
	 * @return 最佳优惠值
	 */
	public static Double GetMinDisByType(Order prom_order,String type){
		if(StringUtil.isEmpty(prom_order.getValue(type+"_PROCESSED"))) return 0d;
		// The order-level discount is skipped entirely when any goods in the order already carries
		// a promotion.
		for(Cargo c: prom_order.getLisCargo()){
			if(c.getPromotionId() != null){
				return 0d;
			}
		}
		//订单当前待处理优惠金额(无其他优惠设置)
		double dCargoPrice = prom_order.getOrderAmount();
		double dFavValue = 0;
		double dTempMinValue= 0;

		//基础优惠参数value
		double dFavouMin = prom_order.getDoubleValue(type+"_ECP301_VALUE");
		double dFavouDis = prom_order.getDoubleValue(type+"_ECP302_VALUE");
		//按会员等级满减优惠
		String sScopeLvFavType = prom_order.getValue("SCOP_" + type + "_CUSTOMER_LEVEL_TYPE");
		double dScopeLvFavValue = prom_order.getDoubleValue("SCOP_" + type + "_CUSTOMER_LEVEL_VALUE");
		System.out.println(RDPUtil.getDictItem(type)+"_CUSTOMER_LEVEL:"+sScopeLvFavType+"|:"+dScopeLvFavValue);
		//按照城市优惠
		String sScopeCityFavType = prom_order.getValue("SCOP_" + type + "_CITY_TYPE");
		double dScopeCityFavValue = prom_order.getDoubleValue("SCOP_" + type + "_CITY_VALUE");
		System.out.println(RDPUtil.getDictItem(type)+"SCOP_CITY:"+sScopeCityFavType+"|:"+dScopeCityFavValue);
		//按照门店优惠
		String sScopeStoreFavType = prom_order.getValue("SCOP_" + type + "_STORE_TYPE");
		double dScopeStoreFavValue = prom_order.getDoubleValue("SCOP_" + type + "_STORE_VALUE");
		System.out.println(RDPUtil.getDictItem(type)+"SCOP_STORE:"+sScopeStoreFavType+"|:"+dScopeStoreFavValue);
		//基础优惠
		if(dFavouDis != 0 && dFavouMin != 0){
			if(minus(dCargoPrice,dCargoPrice*dFavouDis/100.0) > dFavouMin){
				dFavValue = minus(dCargoPrice,dCargoPrice*dFavouDis/100.0);
			}else{
				dFavValue = dFavouMin;
			}
		}else if(dFavouMin != 0){
			dFavValue = dFavouMin;
		}else if(dFavouDis != 0){
			dFavValue = minus(dCargoPrice,dCargoPrice*dFavouDis/100.0);
		}
		System.out.println(prom_order.getFactAmount()+"基础优惠方式："+dFavouMin+"|"+dFavouDis+"基础优惠值："+dFavValue);
		List<Double> listMin = new ArrayList<Double>();
		listMin.add(dFavValue); 
		//会员优惠
		if(dScopeLvFavValue > 0){
			// Scope discounts are computed on the same price as the base discount, and they
			// compete with it rather than adding to it, because only the largest value in the list
			// is kept.
			dTempMinValue = getDisValue(sScopeLvFavType,dScopeLvFavValue,dCargoPrice);
			listMin.add(dTempMinValue); 
			System.out.println("Lv优惠方式："+sScopeLvFavType+"|"+dScopeLvFavValue+"Lv优惠值："+dTempMinValue);
		}
		//City优惠
		if(dScopeCityFavValue > 0){
			dTempMinValue = getDisValue(sScopeCityFavType,dScopeCityFavValue,dCargoPrice);
			listMin.add(dTempMinValue); 
			System.out.println("City优惠方式："+sScopeCityFavType+"|"+dScopeCityFavValue+"City优惠值："+dTempMinValue);
		}
		//store优惠
		if(dScopeStoreFavValue > 0){
			dTempMinValue = getDisValue(sScopeStoreFavType,dScopeStoreFavValue,dCargoPrice);
			listMin.add(dTempMinValue); 
			System.out.println(sScopeStoreFavType+"|"+dScopeStoreFavValue+"Store优惠值："+dTempMinValue);
		}
		//取最优的优惠值
		dFavValue = choiceMin(listMin);
		if(dFavValue < 0){dFavValue = 0;}
		System.out.println("最佳优惠值："+dFavValue);
		return dFavValue;
	}

	/*
	 * 计算订单的Lv基础优惠
	 */
	public static Double GetLvdiMinDisByType(Order prom_order,String type){
		// Same calculation as the order version of GetMinDisByType, but goods that already carry a
		// promotion do not block it.
		if(StringUtil.isEmpty(prom_order.getValue(type+"_PROCESSED"))) return 0d;
		//订单当前待处理优惠金额(无其他优惠设置)
		double dCargoPrice = prom_order.getOrderAmount();
		double dFavValue = 0;
		double dTempMinValue= 0;
		//基础优惠参数value		
		double dFavouMin = prom_order.getDoubleValue(type+"_ECP301_VALUE");
		double dFavouDis = prom_order.getDoubleValue(type+"_ECP302_VALUE");
		//按会员等级满减优惠
		String sScopeLvFavType = prom_order.getValue("SCOP_" + type + "_CUSTOMER_LEVEL_TYPE");
		double dScopeLvFavValue = prom_order.getDoubleValue("SCOP_" + type + "_CUSTOMER_LEVEL_VALUE");
		System.out.println(RDPUtil.getDictItem(type)+"_CUSTOMER_LEVEL:"+sScopeLvFavType+"|:"+dScopeLvFavValue);
		//按照城市优惠
		String sScopeCityFavType = prom_order.getValue("SCOP_" + type + "_CITY_TYPE");
		double dScopeCityFavValue = prom_order.getDoubleValue("SCOP_" + type + "_CITY_VALUE");
		System.out.println(RDPUtil.getDictItem(type)+"SCOP_CITY:"+sScopeCityFavType+"|:"+dScopeCityFavValue);
		//按照门店优惠
		String sScopeStoreFavType = prom_order.getValue("SCOP_" + type + "_STORE_TYPE");
		double dScopeStoreFavValue = prom_order.getDoubleValue("SCOP_" + type + "_STORE_VALUE");
		System.out.println(RDPUtil.getDictItem(type)+"SCOP_STORE:"+sScopeStoreFavType+"|:"+dScopeStoreFavValue);
		//基础优惠
		if(dFavouDis != 0 && dFavouMin != 0){
			// Picks the larger of the percentage saving and the fixed amount when both are
			// present, as in the goods calculation.
			if(minus(dCargoPrice,dCargoPrice*dFavouDis/100.0) > dFavouMin){
				dFavValue = minus(dCargoPrice,dCargoPrice*dFavouDis/100.0);
			}else{
				dFavValue = dFavouMin;
			}
		}else if(dFavouMin != 0){
			dFavValue = dFavouMin;
		}else if(dFavouDis != 0){
			dFavValue = minus(dCargoPrice,dCargoPrice*dFavouDis/100.0);
		}
		System.out.println(prom_order.getFactAmount()+"基础优惠方式："+dFavouMin+"|"+dFavouDis+"基础优惠值："+dFavValue);
		List<Double> listMin = new ArrayList<Double>();
		listMin.add(dFavValue); 
		//会员优惠
		if(dScopeLvFavValue > 0){
			// Each positive scope value competes with the base discount; only the maximum is kept
			// by choiceMin below.
			dTempMinValue = getDisValue(sScopeLvFavType,dScopeLvFavValue,dCargoPrice);
			listMin.add(dTempMinValue); 
			System.out.println("Lv优惠方式："+sScopeLvFavType+"|"+dScopeLvFavValue+"Lv优惠值："+dTempMinValue);
		}
		//City优惠
		if(dScopeCityFavValue > 0){
			dTempMinValue = getDisValue(sScopeCityFavType,dScopeCityFavValue,dCargoPrice);
			listMin.add(dTempMinValue); 
			System.out.println("City优惠方式："+sScopeCityFavType+"|"+dScopeCityFavValue+"City优惠值："+dTempMinValue);
		}
		//store优惠
		if(dScopeStoreFavValue > 0){
			dTempMinValue = getDisValue(sScopeStoreFavType,dScopeStoreFavValue,dCargoPrice);
			listMin.add(dTempMinValue); 
			System.out.println(sScopeStoreFavType+"|"+dScopeStoreFavValue+"Store优惠值："+dTempMinValue);
		}
		//取最优的优惠值
		dFavValue = choiceMin(listMin);
		// A negative result is raised to zero before it is returned.
		if(dFavValue < 0){dFavValue = 0;}
		System.out.println("最佳优惠值："+dFavValue);
		return dFavValue;
	}

	/**
	 * 优惠汇总方法
	 * @param cargo 商品
	 * @param mapFav CODE为标签，AMOUNT 为金额
	 */
	public static void setFavorableDesc(Cargo cargo,Map<String,Object> mapFav){
		String itemCode = (String) mapFav.get("CODE");
		// AMOUNT is a per-unit discount, so it is scaled to the line: 5 off with a quantity of 3
		// gives 15.
		Double fValue = (Double)mapFav.get("AMOUNT")*cargo.getQuantity();
		// Nothing is recorded if the line discount exceeds shop price times quantity or is not
		// positive: 15 against a price of 4 for 3 units (12) is skipped.
		if(fValue > cargo.getShopPrice() * cargo.getQuantity() || fValue<=0)return;//超过总优惠不再计算
		//取出最优优惠设置标签
		if(StringUtil.isEmpty(cargo.getLabelIds())){
			cargo.setLabelIds(cargo.getValue("LABEL_"+itemCode));
		}else{
			cargo.setLabelIds(cargo.getLabelIds() + "," + cargo.getValue("LABEL_"+itemCode));
		}
		System.out.println("标签："+cargo.getLabelIds());
		//优惠描述
		if(StringUtil.isEmpty(cargo.getFavorableDesc())){
			// The description shows the per-unit amount again, and entries from successive calls
			// are joined with <br>.
			cargo.setFavorableDesc(RDPUtil.getDictItem(itemCode)+":￥"+format2((Double)(fValue / (double)cargo.getQuantity())));
		}else{
			cargo.setFavorableDesc(cargo.getFavorableDesc() +"<br>"+ RDPUtil.getDictItem(itemCode)+":￥"+format2(Double.valueOf(fValue / (double)cargo.getQuantity())));
		}
	}
	/**
	 * 优惠汇总方法
	 * @param order 订单
	 * @param mapFav CODE为标签，AMOUNT 为金额
	 */
	public static void setFavorableDesc(Order order,Map<String,Object> mapFav){
		String itemCode = (String) mapFav.get("CODE");
		Double fValue = (Double)mapFav.get("AMOUNT");
		// The order description is skipped when any goods in the order has a promotion, matching
		// the order discount rule.
		for(Cargo c : order.getLisCargo()){
			if(c.getPromotionId() != null){
				return;
			}
		}
		// Unlike the goods version, the order labels and description are overwritten rather than
		// appended, and the amount is not checked against any total.
		order.setLabelIds(order.getValue("LABEL_"+itemCode));
		//优惠描述
		order.setFavorableDesc(RDPUtil.getDictItem(itemCode)+":￥"+format2(fValue));
	}
}
