/*
 * Holds a promotion with a threshold value and a favorable type, value and description; the value
 * is rounded to two decimals when set.
 */
package com.sylanix.ecservice.drools;

import java.text.DecimalFormat;

public class PromotionTJZK extends Promotion {
	
	//达到该值则享受优惠
	private double tjzkCondition;
	//优惠类型
	private String favorableType;
	//优惠值 	
	private double favorableValue;
	//优惠描述 
	private String tjzkDesc;
	
	
	
	public PromotionTJZK(){
		
	}
	
	public PromotionTJZK(String id){
		super(id);
	}
	
	public String getFavorableType() {
		return favorableType;
	}
	public void setFavorableType(String favorableType) {
		this.favorableType = favorableType;
	}
	public double getFavorableValue() {
		return favorableValue;
	}
	public void setFavorableValue(double favorableValue) {
		// 保留两位小数
		DecimalFormat df1 = new DecimalFormat("#0.00");  
	    // Formatting with #0.00 and parsing back rounds to two decimals in half-even mode, e.g.
	    // 3.456 becomes "3.46" and then 3.46.
	    this.favorableValue = Double.parseDouble(df1.format(favorableValue));  
	}
	public double getTjzkCondition() {
		return tjzkCondition;
	}
	public void setTjzkCondition(double tjzkCondition) {
		this.tjzkCondition = tjzkCondition;
	}

	public String getTjzkDesc() {
		return tjzkDesc;
	}

	public void setTjzkDesc(String tjzkDesc) {
		this.tjzkDesc = tjzkDesc;
	}

}
