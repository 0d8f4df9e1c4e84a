/*
 * Wraps one order as a rule fact: initData parses a string map into typed fields and loads the
 * order's store, cargo lines are attached through addCargo, and candidate promotions arrive
 * through addPromotion. Promotion handling centres on PromotionMJS offers, each with a condition
 * and a reduction. The order keeps the reachable offer with the highest condition as its promotion
 * and the nearest unreachable one as a recommendation, both measured against a favorable base.
 * toMap finishes the work: it settles the order-level promotion, adds gift and add-purchase cargo,
 * then writes every field back into the map that initData received.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.ecservice.common.ECMap;
import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.MapUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Relies on state inherited from ECBaseFact (id, map, the candidate list lisPromotion, the chosen
 * promotion and the recommended promotion), which the promotion methods below read and change.
 */
public class Order extends ECBaseFact {
	// 订单号
	private String orderNo;
	// 服务区域ID
	private String serviceAreaId;
	// 顾客ID
	private String customerId;
	// 门店ID
	private String storeId;
	// 门店名称
	private String storeName;
	// 订单类型 Dxxxx
	private String orderType;
	// 订单状态
	private String orderStatus;
	// 订单总金额
	private double orderAmount;
	// 订单备注
	private String orderRemark;
	// 下单时间
	private Date createTime;
	// 下单日期
	private Date submitTime;
	// 支付时间
	private Date payTime;
	// 配送时间
	private Date sendTime;
	// 服务完成时间
	private Date receiveTime;
	// 订单完结时间
	private Date overTime;
	// 支付方式
	private String payType;
	// 配送方式
	private String deliveryType;
	// 送货日期类型：
	private String receiveDayType;
	// 收货地址ID
	private String addressId;
	// 收货人姓名
	private String receiveConsigner;
	// 收货地址省ID
	private String provinceCode;
	// 收货地址市ID
	private String cityCode;
	// 收货地址县ID
	private String countyCode;
	// 收货地址
	private String receiveAddress;
	// 收货手机
	private String receiveMobile;
	// 收货电话
	private String receiverTel;
	// 收货邮箱
	private String receiveEmail;
	// 发票类型 Dxxxx
	private String invoiceType;
	// 发票抬头
	private String invoiceTitle;
	// 发票明细
	private String invoiceRemark;
	
	private String labelIds;
	
	// 商品重量
	private double goodsWeight;
	// 商品采购金额
	private double purchaseAmount;
	// 商品吊牌价
	private double marketAmount;
	// 商品售卖金额
	private double shopAmount;
	
	// 商品售卖金额1
	private double shopAmount1;
	// 商品售卖金额2
	private double shopAmount2;
	// 商品售卖金额3
	private double shopAmount3;
	
	// 商品实际成交金额
	private double factAmount;
	// 物流费用
	private double logisticsAmount;
	// 优惠基数
	private double favorableBase;
	// 优惠金额
	private double favorableAmount;
	// 优惠说明
	private String favorableDesc = "";
	// 商品消费积分分值
	private double goodsPoint;
	// 用户级别积分分值
	private double levelPoint;
	// 初审涉及金额
	private double orderAmount1;
	// 复审涉及金额
	private double orderAmount2;
	// 终审涉及金额
	private double orderAmount3;
	// 总数量
	private int quantity;
	//服务ID及服务费用总值
	private String orderServiceIds;
	private double orderServiceAmount;
	/**
	 * Service entries appended by addOrderServiceList; neither initData nor toMap touches this
	 * list.
	 */
	private List<Map<String,String>> listorderService=new ArrayList<Map<String,String>>();
	// 服务说明
	private String orderServiceDesc;
	// 订单对应的门店信息
	private Store store;
	
	//业务类型
	private String gc_type;
	/**
	 * Id of the chosen promotion: loaded from PROMOTION_ID, replaced by addPromotion whenever a
	 * promotion is set, and written back by toMap.
	 */
	private String promotionId;

	// 对应的货物
	private List<Cargo> lisCargo = new ArrayList<>();
	
	//促销方案的选择集合
	private Map<String,List<String>> mapPromotionChoose = null;
	
	/**
	 * The logger is registered under the Orders class rather than Order, so its output appears
	 * under that category.
	 */
	private static final Logger LOG = Logger.getLogger(Orders.class);
	
	

	public Order(){
		
	}
	
