/*
 * Holds one promotion rule's validity window, labels and scope entries, and decides whether an
 * input falls within the rule. Scopes must be added through addScope, which keeps the flat list
 * and the per-type map in step; the isScope overloads then read the map through inScope. A check
 * passes only if now lies between startDate and endDate inclusive, and each scope type present in
 * both the input and the rule matches a configured scope. One path records the matched scope on an
 * ECBaseFact and accepts comma lists; the other writes label and discount values onto a Cargo and
 * accepts GOODS_CLASS prefixes.
 */
package com.sylanix.ecservice.drools;

import com.sylanix.ecservice.common.entity.CustomerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 营销规则基类
 */
public class Promotion extends ECBaseRule {

	private String promotionName;
	//营销分类
	private String promotionClass;
	//营销描述
	private String promotionDesc;
	/**
	 * 营销标签ID
	 */
	private String labelId;
	/**
	 * 活动标签
	 */
	private String labelName;

	//营销类型
	private String promotionType;
	//营销横幅
	private String promotionBanner;
	
	private Date startDate;

	private Date endDate;

	private String gc_type;

	/**
	 * All scopes in the order added; getScope() returns this live list, and an empty list makes
	 * every isScope overload accept once the date check passes.
	 */
	private List<PromotionScope> lisScope = new ArrayList<PromotionScope>();

	/**
	 * Scopes grouped by scope type, filled only by addScope; a type with no scopes has no key, so
	 * getScope(type) returns null rather than an empty list.
	 */
	private Map<String, List<PromotionScope>> mapScope = new HashMap<String, List<PromotionScope>>();

	public Promotion() {}

	public Promotion(String id) {
		super(id);
	}
	
	public Promotion(String serviceName,String id) {
		super(serviceName,id);
	}

	/**
	 * @return the promotionName
	 */
	public String getPromotionName() {
		return promotionName;
	}

	/**
	 * @param promotionName the promotionName to set
	 */
	public void setPromotionName(String promotionName) {
		this.promotionName = promotionName;
	}

	/**
	 * @return the promotionClass
	 */
	public String getPromotionClass() {
		return promotionClass;
	}

	/**
	 * @param promotionClass the promotionClass to set
	 */
	public void setPromotionClass(String promotionClass) {
		this.promotionClass = promotionClass;
	}

	/**
	 * @return the promotionDesc
	 */
	public String getPromotionDesc() {
		return promotionDesc;
	}

	/**
	 * @param promotionDesc the promotionDesc to set
	 */
	public void setPromotionDesc(String promotionDesc) {
		this.promotionDesc = promotionDesc;
	}

	public String getLabelId() {
		return labelId;
	}

	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	public String getLabelName() {
		return labelName;
	}

	public void setLabelName(String labelName) {
		this.labelName = labelName;
	}

	/**
	 * @return the promotionType
	 */
	public String getPromotionType() {
		return promotionType;
	}

	/**
	 * @param promotionType the promotionType to set
	 */
	public void setPromotionType(String promotionType) {
		this.promotionType = promotionType;
	}

	/**
	 * @return the promotionBanner
	 */
	public String getPromotionBanner() {
		return promotionBanner;
	}

	/**
	 * @param promotionBanner the promotionBanner to set
	 */
	public void setPromotionBanner(String promotionBanner) {
		this.promotionBanner = promotionBanner;
	}

	/**
	 * @return the startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return the gc_type
	 */
	public String getGc_type() {
		return gc_type;
	}

	/**
	 * @param gcType the gc_type to set
	 */
	public void setGc_type(String gcType) {
		gc_type = gcType;
	}

	/**
	 * @return the lisScope
	 */
	public List<PromotionScope> getScope() {
		return lisScope;
	}

	/**
	 * 根据ECT类型获取营销活动范围
	 * @param scopeType ECT类型
	 * @return
	 */
	public List<PromotionScope> getScope(String scopeType) {
		return mapScope.get(scopeType);
	}

	/**
	 * 添加营销活动范围，并按范围类型归类
	 * @param promotionScope 营销活动范围
	 */
	public void addScope(PromotionScope promotionScope) {
		// Appending to both the list and the type's bucket keeps the two views in step; a scope
		// added twice appears twice in each, and a null scope type becomes its own map key.
		lisScope.add(promotionScope);
		promotionScope.setParent(this);
		String scopeType = promotionScope.getScopeType();
		List<PromotionScope> lisTheScope = mapScope.get(scopeType);
		if(lisTheScope == null) {
			lisTheScope = new ArrayList<PromotionScope>();
			mapScope.put(scopeType, lisTheScope);
		}
		lisTheScope.add(promotionScope);
	}

