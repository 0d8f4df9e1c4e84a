package com.sylanix.ecservice.drools;

import com.sylanix.rdp.common.service.RDPUtil;
import com.sylanix.rdp.common.util.StringUtil;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * [功能描述] 购物车中每一条商品信息<p>
 */
public class Cargo extends ECBaseFact {

	/**
	 * 构造方法
	 */
	public Cargo() {
	}

	/**
	 * 构造方法
	 * 
	 * @param id   id
	 */
	public Cargo(String id) {
		super(id);
	}

	/**
	 * 货品编号
	 */
	private String cargoNum;

	/**
	 * 获取  货品编号
	 * 
	 * @return 货品编号
	 */
	public String getCargoNum() {
		return cargoNum;
	}

	/**
	 * 设置 货品编号
	 * 
	 * @param cargoNum   货品编号
	 */
	public void setCargoNum(String cargoNum) {
		this.cargoNum = cargoNum;
	}

	/**
	 * 商品货号
	 */
	private String cargoNo;

	/**
	 * 获取  商品货号
	 * 
	 * @return 商品货号
	 */
	public String getCargoNo() {
		return cargoNo;
	}

	/**
	 * 设置 商品货号
	 * 
	 * @param cargoNo   商品货号
	 */
	public void setCargoNo(String cargoNo) {
		this.cargoNo = cargoNo;
	}

	/**
	 * 货品名称
	 */
	private String cargoName;

	/**
	 * 获取  货品名称
	 * 
	 * @return 货品名称
	 */
	public String getCargoName() {
		return cargoName;
	}

	/**
	 * 设置 货品名称
	 * 
	 * @param cargoName   货品名称
	 */
	public void setCargoName(String cargoName) {
		this.cargoName = cargoName;
	}

	/**
	 * 货品条码
	 */
	private String cargoNumber;

	/**
	 * 获取  货品条码
	 * 
	 * @return 货品条码
	 */
	public String getCargoNumber() {
		return cargoNumber;
	}

	/**
	 * 设置 货品条码
	 * 
	 * @param cargoNumber   货品条码
	 */
	public void setCargoNumber(String cargoNumber) {
		this.cargoNumber = cargoNumber;
	}

	/**
	 * 货品标签
	 */
	private String labelIds;

	/**
	 * 获取  货品标签
	 * 
	 * @return 货品标签
	 */
	public String getLabelIds() {
		return labelIds;
	}

	/**
	 * 设置 货品标签
	 * 
	 * @param labelIds   货品标签
	 */
	public void setLabelIds(String labelIds) {
		this.labelIds = labelIds;
	}

	/**
	 * 销售类型
	 */
	private String saleType;

	/**
	 * 获取  销售类型
	 * 
	 * @return 销售类型
	 */
	public String getSaleType() {
		return saleType;
	}

	/**
	 * 设置 销售类型
	 * 
	 * @param saleType   销售类型
	 */
	public void setSaleType(String saleType) {
		this.saleType = saleType;
	}

	/**
	 * 货品所属店铺ID
	 */
	private String storeId;

	/**
	 * 获取  货品所属店铺ID
	 * 
	 * @return 货品所属店铺ID
	 */
	public String getStoreId() {
		return storeId;
	}

	/**
	 * 设置 货品所属店铺ID
	 * 
	 * @param storeId   货品所属店铺ID
	 */
	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	/**
	 * 店铺名称
	 */
	private String storeName;

	/**
	 * 获取  店铺名称
	 * 
	 * @return 店铺名称
	 */
	public String getStoreName() {
		return storeName;
	}

	/**
	 * 设置 店铺名称
	 * 
	 * @param storeName   店铺名称
	 */
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	/**
	 * 品牌ID
	 */
	private String brandId;

	/**
	 * 获取  品牌ID
	 * 
	 * @return 品牌ID
	 */
	public String getBrandId() {
		return brandId;
	}

	/**
	 * 设置 品牌ID
	 * 
	 * @param brandId   品牌ID
	 */
	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	/**
	 * 品牌名称
	 */
	private String brandName;

	/**
	 * 获取  品牌名称
	 * 
	 * @return 品牌名称
	 */
	public String getBrandName() {
		return brandName;
	}