	/**
	 * The id given here is replaced by ORDER_ID when initData runs.
	 */
	public Order(String id){
		super(id);
		
	}
	
	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	@Override
	public void initData(Map mapOrder){
		// The parent initializes first, then this.map points at the same map object, so toMap
		// later writes its results into the caller's map.
		super.initData(mapOrder);
		this.map=mapOrder;
		// Each value is cast to String, so a non-String entry throws ClassCastException, while an
		// absent key leaves the field null.
		this.id = (String)mapOrder.get("ORDER_ID");
		this.orderNo = (String)mapOrder.get("ORDER_NO");
		this.serviceAreaId = (String)mapOrder.get("SERVICE_AREA_ID");
		this.customerId = (String)mapOrder.get("CUSTOMER_ID");
		this.storeId = (String)mapOrder.get("STORE_ID");
		this.storeName = (String)mapOrder.get("STORE_NAME");
		this.orderType = (String)mapOrder.get("ORDER_TYPE");
		this.orderStatus = (String)mapOrder.get("ORDER_STATUS");
		this.orderAmount = StringUtil.toDouble((String)mapOrder.get("ORDER_AMOUNT"),0D);
		this.orderRemark = (String)mapOrder.get("ORDER_REMARK");
		this.createTime  = StringUtil.strToDateLong((String)mapOrder.get("ORDER_CREATE_TIME"));
		this.submitTime  = StringUtil.strToDateLong((String)mapOrder.get("ORDER_SUBMIT_TIME"));
		this.payTime    = StringUtil.strToDateLong((String)mapOrder.get("ORDER_PAY_TIME"));
		this.sendTime   = StringUtil.strToDateLong((String)mapOrder.get("ORDER_SEND_TIME"));
		this.receiveTime   = StringUtil.strToDateLong((String)mapOrder.get("ORDER_RECEIPT_TIME"));
		this.overTime   = StringUtil.strToDateLong((String)mapOrder.get("ORDER_OVER_TIME"));
		this.payType = (String)mapOrder.get("PAY_TYPE");
		this.deliveryType = (String)mapOrder.get("DELIVERY_TYPE");
		this.receiveDayType = (String)mapOrder.get("RECEIVE_DAYTYPE");
		this.addressId = (String)mapOrder.get("ADDRESS_ID");
		this.receiveConsigner = (String)mapOrder.get("RECEIVE_CONSIGNER");
		this.provinceCode = (String)mapOrder.get("PROVINCE_CODE");
		this.cityCode = (String)mapOrder.get("CITY_CODE");
		this.countyCode = (String)mapOrder.get("COUNTY_CODE");
		this.receiveAddress = (String)mapOrder.get("RECEIVE_ADDRESS");
		this.receiveMobile = (String)mapOrder.get("RECEIVE_MOBILE");
		this.receiverTel = (String)mapOrder.get("RECEIVE_TEL");
		this.receiveEmail = (String)mapOrder.get("RECEIVE_EMAIL");
		this.invoiceType = (String)mapOrder.get("INVOICE_TYPE");
		this.invoiceTitle = (String)mapOrder.get("INVOICE_TITLE");
		this.invoiceRemark = (String)mapOrder.get("INVOICE_REMARK");
		this.labelIds = (String)mapOrder.get("LABEL_IDS");
		this.promotionId=(String)mapOrder.get("PROMOTION_ID");
		
		// Derived totals start at zero instead of being read from the map. Only logistics, the
		// three review amounts and the service amount are read; the rest are left to setters and
		// addPromotion before toMap writes them out.
		this.goodsWeight = 0D;
		this.purchaseAmount = 0D;
		this.marketAmount = 0D;
		this.shopAmount = 0D;
		this.shopAmount1 =0D;
		this.shopAmount2=0D;
		this.shopAmount3=0D;
		this.factAmount = 0D;
		this.logisticsAmount = StringUtil.toDouble((String)mapOrder.get("LOGISTICS_AMOUNT"),0D);
		this.favorableBase = 0D;
		this.favorableAmount = 0D;
		this.goodsPoint = 0D;
		this.levelPoint = 0D;
		this.orderAmount1 = StringUtil.toDouble((String)mapOrder.get("ORDER_AMOUNT1"),0D);
		this.orderAmount2 = StringUtil.toDouble((String)mapOrder.get("ORDER_AMOUNT2"),0D);
		this.orderAmount3 = StringUtil.toDouble((String)mapOrder.get("ORDER_AMOUNT3"),0D);
		this.quantity = 0;
		
		this.orderServiceIds=(String)mapOrder.get("ORDER_SERVICE_IDS");
		this.orderServiceAmount=StringUtil.toDouble((String)mapOrder.get("ORDER_SERVICE_AMOUNT"),0D);
		this.orderServiceDesc=(String)mapOrder.get("ORDER_SERVICE_DESC");
		
		// The store is built from STORE_ID and loaded here; getScopeBase reads its city code, so
		// scope matching depends on initData having run.
		this.store = new Store(this.getStoreId());
		this.store.loadById();
	}
	
