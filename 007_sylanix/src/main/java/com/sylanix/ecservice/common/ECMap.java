/*
 * Represents one node of a tree of records as a HashMap with typed accessors over fixed keys.
 * addChild links a child to its parent, and getNos, getLinkViewPath and getParentIDList walk that
 * parent chain upward, computing a value once and storing it under its own key. putAll loads data
 * without touching those structural keys, copy duplicates a node with new lists, and the
 * overridden get returns dates and common numbers as text.
 */
package com.sylanix.ecservice.common;

import com.sylanix.rdp.common.util.StringUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "rawtypes" })
public class ECMap<K,V> extends HashMap implements Serializable{
	// Seeds every structural key so the getters never see null: the string keys start as "", which
	// the path getters read as not yet computed, and each list is new for each instance.
	public ECMap(){
		this.put((K)"id", (V)"");
		this.put((K)"no", (V)"");
		this.put((K)"name", (V)"");
		this.put((K)"nos", (V)"");
		this.put((K)"linkURL", (V)"");
		this.put((K)"linkViewPath", (V)"");
		this.put((K)"rnum", (V)"");
		this.put((K)"pnum", (V)"");
		this.put((K)"cpno", (V)"");
		this.put((K)"childList", (V)new ArrayList());
		this.put((K)"childNavList", (V)new ArrayList());
		this.put((K)"valueList", (V)new ArrayList());
		this.put((K)"parentIDList", (V)new ArrayList());
	}
	public String getId() {
		return (String) this.get("id");
	}

	public void setId(String strId) {
		this.put((K)"id", (V)strId);
	}	
	public String getNo() {
		return (String) this.get("no");
	}

	public void setNo(String strNo) {
		this.put((K)"no", (V)strNo);
	}	
	public String getName() {
		return (String) this.get("name");
	}

	public void setName(String name) {
		this.put((K)"name", (V)name);
	}
	
	public String getLinkURL() {
		return (String) this.get("linkURL");
	}

	public void setLinkURL(String linkURL) {
		this.put((K)"linkURL", (V)linkURL);
	}	
	public String getRnum() {
		return (String) this.get("rnum");
	}

	public void setRnum(String rnum) {
		this.put((K)"rnum", (V)rnum);
	}	
	public String getPnum() {
		return (String) this.get("pnum");
	}

	public void setPnum(String pnum) {
		this.put((K)"pnum", (V)pnum);
	}	
	public String getCPno() {
		return (String) this.get("cpno");
	}

	public void setCPno(String cpno) {
		this.put((K)"cpno", (V)cpno);
	}	
	public void setParent(ECMap mapParent) {
		this.put((K)"parent", (V)mapParent);
	}

	public ECMap getParent(){
		return (ECMap) this.get("parent");
	}
	// Filled on the first call with the IDs from the root down to this node, e.g. root A, child B,
	// node C gives [A, B, C]. After that the same stored list is returned, so a later setParent
	// does not change it.
	public List<String> getParentIDList(){
		List<String> lisResult = (List) this.get("parentIDList");
		if(lisResult.size()<1){
			lisResult.add(this.getId());
			if(getParent()!=null){
				List<String> parentList = getParent().getParentIDList();
				lisResult.addAll(0, parentList);
			}
		}
		return lisResult;
	}
	public List<ECMap> getChildList(){
		return (List<ECMap>) this.get("childList");
	}
	public List<ECMap> getChildNavList(){
		return (List<ECMap>) this.get("childNavList");
	}
	public List<ECMap> getValueList(){
		return (List<ECMap>) this.get("valueList");
	}
	
	// Slash-joined path of the no values from the root, e.g. "01" then "07" gives "01/07". A
	// result of "" is stored but read as not computed, so it is rebuilt on each call.
	public String getNos(){
		String nos = (String) this.get("nos");
		if(nos!=null && nos.length()>0)
			return nos;
		String strReturn = getNo();
		if(getParent()!=null){
			strReturn = getParent().getNos()+"/"+strReturn;
		}
		this.put((K)"nos", (V)strReturn);
		return strReturn;
	}
	
