/*
 * OrderTG is a rule fact holding five string values about a promotion and its related order. They
 * sit in plain fields rather than in the inherited map, so the inherited toMap and initData do not
 * carry them.
 */
package com.sylanix.ecservice.drools;

public class OrderTG extends ECBaseRule{
	private String promotion_id;
	private String tgmain_orderid;
	private String tg_ismain;
	private String tg_status;
	private String tg_carago_id;
	
	public OrderTG() {
		
	}
	
	public OrderTG(String id) {
		super(id);
	}
	
	public OrderTG(String serviceName, String id) {
		super(serviceName, id);
	}
	
	/**
	 * Uses the no-argument base constructor, so id and service name stay unset by it.
	 */
	public OrderTG(String promotion_id, String tgmain_orderid, String tg_ismain,String tg_status,String tg_carago_id){
		super();
		this.promotion_id = promotion_id;
		this.tgmain_orderid = tgmain_orderid;
		this.tg_ismain=tg_ismain;
		this.tg_status=tg_status;
		this.tg_carago_id=tg_carago_id;
	}
	
	public String getPromotion_id() {
		return promotion_id;
	}
	public void setPromotion_id(String promotion_id) {
		this.promotion_id = promotion_id;
	}
	public String getTgmain_orderid() {
		return tgmain_orderid;
	}
	public void setTgmain_orderid(String tgmain_orderid) {
		this.tgmain_orderid = tgmain_orderid;
	}
	public String getTg_ismain() {
		return tg_ismain;
	}
	public void setTg_ismain(String tg_ismain) {
		this.tg_ismain = tg_ismain;
	}
	public String getTg_status() {
		return tg_status;
	}
	public void setTg_status(String tg_status) {
		this.tg_status = tg_status;
	}
	public String getTg_carago_id() {
		return tg_carago_id;
	}
	public void setTg_carago_id(String tg_carago_id) {
		this.tg_carago_id = tg_carago_id;
	}
	
}