	public void addCargo(Cargo cargo){		
		this.lisCargo.add(cargo);
	}

	/**
	 * The parent is set before initData, so the cargo already points at this order while it
	 * initializes. calOrderPromotion also uses this path to add gift cargo.
	 */
	public void addCargo(Map<String, String> mapDetail) {
		Cargo cargo = new Cargo(mapDetail.get("CARGO_ID"));
		cargo.setParent(this);
		cargo.initData(mapDetail);
		this.lisCargo.add(cargo);
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getServiceAreaId() {
		return serviceAreaId;
	}

	public void setServiceAreaId(String serviceAreaId) {
		this.serviceAreaId = serviceAreaId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
	
	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public String getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getLabelIds() {
		return labelIds;
	}

	public void setLabelIds(String labelIds) {
		this.labelIds = labelIds;
	}
	public double getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public String getOrderRemark() {
		return orderRemark;
	}

	public void setOrderRemark(String orderRemark) {
		this.orderRemark = orderRemark;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}

	public Date getPayTime() {
		return payTime;
	}

	public void setPayTime(Date payTime) {
		this.payTime = payTime;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public Date getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}

	public Date getOverTime() {
		return overTime;
	}

	public void setOverTime(Date overTime) {
		this.overTime = overTime;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public String getDeliveryType() {
		return deliveryType;
	}

	public void setDeliveryType(String deliveryType) {
		this.deliveryType = deliveryType;
	}

	public String getReceiveDayType() {
		return receiveDayType;
	}

	public void setReceiveDayType(String receiveDayType) {
		this.receiveDayType = receiveDayType;
	}

	public String getAddressId() {
		return addressId;
	}

	public void setAddressId(String addressId) {
		this.addressId = addressId;
	}

	public String getReceiveConsigner() {
		return receiveConsigner;
	}

	public void setReceiveConsigner(String receiveConsigner) {
		this.receiveConsigner = receiveConsigner;
	}

	public String getProvinceCode() {
		return provinceCode;
	}

	public void setProvinceCode(String provinceCode) {
		this.provinceCode = provinceCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCountyCode() {
		return countyCode;
	}

	public void setCountyCode(String countyCode) {
		this.countyCode = countyCode;
	}

	public String getReceiveAddress() {
		return receiveAddress;
	}

	public void setReceiveAddress(String receiveAddress) {
		this.receiveAddress = receiveAddress;
	}
	
	public String getReceiveMobile() {
		return receiveMobile;
	}

	public void setReceiveMobile(String receiveMobile) {
		this.receiveMobile = receiveMobile;
	}


	public String getReceiverTel() {
		return receiverTel;
	}

	public void setReceiverTel(String receiverTel) {
		this.receiverTel = receiverTel;
	}

	public String getReceiveEmail() {
		return receiveEmail;
	}

	/**
	 * Same effect as setReceiveEmail further down.
	 */
	public void setReceive_Email(String receiveEmail) {
		this.receiveEmail = receiveEmail;
	}

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getInvoiceTitle() {
		return invoiceTitle;
	}

	public void setInvoiceTitle(String invoiceTitle) {
		this.invoiceTitle = invoiceTitle;
	}

	public String getInvoiceRemark() {
		return invoiceRemark;
	}

	public void setInvoiceRemark(String invoiceRemark) {
		this.invoiceRemark = invoiceRemark;
	}

	public double getGoodsWeight() {
		return goodsWeight;
	}

	public void setGoodsWeight(double goodsWeight) {
		this.goodsWeight = goodsWeight;
	}

	public double getMarketAmount() {
		return marketAmount;
	}

	public void setMarketAmount(double marketAmount) {
		this.marketAmount = marketAmount;
	}

	public double getShopAmount() {
		return shopAmount;
	}

	public void setShopAmount(double shopAmount) {
		this.shopAmount = shopAmount;
	}

	public double getPurchaseAmount() {
		return purchaseAmount;
	}

	public void setPurchaseAmount(double purchaseAmount) {
		this.purchaseAmount = purchaseAmount;
	}

	public double getShopAmount1() {
		return shopAmount1;
	}

	public void setShopAmount1(double shopAmount1) {
		this.shopAmount1 = shopAmount1;
	}

	public double getShopAmount2() {
		return shopAmount2;
	}

	public void setShopAmount2(double shopAmount2) {
		this.shopAmount2 = shopAmount2;
	}

	public double getShopAmount3() {
		return shopAmount3;
	}

	public void setShopAmount3(double shopAmount3) {
		this.shopAmount3 = shopAmount3;
	}

	public void setReceiveEmail(String receiveEmail) {
		this.receiveEmail = receiveEmail;
	}

	public double getFactAmount() {
		return factAmount;
	}

	public void setFactAmount(double factAmount) {
		this.factAmount = factAmount;
	}

	public double getLogisticsAmount() {
		return logisticsAmount;
	}

	public void setLogisticsAmount(double logisticsAmount) {
		this.logisticsAmount = logisticsAmount;
	}
	//动态获取促销的优惠基数
	public double getFavorableBase(Promotion promotion) {
		// Returns the base one promotion sees. When the promotion has CARGO, BRAND or GOODS_CLASS
		// scope entries, the base is the sum, over cargo lines whose isChosed is D00002, of each
		// cargo's own scoped base; otherwise the stored favorableBase is used. Example: chosen
		// lines with bases 120 and 80 plus an unchosen line of 50 give 200. A null promotion
		// throws NullPointerException.
		if(promotion.getScope()!=null&&promotion.getScope().size()>0){
			List<PromotionScope> lisPromotionScopeCargo = promotion.getScope("CARGO");
			List<PromotionScope> lisPromotionScopeBrand = promotion.getScope("BRAND");
			List<PromotionScope> lisPromotionScopeGoodsClass = promotion.getScope("GOODS_CLASS");
			int nBrandNum = 0, nCargoNum = 0, nGoodsClassNum = 0;
			// A null or empty scope list counts as zero entries; the lists, possibly null, are
			// still passed on to each cargo.
			if(lisPromotionScopeCargo!=null&&lisPromotionScopeCargo.size()>0)
				nCargoNum = lisPromotionScopeCargo.size();
			if(lisPromotionScopeBrand!=null&&lisPromotionScopeBrand.size()>0)
				nBrandNum = lisPromotionScopeBrand.size();
			if(lisPromotionScopeGoodsClass!=null&&lisPromotionScopeGoodsClass.size()>0)
				nGoodsClassNum = lisPromotionScopeGoodsClass.size();
			if(nCargoNum+nBrandNum+nGoodsClassNum>0){
				double pFavorableBase = 0D;
				for (Cargo cargo : this.lisCargo) {
					if("D00002".equals(cargo.getIsChosed()))
						pFavorableBase += cargo.getFavorableBase(lisPromotionScopeCargo, lisPromotionScopeBrand, lisPromotionScopeGoodsClass);
				}
				return pFavorableBase;
			}else{
				// The promotion has scope entries but none of the three cargo-level kinds, so the
				// order-wide base applies.
				return this.getFavorableBase();
			}
		}else{
			return this.getFavorableBase();
		}
	}
	
	/**
	 * Order-wide base set from outside; initData resets it to 0.
	 */
	public double getFavorableBase() {
		return favorableBase;
	}

	public void setFavorableBase(double favorableBase) {
		this.favorableBase = favorableBase;
	}

	public double getFavorableAmount() {
		return favorableAmount;
	}

	public void setFavorableAmount(double favorableAmount) {
		this.favorableAmount = favorableAmount;
	}

	public String getFavorableDesc() {
		return favorableDesc;
	}

	public void setFavorableDesc(String favorableDesc) {
		this.favorableDesc = favorableDesc;
	}

	public double getGoodsPoint() {
		return goodsPoint;
	}

	public void setGoodsPoint(double goodsPoint) {
		this.goodsPoint = goodsPoint;
	}

	public double getLevelPoint() {
		return levelPoint;
	}

	public void setLevelPoint(double levelPoint) {
		this.levelPoint = levelPoint;
	}
	
	public double getOrderAmount1() {
		return orderAmount1;
	}

	public void setOrderAmount1(double orderAmount1) {
		this.orderAmount1 = orderAmount1;
	}

	public double getOrderAmount2() {
		return orderAmount2;
	}

	public void setOrderAmount2(double orderAmount2) {
		this.orderAmount2 = orderAmount2;
	}

	public double getOrderAmount3() {
		return orderAmount3;
	}

	public void setOrderAmount3(double orderAmount3) {
		this.orderAmount3 = orderAmount3;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public double getOrderServiceAmount() {
		return orderServiceAmount;
	}

	public void setOrderServiceAmount(double orderServiceAmount) {
		this.orderServiceAmount = orderServiceAmount;
	}
	public String getPromotionId() {
		return promotionId;
	}

	public void setPromotionId(String promotionId) {
		this.promotionId = promotionId;
	}


	/**
	 * Returns the live list, so changes made by the caller alter the order's cargo directly.
	 */
	public List<Cargo> getLisCargo() {
		return lisCargo;
	}
	
	/**
	 * Records a candidate and, for PromotionMJS offers, updates the chosen and recommended
	 * promotion as each arrives. Removing before adding keeps the candidate once in the list, by
	 * its equals, and moves it to the end.
	 */
	public void addPromotion(Promotion thePromotion){
		lisPromotion.remove(thePromotion);
		lisPromotion.add(thePromotion);
		
		// Nothing beyond listing happens while the stored base is at or below 0.001, even when the
		// promotion's scoped base would be larger.
		if(this.favorableBase <= 0.001D) return;
		if(!(thePromotion instanceof PromotionMJS)) return;
		// A chosen promotion of another type is kept, and a PromotionMJS offer never replaces it.
		if(this.promotion != null && !(this.promotion instanceof PromotionMJS)) return;
		PromotionMJS thePromotionMJS = (PromotionMJS) thePromotion;
		// Adding 0.001 before truncating absorbs floating error, so 199.9996 counts as 200 while
		// 199.5 still truncates to 199.
		int theFavorableBase = (int)(this.getFavorableBase(thePromotionMJS) + 0.001D);
		int nMaxCondition = 0;
		// The large sentinel means no recommendation yet, so any unreachable condition below it
		// qualifies.
		int nMinCondition = 999999999;
		if(this.promotion != null){
			nMaxCondition = ((PromotionMJS)this.promotion).getCondition();
		}
		
		if(this.recommPromotion != null){
			// Assumes a recommended promotion, when present, is a PromotionMJS; the cast throws
			// otherwise.
			nMinCondition = ((PromotionMJS)this.recommPromotion).getCondition();
		}
		
		// Switches when the offer is reachable and its condition is strictly higher than the
		// current one; an equal condition keeps the earlier offer. The old reduction leaves
		// favorableAmount before the new one enters, e.g. base 250, current condition 100 with
		// minus 10, new condition 200 with minus 30: favorableAmount moves by -10 then +30.
		if(thePromotionMJS.getCondition() <= theFavorableBase && thePromotionMJS.getCondition() > nMaxCondition){
			if(this.promotion != null){
				PromotionMJS promotionMJS = (PromotionMJS)this.promotion;
				this.favorableAmount -= promotionMJS.getMinus();
			}
			this.promotion = thePromotionMJS;
			this.favorableAmount += thePromotionMJS.getMinus();
		}
		
		// An unreachable offer becomes the recommendation when its condition is the closest above
		// the base so far, e.g. with base 250, conditions 400 then 300 leave 300 recommended.
		if(thePromotionMJS.getCondition() > theFavorableBase && thePromotionMJS.getCondition() < nMinCondition){
			this.recommPromotion = thePromotionMJS;
		}
		// promotionId follows the chosen promotion; while none is chosen the loaded value stays.
		if(this.promotion != null){
			this.promotionId=this.promotion.getId();
		}
	}
	
	public Map<String, List<String>> getMapPromotionChoose() {
		return mapPromotionChoose;
	}

	public void setMapPromotionChoose(Map<String, List<String>> mapPromotionChoose) {
		this.mapPromotionChoose = mapPromotionChoose;
	}
	@Override
	public List<Map<String, String>> getAddPurchaseGiftsList() {
		// In this file the list is filled by addPurchaseGifts inside calOrderPromotion, which
		// toMap runs.
		return this.addPurchaseGiftsList;
	}
	public List<Map<String, String>> getListorderService() {
		return listorderService;
	}

	public void setListorderService(List<Map<String, String>> listorderService) {
		this.listorderService = listorderService;
	}

	public void addOrderServiceList(Map<String,String> orderServiceMap){
		this.listorderService.add(orderServiceMap);
	}

	public String getOrderServiceIds() {
		return orderServiceIds;
	}

	public void setOrderServiceIds(String orderServiceIds) {
		this.orderServiceIds = orderServiceIds;
	}

	public String getOrderServiceDesc() {
		return orderServiceDesc;
	}

	public void setOrderServiceDesc(String orderServiceDesc) {
		this.orderServiceDesc = orderServiceDesc;
	}

	public String getGc_type() {
		return gc_type;
	}

	public void setGc_type(String gc_type) {
		this.gc_type = gc_type;
	}
	@Override
	public Map<String,String> getScopeBase(){
		Map<String,String> mapScope = new HashMap<String,String>();
		// Needs the store from initData; without it this throws NullPointerException.
		mapScope.put("CITY", this.getStore().getCityCode());
		mapScope.put("SERVICE_AREA", this.getServiceAreaId());
		mapScope.put("STORE", this.getStoreId());
		String cargoIds = "";
		String brands = "";
		String goodsClassIds = "";
		for (Cargo cargo : this.lisCargo) {
			cargoIds += cargo.getId()+",";
			brands += cargo.getBrandId()+",";
			goodsClassIds += cargo.getGoodsClassIdS()+",";
		}
		mapScope.put("CARGO", cargoIds);
		mapScope.put("BRAND", brands);
		mapScope.put("GOODS_CLASS", goodsClassIds);
		return mapScope;
	}
	

	@Override
	public Map toMap(){
		// Promotion settlement runs first, so the gifts, promotion id and any free-shipping
		// logistics change it makes are part of the written map.
		calOrderPromotion();
		super.toMap();
		
		// Writes into the map kept from initData, so that same map object is updated in place and
		// returned.
		Map mapOrder = this.map;
		mapOrder.put("ORDER_ID", this.id);
		mapOrder.put("ORDER_NO", this.orderNo);
		mapOrder.put("SERVICE_AREA_ID", this.serviceAreaId);
		mapOrder.put("CUSTOMER_ID", this.customerId);
		mapOrder.put("STORE_ID", this.storeId);
		mapOrder.put("STORE_NAME", this.storeName);
		mapOrder.put("ORDER_TYPE", this.orderType);
		mapOrder.put("ORDER_STATUS", this.orderStatus);
		mapOrder.put("ORDER_AMOUNT", Orders.toDouble(this.orderAmount));
		mapOrder.put("ORDER_REMARK", this.orderRemark);
		mapOrder.put("ORDER_CREATE_TIME", StringUtil.dateToStr(this.createTime));
		mapOrder.put("ORDER_SUBMIT_TIME", StringUtil.dateToStr(this.submitTime));
		mapOrder.put("ORDER_PAY_TIME", StringUtil.dateToStr(this.payTime));
		mapOrder.put("ORDER_SEND_TIME", StringUtil.dateToStr(this.sendTime));
		mapOrder.put("ORDER_RECEIPT_TIME", StringUtil.dateToStr(this.receiveTime));
		mapOrder.put("ORDER_OVER_TIME", StringUtil.dateToStr(this.overTime));
		mapOrder.put("PAY_TYPE", this.payType);
		mapOrder.put("DELIVERY_TYPE", this.deliveryType);
		mapOrder.put("RECEIVE_DAYTYPE", this.receiveDayType);
		mapOrder.put("ADDRESS_ID", this.addressId);
		mapOrder.put("RECEIVE_CONSIGNER", this.receiveConsigner);
		mapOrder.put("PROVINCE_CODE", this.provinceCode);
		mapOrder.put("CITY_CODE", this.cityCode);
		mapOrder.put("COUNTY_CODE", this.countyCode);
		mapOrder.put("RECEIVE_ADDRESS", this.receiveAddress);
		mapOrder.put("RECEIVE_MOBILE", this.receiveMobile);
		mapOrder.put("RECEIVE_TEL", this.receiverTel);
		mapOrder.put("RECEIVE_EMAIL", this.receiveEmail);
		mapOrder.put("INVOICE_TYPE", this.invoiceType);
		mapOrder.put("INVOICE_TITLE", this.invoiceTitle);
		mapOrder.put("INVOICE_REMARK", this.invoiceRemark);
		mapOrder.put("LABEL_IDS", this.labelIds);
		// Weight and quantity are plain string conversions without rounding.
		mapOrder.put("GOODS_WEIGHT", this.goodsWeight+"");
		mapOrder.put("PURCHASE_AMOUNT", StringUtil.toDoubleNoE(purchaseAmount,2));
		mapOrder.put("MARKET_AMOUNT",  StringUtil.toDoubleNoE(this.marketAmount,2));
		mapOrder.put("SHOP_AMOUNT",  StringUtil.toDoubleNoE(this.shopAmount,2));
		mapOrder.put("SHOP_AMOUNT1",  Orders.toDouble(this.shopAmount1));
		mapOrder.put("SHOP_AMOUNT2",    StringUtil.toDoubleNoE(this.shopAmount2,2));
		mapOrder.put("SHOP_AMOUNT3",  StringUtil.toDoubleNoE(this.shopAmount3,2));
		mapOrder.put("FACT_AMOUNT",  Orders.toDouble(this.factAmount));
		mapOrder.put("LOGISTICS_AMOUNT",   StringUtil.toDoubleNoE(this.logisticsAmount,2));
		mapOrder.put("FAVORABLE_BASE",  StringUtil.toDoubleNoE(this.favorableBase,2));
		mapOrder.put("FAVORABLE_AMOUNT",  StringUtil.toDoubleNoE(this.favorableAmount,3));
		mapOrder.put("FAVORABLE_DESC", this.favorableDesc);
		mapOrder.put("GOODS_POINT",  StringUtil.toDoubleNoE(this.goodsPoint,2));
		mapOrder.put("LEVEL_POINT",  StringUtil.toDoubleNoE(this.levelPoint,2));
		mapOrder.put("ORDER_AMOUNT1",   Orders.toDouble(this.orderAmount1));
		mapOrder.put("ORDER_AMOUNT2",   StringUtil.toDoubleNoE(this.orderAmount2,2));
		mapOrder.put("ORDER_AMOUNT3",  StringUtil.toDoubleNoE(this.orderAmount3,2));
		mapOrder.put("QUANTITY", this.quantity+"");
		mapOrder.put("ORDER_SERVICE_AMOUNT", StringUtil.toDoubleNoE(orderServiceAmount,2));
		mapOrder.put("ORDER_SERVICE_IDS", orderServiceIds);
		mapOrder.put("ORDER_SERVICE_DESC", orderServiceDesc);
		// Concatenation turns a null promotionId into the text "null" rather than leaving the
		// entry empty.
		mapOrder.put("PROMOTION_ID", this.promotionId+"");
		return mapOrder;
	}

	/**
	 * 计算订单级别的优惠方案，判断是否满足优惠方案的要求并赋给相应的赠品
	 */
	private void calOrderPromotion() {
		// 设置订单层的优惠方案(满减送)，如果订单层的已经有选定的优惠方案，则不再选取
		setOrderOptimalPromotion();
		// 计算订单层促销
		String existsPromotionId = this.getValue("PROMOTION_ID");
		// The recorded id list is captured before execution; when containsId finds the chosen
		// promotion's id in it, the gift, add-purchase and description steps below are skipped.
		if(existsPromotionId == null) existsPromotionId = "";
		for (Cargo cargo : this.lisCargo) {
			if(cargo.getPromotion() != null && cargo.getPromotion() instanceof PromotionXSDZCargo){
				PromotionXSDZCargo promotion = (PromotionXSDZCargo)cargo.getPromotion();
			}
		}
		
		// Only a chosen PromotionMJS is executed against the order here.
		if(this.promotion != null && this.promotion instanceof PromotionMJS){
			((PromotionMJS)this.promotion).execute(this);
		}
	
		// 如果发生了促销活动，则要生成赠品，保存赠品和保存促销信息
		if(getPromotion() != null && getPromotion() instanceof PromotionMJS && !containsId(existsPromotionId, getPromotion().getId())){
			PromotionMJS promotionMJS = (PromotionMJS)getPromotion();
			// The description starts with the promotion name and a colon; gift, reduction and
			// free-shipping parts are appended, and it closes with a semicolon.
			String promotionDesc = promotionMJS.getPromotionName() + ":";
			if(StringUtil.isNotEmpty(promotionMJS.getGifts())){
				// Each gift entry is a cargo id with an optional count after a colon: "G1:2" gives
				// two of G1, while "G2" or an unreadable count gives one.
				List<String> lisGifts = StringUtil.split(promotionMJS.getGifts());
				for (String strGiftsInfo : lisGifts) {
					String strGifts = "";
					int nGifts = 1;
					String[] strGiftsArray = strGiftsInfo.split(":");
					strGifts = strGiftsArray[0];
					if(strGiftsArray.length > 1) nGifts = StringUtil.toInt(strGiftsArray[1], 1);
					Map<String, Object> mapParam = new HashMap<String, Object>();
					mapParam.put("method", "getCargoInfo");
					mapParam.put("BIZ_ID", strGifts);
					// The lookup asks for one unit with rules off; the real count is set on the
					// returned map afterwards.
					mapParam.put("QUANTITY", "1");
					mapParam.put("EXEC_RULE", "false");
					Map mapCargo = null;
					try {
						mapCargo = RDPUtil.execBaseBizService("GoodsProviderService", mapParam);
					} catch (Exception ex) {
						// A failed lookup is treated like an empty result, and that gift is
						// skipped.
						mapCargo = null;
					}
					if(mapCargo != null && !mapCargo.isEmpty()){
						// Gift lines carry a token fact amount of 0.0001, a zero favorable base
						// and IS_GIFTS D00002, then enter lisCargo through addCargo like any other
						// line.
						mapCargo.put("FACT_AMOUNT", "0.0001");
						mapCargo.put("FAVORABLE_BASE", "0");
						mapCargo.put("QUANTITY", nGifts+"");
						mapCargo.put("IS_GIFTS", "D00002");
						ECMap<String, String> mapCargoInfo = new ECMap<String, String>();
						// Copied into an ECMap of strings because addCargo takes a String-keyed
						// map.
						MapUtil.mergeMap(mapCargoInfo,mapCargo);
						addCargo(mapCargoInfo);
						promotionDesc += "赠品:"+mapCargo.get("CARGO_NAME")+" "+nGifts+"件 ";
					}
				}
			}
			
			// Add-purchase offers do not become cargo lines; they go to the add-purchase list with
			// the offer's PURCHASE_CONDITION as fact amount, its own quantity and IS_GIFTS D00003.
			List<Map<String,String>> purchaseCargoList =promotionMJS.getAddPurchaseCargos();
			if(CollectionUtils.isNotEmpty(purchaseCargoList)){
				for (Map<String, String> cargosMap : purchaseCargoList) {
					Map<String, Object> mapParam = new HashMap<String, Object>();
					mapParam.put("method", "getCargoInfo");
					mapParam.put("BIZ_ID", cargosMap.get("CARGO_ID"));
					mapParam.put("QUANTITY", "1");
					mapParam.put("EXEC_RULE", "false");
					Map mapCargo = null;
					try {
						mapCargo = RDPUtil.execBaseBizService("GoodsProviderService", mapParam);
					} catch (Exception ex) {
						mapCargo = null;
					}
					if(mapCargo != null && !mapCargo.isEmpty()){
						mapCargo.put("FACT_AMOUNT", cargosMap.get("PURCHASE_CONDITION"));
						mapCargo.put("QUANTITY", cargosMap.get("QUANTITY"));
						mapCargo.put("IS_GIFTS", "D00003");
						ECMap<String, String> mapCargoInfo = new ECMap<String, String>();
						MapUtil.mergeMap(mapCargoInfo,mapCargo);
						// Set after the merge, so the offer's PURCHASE_EXTRAGIFTS_ID takes
						// precedence over any BIZ_ID from the lookup result.
						mapCargoInfo.put("BIZ_ID", cargosMap.get("PURCHASE_EXTRAGIFTS_ID"));
						addPurchaseGifts(mapCargoInfo);
						LOG.debug("addPurchaseGiftsList数据:"+this.addPurchaseGiftsList);
					}
				}
			}
			
			if(promotionMJS.getMinus() > 0){
				promotionDesc += " 满减-"+promotionMJS.getMinus()+"元";
			}
			// Free shipping zeroes the logistics fee, which toMap then writes out.
			if(promotionMJS.isNoPoStage()) {
				setLogisticsAmount(0D);
				promotionDesc += " 免邮费";
			}
			promotionDesc += ";";
			addPromotionLabelIds(promotionMJS.getLabelId());
			
			String promotionId = this.getValue("PROMOTION_ID");
			// The id and description are appended, not replaced: an existing "P1" with new id P2
			// becomes "P1,P2", and the descriptions are joined by a comma the same way.
			if(promotionId == null || !containsId(promotionId, promotionMJS.getId())){
				if(StringUtil.isEmpty(promotionId)){
					this.setValue("PROMOTION_ID", promotionMJS.getId());
					this.setValue("PROMOTION_DESC", promotionDesc);
				}else{
					this.setValue("PROMOTION_ID", promotionId+","+promotionMJS.getId());
					this.setValue("PROMOTION_DESC", this.getValue("PROMOTION_DESC")+","+promotionDesc);
				}
			}
		}
	}

	/**
	 * 订单尚未选定促销方案时，从候选方案中选出满足条件的满减送方案及推荐方案
	 */
	private void setOrderOptimalPromotion() {
		// Runs only when getPromotion returns null, so a promotion already chosen is kept. Picks
		// the reachable PromotionMJS with the highest condition and the unreachable one with the
		// lowest, e.g. base 250 and conditions 100, 200, 300, 500 give 200 as chosen and 300 as
		// recommended; on equal conditions the earlier candidate wins.
		if(getPromotion() == null && getLisPromotion().size() >= 1){
			PromotionMJS promotion = null;
			PromotionMJS recommPromotion = null;
			for (Promotion curPromotion : getLisPromotion()) {
				// Each candidate is measured on its own scoped base, computed before the type
				// check, so other promotion types are measured and then skipped.
				int theFavorableBase = (int)(this.getFavorableBase(curPromotion)+0.001D);
				if(!(curPromotion instanceof PromotionMJS)) continue;
				PromotionMJS curPromotionMJS = (PromotionMJS) curPromotion;
				int nMaxCondition = 0;
				int nMinCondition = 999999999;
				if(promotion != null) nMaxCondition = promotion.getCondition();
				if(recommPromotion != null) nMinCondition = recommPromotion.getCondition();
				if(curPromotionMJS.getCondition() <= theFavorableBase && curPromotionMJS.getCondition() > nMaxCondition){
					promotion = curPromotionMJS;
				}
				if(curPromotionMJS.getCondition() > theFavorableBase && curPromotionMJS.getCondition() < nMinCondition){
					recommPromotion = curPromotionMJS;
				}
			}
			// Both are set even when null; when every condition is above the base, no promotion is
			// chosen and only a recommendation remains.
			setPromotion(promotion);
			setRecommPromotion(recommPromotion);
		}
	}
}