	/**
	 * 设置 品牌名称
	 * 
	 * @param brandName   品牌名称
	 */
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}

	/**
	 * 商品分类
	 */
	private String goodsClassId;

	/**
	 * 获取  商品分类
	 * 
	 * @return 商品分类
	 */
	public String getGoodsClassId() {
		return goodsClassId;
	}

	/**
	 * 设置 商品分类
	 * 
	 * @param goodsClassId   商品分类
	 */
	public void setGoodsClassId(String goodsClassId) {
		this.goodsClassId = goodsClassId;
	}

	/**
	 * 商品分类列表(分类ID以逗点隔开)
	 */
	private String goodsClassIdS;

	/**
	 * 获取  商品分类列表(分类ID以逗点隔开)
	 * 
	 * @return 商品分类列表(分类ID以逗点隔开)
	 */
	public String getGoodsClassIdS() {
		return goodsClassIdS;
	}

	/**
	 * 设置 商品分类列表(分类ID以逗点隔开)
	 * 
	 * @param goodsClassIdS   商品分类列表(分类ID以逗点隔开)
	 */
	public void setGoodsClassIdS(String goodsClassIdS) {
		this.goodsClassIdS = goodsClassIdS;
	}

	/**
	 * 商品分类名称
	 */
	private String goodsClassName;

	/**
	 * 获取  商品分类名称
	 * 
	 * @return 商品分类名称
	 */
	public String getGoodsClassName() {
		return goodsClassName;
	}

	/**
	 * 设置 商品分类名称
	 * 
	 * @param goodsClassName   商品分类名称
	 */
	public void setGoodsClassName(String goodsClassName) {
		this.goodsClassName = goodsClassName;
	}

	/**
	 * 商品对应业务分类
	 */
	private String gcType;

	/**
	 * 获取  商品对应业务分类
	 * 
	 * @return 商品对应业务分类
	 */
	public String getGcType() {
		return gcType;
	}

	/**
	 * 设置 商品对应业务分类
	 * 
	 * @param gcType   商品对应业务分类
	 */
	public void setGcType(String gcType) {
		this.gcType = gcType;
	}

	/**
	 * 商品ID
	 */
	private String goodsId;

	/**
	 * 获取  商品ID
	 * 
	 * @return 商品ID
	 */
	public String getGoodsId() {
		return goodsId;
	}

	/**
	 * 设置 商品ID
	 * 
	 * @param goodsId   商品ID
	 */
	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * 商品名称
	 */
	private String goodsName;

	/**
	 * 获取  商品名称
	 * 
	 * @return 商品名称
	 */
	public String getGoodsName() {
		return goodsName;
	}

	/**
	 * 设置 商品名称
	 * 
	 * @param goodsName   商品名称
	 */
	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	/**
	 * 商品重量
	 */
	private double goodsWeight;

	/**
	 * 获取  商品重量
	 * 
	 * @return 商品重量
	 */
	public double getGoodsWeight() {
		return goodsWeight;
	}

	/**
	 * 设置 商品重量
	 * 
	 * @param goodsWeight   商品重量
	 */
	public void setGoodsWeight(double goodsWeight) {
		this.goodsWeight = goodsWeight;
	}

	/**
	 * 商品关键词
	 */
	private String goodsKeywords;

	/**
	 * 获取  商品关键词
	 * 
	 * @return 商品关键词
	 */
	public String getGoodsKeywords() {
		return goodsKeywords;
	}

	/**
	 * 设置 商品关键词
	 * 
	 * @param goodsKeywords   商品关键词
	 */
	public void setGoodsKeywords(String goodsKeywords) {
		this.goodsKeywords = goodsKeywords;
	}

	/**
	 * 是否实物
	 */
	private boolean isReal = false;

	/**
	 * 获取  是否实物
	 * 
	 * @return 是否实物
	 */
	public boolean isReal() {
		return isReal;
	}

	/**
	 * 设置 是否实物
	 * 
	 * @param isReal   是否实物
	 */
	public void setReal(boolean isReal) {
		this.isReal = isReal;
	}

	/**
	 * 是否直接上架
	 */
	private boolean isOnSale = false;

	/**
	 * 获取  是否直接上架
	 * 
	 * @return 是否直接上架
	 */
	public boolean isOnSale() {
		return isOnSale;
	}

	/**
	 * 设置 是否直接上架
	 * 
	 * @param isOnSale   是否直接上架
	 */
	public void setOnSale(boolean isOnSale) {
		this.isOnSale = isOnSale;
	}

	/**
	 * 开始时间
	 */
	private Date startDate;

	/**
	 * 获取  开始时间
	 * 
	 * @return 开始时间
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * 设置 开始时间
	 * 
	 * @param startDate   开始时间
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * 结束时间
	 */
	private Date endDate;

	/**
	 * 获取  结束时间
	 * 
	 * @return 结束时间
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * 设置 结束时间
	 * 
	 * @param endDate   结束时间
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * 进货价
	 */
	private double purchasePrice;

	/**
	 * 获取  进货价
	 * 
	 * @return 进货价
	 */
	public double getPurchasePrice() {
		return purchasePrice;
	}

	/**
	 * 设置 进货价
	 * 
	 * @param purchasePrice   进货价
	 */
	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	/**
	 * 市场价
	 */
	private double marketPrice;

	/**
	 * 获取  市场价
	 * 
	 * @return 市场价
	 */
	public double getMarketPrice() {
		return marketPrice;
	}

	/**
	 * 设置 市场价
	 * 
	 * @param marketPrice   市场价
	 */
	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	/**
	 * 销售价
	 */
	private double shopPrice;

	/**
	 * 获取  销售价
	 * 
	 * @return 销售价
	 */
	public double getShopPrice() {
		return shopPrice;
	}

	/**
	 * 设置 销售价
	 * 
	 * @param shopPrice  销售价
	 */
	public void setShopPrice(double shopPrice) {
		this.shopPrice = shopPrice;
	}

	/**
	 * 预留价1
	 */
	private double shopPrice1;

	/**
	 * 获取  预留价1
	 * 
	 * @return 预留价1
	 */
	public double getShopPrice1() {
		return shopPrice1;
	}

	/**
	 * 设置 预留价1
	 * 
	 * @param shopPrice1   预留价1
	 */
	public void setShopPrice1(double shopPrice1) {
		this.shopPrice1 = shopPrice1;
	}

	/**
	 * 预留价2
	 */
	private double shopPrice2;

	/**
	 * 获取  预留价2
	 * 
	 * @return 预留价2
	 */
	public double getShopPrice2() {
		return shopPrice2;
	}

	/**
	 * 设置 预留价2
	 * 
	 * @param shopPrice2   预留价2
	 */
	public void setShopPrice2(double shopPrice2) {
		this.shopPrice2 = shopPrice2;
	}

	/**
	 * 预留价3
	 */
	private double shopPrice3;

	/**
	 * 获取  预留价3
	 * 
	 * @return 预留价3
	 */
	public double getShopPrice3() {
		return shopPrice3;
	}

	/**
	 * 设置 预留价3
	 * 
	 * @param shopPrice3   预留价3
	 */
	public void setShopPrice3(double shopPrice3) {
		this.shopPrice3 = shopPrice3;
	}

	/**
	 * 购买所获得的积分数
	 */
	private double goodsPoint;

	/**
	 * 获取  购买所获得的积分数
	 * 
	 * @return 购买所获得的积分数
	 */
	public double getGoodsPoint() {
		return goodsPoint;
	}

	/**
	 * 设置 购买所获得的积分数
	 * 
	 * @param goodsPoint   购买所获得的积分数
	 */
	public void setGoodsPoint(double goodsPoint) {
		this.goodsPoint = goodsPoint;
	}

	/**
	 * 价格等级点
	 */
	private double levelPoint;

	/**
	 * 获取  价格等级点
	 * 
	 * @return 价格等级点
	 */
	public double getLevelPoint() {
		return levelPoint;
	}

	/**
	 * 设置 价格等级点
	 * 
	 * @param levelPoint   价格等级点
	 */
	public void setLevelPoint(double levelPoint) {
		this.levelPoint = levelPoint;
	}

	/**
	 * 参数值(拥有业务属性的参数类型才有值，参数值以JSON方式存储)
	 */
	private String paramValues;

	/**
	 * 获取  参数值(拥有业务属性的参数类型才有值，参数值以JSON方式存储)
	 * 
	 * @return 参数值(拥有业务属性的参数类型才有值，参数值以JSON方式存储)
	 */
	public String getParamValues() {
		return paramValues;
	}

	/**
	 * 设置 参数值(拥有业务属性的参数类型才有值，参数值以JSON方式存储)
	 * 
	 * @param paramValues   参数值(拥有业务属性的参数类型才有值，参数值以JSON方式存储)
	 */
	public void setParamValues(String paramValues) {
		this.paramValues = paramValues;
	}

	/**
	 * 实际金额(应收/应付)
	 */
	private double factAmount;

	/**
	 * 获取  实际金额(应收/应付)
	 * 
	 * @return 实际金额(应收/应付)
	 */
	public double getFactAmount() {
		if(factAmount <=0 ){
			// The amount is cached in the field and only recomputed while it is zero or negative.
			// initData loads -1 when FACT_AMOUNT is absent, which forces a recompute. After a
			// positive value is stored, later changes to price, quantity or discounts leave it
			// unchanged until setFactAmount is given a value of zero or less. Example: shopPrice
			// 50, quantity 2, favorableScale 90, favorableAmount 5 gives 50*2*0.9 - 5*2 = 80.
			factAmount = shopPrice * quantity * (this.favorableScale/100) - (this.favorableAmount * quantity);
		}
		// If the discounts push the total to zero or below, the undiscounted shopPrice * quantity
		// is used instead. With a zero price the field stays at or below zero, so the next call
		// recomputes it.
		if(factAmount <=0){
			factAmount = shopPrice * quantity;
		}
		// The value is rounded to two decimals for the return value only. The cached field keeps
		// full precision.
		DecimalFormat df1 = new DecimalFormat("#0.00");
		return Double.parseDouble(df1.format(factAmount));
	}

	/**
	 * 设置 实际金额(应收/应付)
	 * 
	 * @param factAmount   实际金额(应收/应付)
	 */
	public void setFactAmount(double factAmount) {
		this.factAmount = factAmount;
	}

	/**
	 * 货品的优惠金额
	 */
	private double favorableAmount = 0;

	/**
	 * 获取  货品的优惠金额
	 * 
	 * @return 货品的优惠金额
	 */
	public double getFavorableAmount() {
		return favorableAmount;
	}

	/**
	 * 设置 货品的优惠金额
	 * 
	 * @param favorableAmount   货品的优惠金额
	 */
	public void setFavorableAmount(double favorableAmount) {
		this.favorableAmount = favorableAmount;
	}

	/**
	 * 货品的优惠百分比
	 */
	private double favorableScale = 100;

	/**
	 * 获取  货品的优惠百分比
	 * 
	 * @return 货品的优惠百分比
	 */
	public double getFavorableScale() {
		return favorableScale;
	}

	/**
	 * 设置 货品的优惠百分比
	 * 
	 * @param favorablePer   货品的优惠百分比
	 */
	public void setFavorableScale(double favorablePer) {
		this.favorableScale = favorablePer;
	}

	/**
	 * 货品优惠基数
	 */
	private double favorableBase = -1;

	/**
	 * 获取  货品优惠基数
	 * 
	 * @return 货品优惠基数
	 */
	public double getFavorableBase() {
		// -1 marks the base as unset. Both the field default and initData use it. The first read
		// fixes the base at the fact amount of that moment.
		if(favorableBase == -1){
			favorableBase = getFactAmount();
		}
		return favorableBase;
	}
	
	/**
	 * 货品优惠基数
	 * 
	 * @return 货品优惠基数
	 */
	public double getFavorableBase(List<PromotionScope> lisPromotionScopeCargo,List<PromotionScope> lisPromotionScopeBrand,List<PromotionScope> lisPromotionGoodsClass) {
		// 优惠范围限制检查
		// 货品范围
		boolean isScopeCargo = false;
		// A null or empty scope list places no restriction on that dimension. All three dimensions
		// must match for the base to count.
		if (lisPromotionScopeCargo != null && lisPromotionScopeCargo.size() > 0) {
			for (PromotionScope promotionScope : lisPromotionScopeCargo) {
				if (this.getId().equals(promotionScope.getBizId())) {
					isScopeCargo = true;
					break;
				}
			}
		} else
			isScopeCargo = true;
		// 品牌范围
		boolean isScopeBrand = false;
		if (lisPromotionScopeBrand != null && lisPromotionScopeBrand.size() > 0) {
			for (PromotionScope promotionScope : lisPromotionScopeBrand) {
				// A cargo without a brand never matches a non-empty brand scope.
				if (this.getBrandId() != null && this.getBrandId().equals(promotionScope.getBizId())) {
					isScopeBrand = true;
					break;
				}
			}
		} else
			isScopeBrand = true;
		// 商品分类范围
		boolean isScopeGoodsClass = false;
		if (lisPromotionGoodsClass != null && lisPromotionGoodsClass.size() > 0) {
			for (PromotionScope promotionScope : lisPromotionGoodsClass) {
				// The comma-separated class list is searched for whole ids.
				if (this.getGoodsClassIdS() != null && containsId(this.getGoodsClassIdS(), promotionScope.getBizId())) {
					isScopeGoodsClass = true;
					break;
				}
			}
		} else
			isScopeGoodsClass = true;
		if (isScopeCargo && isScopeBrand && isScopeGoodsClass) {
			return getFavorableBase();
		} else {
			return 0d;
		}
	}
	
	/**
	 * 设置 货品优惠基数
	 * 
	 * @param favorableBase   货品优惠基数
	 */
	public void setFavorableBase(double favorableBase) {
		this.favorableBase = favorableBase;
	}

	/**
	 * 优惠描述
	 */
	private String favorableDesc = "";

	/**
	 * 获取  优惠描述
	 * 
	 * @return 优惠描述
	 */
	public String getFavorableDesc() {
		return favorableDesc;
	}

	/**
	 * 设置 优惠描述
	 * 
	 * @param favorableDesc   优惠描述
	 */
	public void setFavorableDesc(String favorableDesc) {
		this.favorableDesc = favorableDesc;
	}
	
	/**
	 * 购买数量
	 */
	private int quantity = 1;

	/**
	 * 获取  购买数量
	 * 
	 * @return 购买数量
	 */
	public int getQuantity() {
		return quantity;
	}

	/**
	 * 设置 购买数量
	 * 
	 * @param quantity   购买数量
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * 赠送数量
	 */
	private int presentQuantity = 1;

	/**
	 * 获取  赠送数量
	 * 
	 * @return 赠送数量
	 */
	public int getPresentQuantity() {
		return presentQuantity;
	}

	/**
	 * 设置 赠送数量
	 * 
	 * @param presentQuantity   赠送数量
	 */
	public void setPresentQuantity(int presentQuantity) {
		this.presentQuantity = presentQuantity;
	}

	/**
	 * url链接信息
	 */
	private String linkURL;

	/**
	 * 图片ID
	 */
	private String pictureId;

	/**
	 * 品牌信息
	 */
	private Brand brand;
	
	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	/**
	 * 店铺信息
	 */
	private Store store;

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	/**
	 * 购物车中加入当前货品时间 
	 */
	private Date addTime;
	
	/**
	 * 获取  购物车中加入当前货品时间 
	 * 
	 * @return 购物车中加入当前货品时间 
	 */
	public Date getAddTime() {
		// An unset add time is stamped with the time of the first read and stays fixed after that.
		if (addTime == null) {
			addTime = new Date();
		}
		return addTime;
	}

	/**
	 * 设置 购物车中加入当前货品时间 
	 * 
	 * @param addTime  购物车中加入当前货品时间 
	 */
	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}
	
	/**
     * 购物车中 符合一种优惠后的 货品以优惠为单位分组
     */
    private String promotionId;
    
    /**
     * 获取  符合一种优惠后的 货品以优惠为单位分组
     * 
     * @return 符合一种优惠后的 货品以优惠为单位分组
     */
    public String getPromotionId() {
        return promotionId;
    }

    /**
     * 设置 符合一种优惠后的 货品以优惠为单位分组
     * 
     * @param promotionId   符合一种优惠后的 货品以优惠为单位分组
     */
    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    /**
	 * 运输方式
	 */
    private String transportType;
    
    private Stock stock;
    
    public Stock getStock() {
		return stock;
	}

	public void setStock(Stock stock) {
		this.stock = stock;
	}
	
	/**
	 * 购物车中货品是否被选中
	 */
	private String isChosed;
	
	/**
	 * 获取  购物车中货品是否被选中
	 * 
	 * @return 购物车中货品是否被选中
	 */
	public String getIsChosed() {
        return isChosed;
    }

	/**
	 * 设置  购物车中货品是否被选中
	 * 
	 * @param isChosed  购物车中货品是否被选中
	 */
    public void setIsChosed(String isChosed) {
        this.isChosed = isChosed;
    }

    /**
     * 购物车中适用优惠处理
     * 
     * @param thePromotion thePromotion
     */
    public void addPromotion(Promotion thePromotion) {
        // Removing before adding moves the promotion to the end of lisPromotion without adding a
        // duplicate entry.
        lisPromotion.remove(thePromotion);   // 将已经符合的优惠删除重新加入
		lisPromotion.add(thePromotion);
		boolean bReplace = false;
		// A condition promotion applies only once quantity reaches its condition. Among those that
		// apply, the larger condition wins. One not yet reached is kept in recommPromotion when
		// its condition is the smallest unmet one seen. Only condition promotions are ever stored
		// there, which the casts below rely on.
		if (promotion != null) {
			if (thePromotion instanceof PromotionXSDZCargoCondition) {
				int nCondition = ((PromotionXSDZCargoCondition) thePromotion).getPromotionCondition();
				if (nCondition <= quantity) {
					if (promotion instanceof PromotionXSDZCargoCondition) { //当前优惠有较新的满足条件的优惠存在
						if (nCondition > ((PromotionXSDZCargoCondition) promotion).getPromotionCondition()) {
							bReplace = true;
						}
					} else {
						bReplace = true;
					}
				} else {
					if (recommPromotion == null || nCondition < ((PromotionXSDZCargoCondition) recommPromotion).getPromotionCondition()) {
						recommPromotion = thePromotion;
					}
				}
			} else {
				// A plain cargo promotion displaces anything except an active condition promotion.
				if (thePromotion instanceof PromotionXSDZCargo) {
					if (!(promotion instanceof PromotionXSDZCargoCondition)) { //当前优惠不满足,最优惠存在
						bReplace = true;
					}
				} else {
					// Other promotions replace the current one only when it is not a cargo
					// promotion and the new one gives a larger discount at the current shopPrice.
					if (!(promotion instanceof PromotionXSDZCargo)) {
						if (((PromotionXSDZ) thePromotion).getFavorableAmount(shopPrice) > ((PromotionXSDZ) promotion).getFavorableAmount(shopPrice)) {
							bReplace = true;
						}
					}
				}
			}
		} else {
			if (thePromotion instanceof PromotionXSDZCargoCondition) {
				int nCondition = ((PromotionXSDZCargoCondition) thePromotion).getPromotionCondition();
				if (nCondition <= quantity) {
					bReplace = true;
				} else {
					if (recommPromotion == null || nCondition < ((PromotionXSDZCargoCondition) recommPromotion).getPromotionCondition()) {
						recommPromotion = thePromotion;
					}
				}
			} else {
				bReplace = true;
			}
		}		
		// The previous promotion's effect is undone by applying its arithmetic in reverse. This is
		// exact only if quantity, shopPrice and that promotion's favorable value are unchanged
		// since it was applied.
		if (bReplace) {
            if(promotion != null){
            	PromotionXSDZ promotionXSDZ = (PromotionXSDZ) promotion;
            	// ECP301 is a fixed amount. The condition form spreads it over the purchased
            	// quantity, so 30 over 3 units adds 10 per unit. ECP303 only affects condition
            	// promotions. Any other type multiplies favorableScale.
            	if ("ECP301".equals(promotionXSDZ.getFavorableType())) {
					if (promotionXSDZ instanceof PromotionXSDZCargoCondition) {
						favorableAmount = favorableAmount - promotionXSDZ.getFavorableValue(this) / quantity;
					} else {
						favorableAmount = favorableAmount - promotionXSDZ.getFavorableValue(this);
					}
				} else if ("ECP303".equals(promotionXSDZ.getFavorableType())) {
					if (promotionXSDZ instanceof PromotionXSDZCargoCondition) {
						favorableAmount = favorableAmount - (100 - promotionXSDZ.getFavorableValue(this)) / 100 * shopPrice / quantity;
					}
				}else{
					favorableScale = favorableScale * 100 / promotionXSDZ.getFavorableValue(this);
				}
            }
            // Every promotion passed in must be a PromotionXSDZ, otherwise this cast throws.
            PromotionXSDZ selPromotionXSDZ = (PromotionXSDZ) thePromotion;
			if ("ECP301".equals(selPromotionXSDZ.getFavorableType())) {
				if (selPromotionXSDZ instanceof PromotionXSDZCargoCondition) {
					favorableAmount = favorableAmount + selPromotionXSDZ.getFavorableValue(this) / quantity;
				} else {
					favorableAmount = favorableAmount + selPromotionXSDZ.getFavorableValue(this);
				}
			} else if("ECP303".equals(selPromotionXSDZ.getFavorableType())){
				if (selPromotionXSDZ instanceof PromotionXSDZCargoCondition) {
					// Example: value 50, shopPrice 40, quantity 4 gives (100-50)/100*40/4 = 5 per
					// unit. Across four units that is 20, half the price of one unit.
					favorableAmount = favorableAmount + (100 - selPromotionXSDZ.getFavorableValue(this)) / 100 * shopPrice / quantity;
				}
			}else{
				// Scale starts at 100. Applying 80 gives 100*80/100 = 80, and undoing it gives
				// 80*100/80 = 100.
				favorableScale = favorableScale * selPromotionXSDZ.getFavorableValue(this) / 100;
			}
			promotion = selPromotionXSDZ;
		}
    }

	/**
	 * 初始化数据
	 * 
	 * @param mapData  mapData
	 */
	@Override
	public void initData(Map mapData) {
		
		super.initData(mapData);
		
		// Keeping the passed map lets toMap write back into the same object.
		this.map = mapData;
		
		// 货品编号
		cargoNum = (String)mapData.get("CARGO_NUM");
		// 商品货号
		cargoNo = (String)mapData.get("CARGO_NO");
		// 货品名称
		cargoName = (String)mapData.get("CARGO_NAME");
		// 货品条码
		cargoNumber = (String)mapData.get("CARGO_NUMBER");
		// 货品标签
		labelIds = (String)mapData.get("LABEL_IDS");
		// 销售类型
		saleType = (String)mapData.get("SALE_TYPE");
		// 货品所属店铺ID
		storeId = (String)mapData.get("STORE_ID");
		// 店铺名称
		storeName = (String)mapData.get("STORE_NAME");
		// 品牌ID
		brandId = (String)mapData.get("BRAND_ID");
		// 品牌名称
		brandName = (String)mapData.get("BRAND_NAME");
		// 商品分类
		goodsClassId = (String)mapData.get("GOODS_CLASS_ID");
		// 商品分类列表(分类ID以逗点隔开)
		goodsClassIdS = (String)mapData.get("GOODS_CLASS_IDS");
		// 商品分类名称
		goodsClassName = (String)mapData.get("GOODS_CLASS_NAME");
		//商品对应业务分类
		gcType = (String)mapData.get("GC_TYPE"); 
		// 商品ID
		goodsId = (String)mapData.get("GOODS_ID");
		// 商品名称
		goodsName = (String)mapData.get("GOODS_NAME");
		// 商品重量
		goodsWeight = StringUtil.toDouble(mapData.get("CARGO_WEIGHT") + "", 0D);
		// 商品关键词
		goodsKeywords = (String)mapData.get("GOODS_KEYWORDS");
		// 是否实物
		if ("D00002".equals((String) mapData.get("IS_REAL"))) {
			// Only D00002 sets the flag. Any other or missing value leaves the current value,
			// which is false for a new object.
			isReal = true;
		}
		// 是否直接上架
		if ("D00002".equals((String) mapData.get("IS_ON_SALE"))) {
			isOnSale = true;
		}
		// 开始时间
		startDate = StringUtil.strToDate((String)mapData.get("START_DATE"));
		// 结束时间
		endDate = StringUtil.strToDate((String)mapData.get("END_DATE"));
		// 加入购物车时间
		addTime = StringUtil.strToDate((String)mapData.get("ADD_TIME"));
		// 进货价
		purchasePrice = StringUtil.toDouble((String)mapData.get("PURCHASE_PRICE"), 0D);
		// 市场价
		marketPrice = StringUtil.toDouble((String)mapData.get("MARKET_PRICE"), 0D);
		// 销售价
		shopPrice = StringUtil.toDouble((String)mapData.get("SHOP_PRICE"), 0D);
		// 预留价1
		shopPrice1 = StringUtil.toDouble((String)mapData.get("SHOP_PRICE1"), 0D);
		// 预留价2
		shopPrice2 = StringUtil.toDouble((String)mapData.get("SHOP_PRICE2"), 0D);
		// 预留价3
		shopPrice3 = StringUtil.toDouble((String)mapData.get("SHOP_PRICE3"), 0D);
		// 购买所获得的积分数
		goodsPoint = StringUtil.toDouble((String)mapData.get("GOODS_POINT"), 0D);
		// 价格等级点
		levelPoint = StringUtil.toDouble((String)mapData.get("LEVEL_POINT"), 0D);
		// 参数值(拥有业务属性的参数类型才有值，参数值以JSON方式存储)
		paramValues = (String)mapData.get("PARAM_VALUES");
		// 购买数量
		if(StringUtil.isNotEmpty((String)mapData.get("QUANTITY"))){
			// Only a non-empty QUANTITY replaces the quantity. Otherwise it keeps its current
			// value, which is 1 for a new object. Note that presentQuantity falls back to 0 here,
			// while its field default is 1.
			quantity = StringUtil.toInt((String)mapData.get("QUANTITY"), 1);
		}
		// 赠送数量
		presentQuantity = StringUtil.toInt((String)mapData.get("PRESENT_QUANTITY"), 0);
		// 优惠基数
		favorableBase = StringUtil.toDouble((String)mapData.get("FAVORABLE_BASE"), -1D);
		// 实际金额(应收/应付)
		factAmount = StringUtil.toDouble((String)mapData.get("FACT_AMOUNT"), -1D);
		// 优惠金额
		favorableAmount = StringUtil.toDouble((String)mapData.get("FAVORABLE_AMOUNT"), 0D);
		// 优惠比例
		favorableScale = StringUtil.toDouble((String)mapData.get("FAVORABLE_SCALE"), 100D);
		// 优惠描述
		favorableDesc = (String)mapData.get("FAVORABLE_DESC");
		// A null description becomes empty so that later concatenation and parameter replacement
		// have a string.
		if (favorableDesc == null) {
			favorableDesc = "";
		}

		// 刷新品牌及店铺信息
		brand = new Brand(brandId);
		// Brand and store are rebuilt from the ids on every initData call, replacing any set
		// earlier, even when an id is null.
		brand.loadById();
		store = new Store(storeId);
		store.loadById();
		
		// url链接
		linkURL = (String)mapData.get("linkURL");
		
		// 图片ID
		pictureId = (String)mapData.get("PICTURE_ID");
		
		promotionId =(String) mapData.get("PROMOTION_ID");
		
		transportType = (String) mapData.get("TRANSPORT_TYPE");
		
		// Stock is carried in the map as an object, not a string, and toMap puts it back the same
		// way.
		stock = (Stock) mapData.get("Stock");
		
		isChosed = (String) mapData.get("IS_CHOSED");
	}

	/**
	 * 转换成Map对象
	 * 
	 * @return Map对象
	 */
	@Override
	public Map<String,String> toMap() {
		
		// 设置货品优惠信息
		setCargoPromotionDesc();
		
		// setCargoPromotionDesc runs first because it can change promotionId and map values that
		// are written out below.
		super.toMap();
		
		// This is the same map object handed to initData, so the caller's map is updated in place.
		Map<String, Object> mapData = this.map;
		
		// 货品ID
        mapData.put("CARGO_ID", id);
		// 货品编号
		mapData.put("CARGO_NUM", cargoNum);
		// 商品货号
		mapData.put("CARGO_NO", cargoNo);
		// 货品名称
		mapData.put("CARGO_NAME", cargoName);
		// 货品条码
		mapData.put("CARGO_NUMBER", cargoNumber);
		// 货品标签
		mapData.put("LABEL_IDS", labelIds);
		// 销售类型
		mapData.put("SALE_TYPE",saleType);
		// 货品所属店铺ID
		mapData.put("STORE_ID", storeId);
		// 店铺名称
		mapData.put("STORE_NAME", storeName);
		// 品牌ID
		mapData.put("BRAND_ID", brandId);
		// 品牌名称
		mapData.put("BRAND_NAME", brandName);
		// 商品分类
		mapData.put("GOODS_CLASS_ID", goodsClassId);
		// 商品分类列表(分类ID以逗点隔开)
		mapData.put("GOODS_CLASS_IDS", goodsClassIdS);
		// 商品分类名称
		mapData.put("GOODS_CLASS_NAME", goodsClassName);
		//商品对应业务分类
		mapData.put("GC_TYPE", gcType); 
		// 商品ID
		mapData.put("GOODS_ID", goodsId);
		// 商品名称
		mapData.put("GOODS_NAME", goodsName);
		// 商品重量
		mapData.put("CARGO_WEIGHT", goodsWeight + "");
		// 商品关键词
		mapData.put("GOODS_KEYWORDS", goodsKeywords);
		// 是否实物
		mapData.put("IS_REAL", "D00001");
		// D00002 means true and D00001 means false. The false code is written first and is
		// overwritten only when the flag is set.
		if (isReal) {
			mapData.put("IS_REAL", "D00002");
		}
		// 是否直接上架
		mapData.put("IS_ON_SALE", "D00001");
		if (isOnSale) {
			mapData.put("IS_ON_SALE", "D00002");
		}
		// 开始日期
		mapData.put("START_DATE", StringUtil.dateToStr(startDate));
		// 结束时间
		mapData.put("END_DATE", StringUtil.dateToStr(endDate));
		// 加入购物车时间
		mapData.put("ADD_TIME", StringUtil.dateToStr(getAddTime()));
		// 进货价
		mapData.put("PURCHASE_PRICE", StringUtil.toDoubleNoE(purchasePrice, 2));
		// 市场价
		mapData.put("MARKET_PRICE", StringUtil.toDoubleNoE(marketPrice, 2));
		// 销售价
		mapData.put("SHOP_PRICE", StringUtil.toDoubleNoE(shopPrice, 2));
		// 预留价1
		mapData.put("SHOP_PRICE1", StringUtil.toDoubleNoE(shopPrice1, 4));
		// 预留价2
		mapData.put("SHOP_PRICE2", StringUtil.toDoubleNoE(shopPrice2, 2));
		// 预留价3
		mapData.put("SHOP_PRICE3", StringUtil.toDoubleNoE(shopPrice3, 2));
		// 购买所获得的积分数
		mapData.put("GOODS_POINT", StringUtil.toDoubleNoE(goodsPoint, 2));
		// 价格等级点
		mapData.put("LEVEL_POINT", StringUtil.toDoubleNoE(levelPoint, 2));
		// 参数值(拥有业务属性的参数类型才有值，参数值以JSON方式存储)
		mapData.put("PARAM_VALUES", paramValues);
		// 实际金额
		mapData.put("FACT_AMOUNT", StringUtil.toDoubleNoE(getFactAmount(), 2));
		// 优惠基数
		mapData.put("FAVORABLE_BASE", StringUtil.toDoubleNoE(getFavorableBase(), 2));
		// 优惠金额
		mapData.put("FAVORABLE_AMOUNT", StringUtil.toDoubleNoE(favorableAmount, 2));
		// 优惠比例
		mapData.put("FAVORABLE_SCALE", StringUtil.toDoubleNoE(favorableScale, 2));
		// 优惠描述
		favorableDesc = StringUtil.replaceParam(favorableDesc, mapData);
		// Placeholders resolve against values already written above. Keys written after this line
		// still hold their earlier values. The substituted text replaces favorableDesc, so later
		// calls see no placeholders.
		mapData.put("FAVORABLE_DESC", favorableDesc);
		// 购买数量
		mapData.put("QUANTITY", quantity + "");
		// 赠送数量
		mapData.put("PRESENT_QUANTITY", presentQuantity + "");
		// U网页连接
		mapData.put("linkURL", linkURL);
		// 图片ID
		mapData.put("PICTURE_ID", pictureId);
		
		mapData.put("PROMOTION_ID", promotionId);
		
		mapData.put("TRANSPORT_TYPE", transportType) ; 
		
		mapData.put("Stock", stock);
		
		mapData.put("IS_CHOSED", isChosed);

		return this.map;
	}
    
    /**
     * 设置货品优惠信息
     */
    private void setCargoPromotionDesc() {
		
    	if (getPromotion() == null) {
    		return;
    	}
    	
    	if (!(getPromotion() instanceof PromotionXSDZ)) return;
    	
    	// 执行的订单优惠
    	PromotionXSDZ promotionXSDZ = (PromotionXSDZ) getPromotion();
    	String executePromotionId = getValue("EXECUTE_PROMOTION_ID");
    	if (executePromotionId == null) {
    		executePromotionId = "";
    	}
    	// EXECUTE_PROMOTION_ID records promotions already executed. toMap can run many times, and
    	// this check keeps the promotion from executing again. The lookup matches whole ids.
    	if (containsId(executePromotionId, promotionXSDZ.getId())) {	// 该方案已经执行了
    		return;
    	}
    	// 执行货品优惠
    	if (promotionXSDZ instanceof PromotionXSDZCargo) {    		
    		// 执行满赠／加价特惠等方案
    		Order order = null;
    		// Outside an Order parent the promotion is executed with a null order.
    		if (parent != null && parent instanceof Order) {
    			order = (Order) parent;
    		}
    		((PromotionXSDZCargo)promotion).execute(this,order);
    	}
    	// 商品标签附加
        addPromotionLabelIds(promotionXSDZ.getLabelId());
        // 商品优惠设置
    	String promotionId = getPromotionId();
    	// Promotion ids accumulate comma-separated, and their descriptions accumulate separated by
    	// ';'. The first entry is written without a separator.
    	if (promotionId == null || !containsId(promotionId, promotionXSDZ.getId())) {
    		if (StringUtil.isEmpty(promotionId)) {
    			// 普通优惠方案
        		setPromotionId(promotionXSDZ.getId());
        		setValue("PROMOTION_DESC",promotionXSDZ.getPromotionDesc(this)); 
        	} else {
        		// 以逗号分隔，存储所有的促销优惠
        		setPromotionId(promotionId + "," + promotionXSDZ.getId());
        		setValue("PROMOTION_DESC", getValue("PROMOTION_DESC")+";"+promotionXSDZ.getPromotionDesc(this));
        	}
    	}
    	// 已执行优惠方案
    	if (executePromotionId == null || !containsId(executePromotionId, promotionXSDZ.getId())) {
    		if (StringUtil.isEmpty(executePromotionId)) {        			
        		setValue("EXECUTE_PROMOTION_ID",promotionXSDZ.getId());
        	} else {
        		// 以逗号分隔，存储所有已执行的促销优惠
        		setValue("EXECUTE_PROMOTION_ID",executePromotionId + "," + promotionXSDZ.getId());
        	}
    	}
        
    	// 参加优惠标签
        String showPromotionLabelIds = getValue("SHOW_PROMOTION_LABEL_IDS");
		if (showPromotionLabelIds == null) {
			showPromotionLabelIds = "";
		}
		// Labels from every promotion in lisPromotion are collected, not only from the one
		// applied. Each label is added once.
		for (Promotion thePromotion : lisPromotion) {			
			// 参与活动标签
			if (!containsId(showPromotionLabelIds, thePromotion.getLabelId())) {
				if (showPromotionLabelIds.length() < 1) {
					showPromotionLabelIds = thePromotion.getLabelId();
				} else {
					showPromotionLabelIds += "," + thePromotion.getLabelId();
				}
			}
		}
        setValue("SHOW_PROMOTION_LABEL_IDS", showPromotionLabelIds);
    }

	/**
	 * 加载货品信息
	 */
	public void loadById() {

		try {
			
			Map<String, Object> mapParam = new HashMap();
			mapParam.put("method", "getCargoInfo");
			mapParam.put("BIZ_ID", getId());
			// The goods service is asked for this cargo by id, and its result map fills every
			// field through initData.
			Map<String, Object> mapData = RDPUtil.execBaseBizService("GoodsProviderService", mapParam);
			// 初始化数据
			initData(mapData);
			
		} catch (Exception e) {
			throw new RuntimeException("Failed to load cargo " + getId(), e);
		}
	}
	
	/**
	 * 获取 优惠查询基础信息
	 * 
	 * @return 优惠查询基础信息
	 */
	@Override
	public Map<String, String> getScopeBase() {
		Map<String, String> mapScope = new HashMap();
		// 品牌范围
		mapScope.put("BRAND", this.getBrandId());
		// 区域范围
		mapScope.put("CITY", this.getStore().getCityCode());
		// 商品分类范围
		mapScope.put("GOODS_CLASS", this.getGoodsClassId());
		// 货品优惠范围
		mapScope.put("CARGO", this.getId());
		// 店铺优惠范围
		mapScope.put("STORE", this.getStoreId());
		// 购买数量
        mapScope.put("QUANTITY", this.getQuantity()+"");
		return mapScope;
	}
	

}