	/**
	 * 验证营销规则是否有效
	 * @return
	 */
	public boolean isEffect() {
		boolean effect = false;
		Date objDate = new Date();
		// Both bounds are inclusive and must be set before the call, since Date.compareTo
		// dereferences its argument.
		if(objDate.compareTo(startDate) >= 0 && objDate.compareTo(endDate) <= 0) {
			effect = true;
		}
		return effect;
	}

	/**
	 * 验证营销规则的范围是否匹配
	 * @param mapInput 范围数据
	 * @return
	 */
	public boolean isScope(Map<String, String> mapInput) {
		// A null Cargo skips label writing, so only the date and the scopes are tested.
		return this.isScope(mapInput, null, null);
	}

	/**
	 * 验证营销规则的范围是否匹配
	 * @param mapInput 范围数据
	 * @param customerInfo 客户信息
	 * @return
	 */
	public boolean isScope(Map<String, String> mapInput, CustomerInfo customerInfo) {
		return this.isScope(mapInput, customerInfo, null);
	}

	/**
	 * 验证营销规则的范围是否匹配
	 * @param ecBaseFact 验证对象
	 * @param customerInfo 客户信息
	 * @return
	 */
	public boolean isScope(ECBaseFact ecBaseFact, CustomerInfo customerInfo) {
		// Repeats the date window test before any scope work, so an expired rule records nothing
		// on the fact.
		boolean effect = false;
		Date objDate = new Date();
		if(objDate.compareTo(startDate) >= 0 && objDate.compareTo(endDate) <= 0) {
			effect = true;
		}
		if(!effect) {
			return false;
		}
		
		// A PromotionXSDZCargo rule applied to a Cargo fact also requires the cargo's id to equal
		// the rule's cargo id; this runs even when the rule has no scopes.
		if(this instanceof PromotionXSDZCargo && ecBaseFact instanceof Cargo) {
			String promotionCargoId = ((PromotionXSDZCargo)this).getCargoId();
			String theCargoId = ((Cargo)ecBaseFact).getId();
			if(!promotionCargoId.equals(theCargoId)) {
				return false;
			}
		}

		Map<String, String> mapInput = ecBaseFact.getScopeBase();
		// With no scopes at all, the rule applies to everything and the scope base values are not
		// consulted.
		if(this.getScope().size()<1){
			return true;
		}
		
		// Customer dimensions are tested only when customer data is given; without it,
		// customer-level, city and client-type scopes never reject.
		if(customerInfo != null) {
			boolean inCustomerLevel = inScope("CUSTOMER_LEVEL",customerInfo.getCustomerLevel(), ecBaseFact);
			if(!inCustomerLevel) {
				return false;
			}
			boolean inCity = inScope("CITY",customerInfo.getLocationCode(), ecBaseFact);
			if(!inCity) {
				return false;
			}
			boolean inClientType = inScope("CLIENT_TYPE",customerInfo.getClientType(), ecBaseFact);
			if(!inClientType) {
				return false;
			}
		}
		
		// Dimensions are tested in a fixed order and the first mismatch returns false, so an
		// earlier dimension may already have recorded its matched scope on the fact.
		boolean inBrand = inScope("BRAND",mapInput.get("BRAND"), ecBaseFact);
		if(!inBrand) {
			return false;
		}		
		boolean inStore = inScope("STORE",mapInput.get("STORE"), ecBaseFact);
		if(!inStore) {
			return false;
		}		
		boolean inCargo = inScope("CARGO",mapInput.get("CARGO"), ecBaseFact);
		if(!inCargo) {
			return false;
		}		
		boolean inGoodsClass = inScope("GOODS_CLASS",mapInput.get("GOODS_CLASS"), ecBaseFact);
		if(!inGoodsClass) {
			return false;
		}
		return true;
	}

