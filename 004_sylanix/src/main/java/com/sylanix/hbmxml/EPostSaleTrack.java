/*
 * Holds one tracking record of a post-sale order as a serializable bean: its own id, the post-sale
 * id it belongs to, the recorded state and remark, who added it by id and by name, and when. It
 * has only constructors, getters and setters.
 */
package com.sylanix.hbmxml;

import java.io.Serializable;

/**
 * 售后单跟踪记录
 */
public class EPostSaleTrack implements Serializable {

	private String trackId;
	private String postSaleId;
	private String postSaleState;
	private String postSaleRemark;
	private String addUser;
	private String addUsername;
	/**
	 * The add time is a caller-supplied string and is not parsed here.
	 */
	private String addTime;

	public EPostSaleTrack() {
	}

	/**
	 * Sets only trackId, leaving every other field null.
	 */
	public EPostSaleTrack(String trackId) {
		this.trackId = trackId;
	}

	/**
	 * Arguments map to fields in declaration order; all of them are Strings, so a swapped pair
	 * compiles unnoticed.
	 */
	public EPostSaleTrack(String trackId, String postSaleId, String postSaleState, String postSaleRemark, String addUser,
			String addUsername, String addTime) {

		this.trackId = trackId;
		this.postSaleId = postSaleId;
		this.postSaleState = postSaleState;
		this.postSaleRemark = postSaleRemark;
		this.addUser = addUser;
		this.addUsername = addUsername;
		this.addTime = addTime;
	}

	public String getTrackId() {
		return this.trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public String getPostSaleId() {
		return this.postSaleId;
	}

	public void setPostSaleId(String postSaleId) {
		this.postSaleId = postSaleId;
	}

	public String getPostSaleState() {
		return this.postSaleState;
	}

	public void setPostSaleState(String postSaleState) {
		this.postSaleState = postSaleState;
	}

	public String getPostSaleRemark() {
		return this.postSaleRemark;
	}

	public void setPostSaleRemark(String postSaleRemark) {
		this.postSaleRemark = postSaleRemark;
	}

	public String getAddUser() {
		return this.addUser;
	}

	public void setAddUser(String addUser) {
		this.addUser = addUser;
	}

	public String getAddUsername() {
		return this.addUsername;
	}

	public void setAddUsername(String addUsername) {
		this.addUsername = addUsername;
	}

	public String getAddTime() {
		return this.addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}

}