	public void setLinkViewPath(String linkViewPath){
		this.put((K)"linkViewPath", (V)linkViewPath);
	}
	// Builds and caches a breadcrumb of anchors joined by "&gt;". If the parent's path is empty,
	// the result is only this node's anchor.
	public String getLinkViewPath(){
		String linkViewPath = (String) this.get("linkViewPath");
		if(linkViewPath!=null && linkViewPath.length()>0)
			return linkViewPath;
		String strReturn = "";
		strReturn = "<a href='"+getLinkURL()+"'>"+getName()+"</a>";
		if(getParent()!=null){
			String strParent = getParent().getLinkViewPath();
			if(StringUtil.isNotEmpty(strParent)){
				strReturn = strParent+"&gt;"+strReturn;
			}
		}
		this.put((K)"linkViewPath", (V)strReturn);
		return strReturn;
	}
	// Swaps this node's own anchor in its stored breadcrumb for its plain name. Later calls, and
	// children that compute their path afterwards, then show the last step unlinked.
	public void removeLinkViewPathLastHref(){
		String theLinkViewPath = "<a href='"+getLinkURL()+"'>"+getName()+"</a>";
		String strLinkViewPath = getLinkViewPath();
		if(StringUtil.isNotEmpty(strLinkViewPath)){
			strLinkViewPath = StringUtil.safeReplace(strLinkViewPath, theLinkViewPath, getName());
			setLinkViewPath(strLinkViewPath);
		}
	}
	
	// The parent is set first so the child's path getters can reach this node; an IS_AUTONAV of
	// "D00002" puts the child in childNavList as well as childList.
	public void addChild(ECMap mapChild){
		mapChild.setParent(this);
		if("D00002".equals(mapChild.get("IS_AUTONAV"))){
			this.getChildNavList().add(mapChild);
		}
		this.getChildList().add(mapChild);
	}
	public void addValue(ECMap mapValue){
		this.getValueList().add(mapValue);
	}
	
	// Drops every structural key before copying, so loading a data row cannot replace the node's
	// lists or preset its cached paths.
	public void putAll(Map map) {
		Map tMap = new HashMap();
		tMap.putAll(map);
		
		tMap.remove("id"); 
		tMap.remove("no"); 
		tMap.remove("name"); 
		tMap.remove("nos");
		tMap.remove("linkURL"); 
		tMap.remove("linkViewPath"); 
		tMap.remove("rnum");
		tMap.remove("pnum");
		tMap.remove("cpno");
		tMap.remove("childList");
		tMap.remove("childNavList");
		tMap.remove("valueList");
		tMap.remove("allValueList");
		tMap.remove("parentIDList");
		
		super.putAll(tMap);
	}
	// Unlike putAll, takes every entry including the parent link, then gives this node new lists
	// holding the same elements, so adding to the copy leaves the source's lists unchanged.
	public void copy(ECMap map){
		super.putAll(map);
		List childList = new ArrayList<ECMap>();
		List childNavList = new ArrayList<ECMap>();
		List valueList = new ArrayList<ECMap>();
		List parentIDList = new ArrayList<ECMap>();
		childList.addAll(map.getChildList());
		childNavList.addAll(map.getChildNavList());
		valueList.addAll(map.getValueList());
		parentIDList.addAll(map.getParentIDList());
		this.put((K)"childList", (V)childList);
		this.put((K)"childNavList", (V)childNavList);
		this.put((K)"valueList", (V)valueList);
		this.put((K)"parentIDList", (V)parentIDList);
	}
	// Converts on read and keeps the stored object. A Date or its java.sql subclasses becomes text
	// in the yyyy-MM-dd HH:mm:ss pattern, and an Integer, Double, Float or BigDecimal becomes its
	// toString, e.g. 42 gives "42"; a Long comes back as a Long.
	public Object get(Object key) {
		Object objReturn = null;
		objReturn = super.get(key);
		if(objReturn!=null){
			if(objReturn instanceof Date) {
				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				objReturn = dt.format((Date)objReturn);
			}else if(objReturn instanceof java.sql.Date) {
				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				objReturn = dt.format((java.sql.Date)objReturn);
			}else if(objReturn instanceof Timestamp) {
				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				objReturn = dt.format((Timestamp)objReturn);
			}else if(objReturn instanceof Integer
					|| objReturn instanceof Double
					|| objReturn instanceof Float
					|| objReturn instanceof BigDecimal
					){
				objReturn = objReturn.toString();
			}
		}
		return objReturn;
	}	

	// Values pass through the converting get. A Map value such as the parent is written as its
	// class name, so the output does not recurse back up the tree; every key must be a String for
	// the cast.
	public String toString(){
		StringBuffer strReturn = new StringBuffer();
		strReturn.append('{');
		Iterator keys =  this.keySet().iterator();
		while(keys.hasNext()){
			String key = (String)keys.next();
			Object value = this.get(key);
			String strValue = "";
			if(value instanceof Map){
				strValue = value.getClass().toString();
			}else if(value!=null){
				strValue = value.toString();
			}
			if(strReturn.length()>1){
				strReturn.append(",");
			}
			strReturn.append(key).append('=').append(strValue);
		}
		strReturn.append("}");
		return strReturn.toString();
	}
}