	/**
	 * 获取某个ECT类型是否符合营销规则
	 * @param scopeType ECT类型
	 * @param bizId 验证的业务ID
	 * @param ecBaseFact 验证对象
	 * @return
	 */
	private boolean inScope(String scopeType,String bizId,ECBaseFact ecBaseFact) {
		List<PromotionScope> lisPromotionScope = mapScope.get(scopeType);
		// An absent or empty input value leaves this dimension unconstrained, so it passes; so
		// does a rule with no scopes of this type.
		if(bizId == null||bizId.length()<1) {
			return true;
		}
		if(lisPromotionScope == null||lisPromotionScope.size()<1) {
			return true;
		}
		boolean isInScope = false;
		for(PromotionScope promotionScope : lisPromotionScope) {
			// Matches on an exact id. When bizId has a comma after its first character, a
			// match on any one comma-separated item also counts: input "A1,B2" matches scope "B2".
			if(bizId.equals(promotionScope.getBizId())||bizId.indexOf(",")>0&&Arrays.asList(bizId.split(",")).contains(promotionScope.getBizId())) {
				// Only the first matching scope, in the order added, is recorded under this
				// promotion's id.
				ecBaseFact.setPromotionScope(getId(), promotionScope);
				isInScope = true;
				break;
			}
		}
		return isInScope;
	}
	
	/**
	 * Same checks as the ECBaseFact overload but without the PromotionXSDZCargo id test; mapInput
	 * must be non-null whenever the rule has scopes.
	 */
	public boolean isScope(Map<String, String> mapInput, CustomerInfo customerInfo,Cargo cargo) {
		boolean effect = false;
		Date objDate = new Date();
		if(objDate.compareTo(startDate) >= 0 && objDate.compareTo(endDate) <= 0) {
			effect = true;
		}
		if(!effect) {
			return false;
		}
		if(cargo !=null){
			// The label is written as soon as the date test passes, before any scope test, so a
			// rule that is then rejected still leaves it. Example: promotionClass null and
			// promotionType "T1" give the key "LABEL_T1".
			cargo.setValue("LABEL_"+ (promotionClass == null ? promotionType:promotionClass),getLabelId());
		}
		if(this.getScope().size()<1){
			return true;
		}
		
		if(customerInfo != null) {
			boolean inCustomerLevel = inScope("CUSTOMER_LEVEL",customerInfo.getCustomerLevel(), cargo);
			if(!inCustomerLevel) {
				return false;
			}
			boolean inCity = inScope("CITY",customerInfo.getLocationCode(), cargo);
			if(!inCity) {
				return false;
			}
			boolean inClientType = inScope("CLIENT_TYPE",customerInfo.getClientType(), cargo);
			if(!inClientType) {
				return false;
			}
		}
		
		boolean inBrand = inScope("BRAND",mapInput.get("BRAND"), cargo);
		if(!inBrand) {
			return false;
		}		
		boolean inStore = inScope("STORE",mapInput.get("STORE"), cargo);
		if(!inStore) {
			return false;
		}		
		boolean inCargo = inScope("CARGO",mapInput.get("CARGO"), cargo);
		if(!inCargo) {
			return false;
		}		
		boolean inGoodsClass = inScope("GOODS_CLASS",mapInput.get("GOODS_CLASS"), cargo);
		if(!inGoodsClass) {
			return false;
		}
		return true;
	}
	/**
	 * Unlike the other inScope, only a null input passes freely; an empty string must equal a
	 * scope's id, and comma lists are not split.
	 */
	private boolean inScope(String scopeType,String bizId,Cargo cargo) {
		List<PromotionScope> lisPromotionScope = mapScope.get(scopeType);
		if(bizId == null ) {
			return true;
		}
		if(lisPromotionScope == null||lisPromotionScope.size()<1) {
			return true;
		}
		boolean isInScope = false;
		for(PromotionScope promotionScope : lisPromotionScope) {
			// Matches on an exact id. For GOODS_CLASS, a prefix match also counts: input "0101"
			// matches scope "01".
			if(bizId.equals(promotionScope.getBizId())||(scopeType.equals("GOODS_CLASS")&&bizId.startsWith(promotionScope.getBizId()))) {
				isInScope = true;
				if(cargo !=null){
					// On a match, the scope and its discount type and value are stored on the
					// cargo; for class "C1" and scope type "brand" the keys are
					// "SCOP_C1_BRAND_TYPE" and "SCOP_C1_BRAND_VALUE".
					cargo.getMap().put("promotionScope_"+getId(),promotionScope);
					cargo.setValue("SCOP_"+ (promotionClass == null ? promotionType:promotionClass) +"_"+scopeType.toUpperCase()+"_TYPE",promotionScope.getFavorableType());
					cargo.setDoubleValue("SCOP_"+ (promotionClass == null ? promotionType:promotionClass) +"_"+scopeType.toUpperCase()+"_VALUE",promotionScope.getFavorableValue());
				}

				break;
			}
		}
		return isInScope;
	}
	
	
}
