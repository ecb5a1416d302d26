/*
 * Holds one device command as a serializable bean: its target (sn, appName), its payload and type,
 * whether it is immediate, and when it was committed and answered with which return value. Two
 * constructors each fill a subset of the fields; the rest are set through plain accessors.
 */
package com.zk.adms.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

public class AdmsDevCmd implements Serializable{
	private static final long serialVersionUID = 1L;

	private Integer id;
	private String appName;
	private String sn;
	private Boolean isImme;
	private Short commType;
	private String content;
	private Timestamp commitTime;
	private Timestamp returnTime;
	private Integer returnValue;
	
	public AdmsDevCmd() {
	}
	
	/**
	 * Builds the short form where only the outcome matters, so content, both times, appName and
	 * commType stay null. The primitive isImme is boxed, so getIsImme never returns null for
	 * objects made here.
	 */
	public AdmsDevCmd(Integer id,Integer returnValue,String sn,boolean isImme){
		this.id = id;
		this.returnValue = returnValue;
		this.sn = sn;
		this.isImme = isImme;
	}

	/**
	 * Copies each java.util.Date into a new Timestamp built from its millisecond time and leaves
	 * the field null when the argument is null. Content must not be null, because its length is
	 * read.
	 */
	public AdmsDevCmd(Integer id,String sn, String content,Integer returnValue,Boolean isImme,Date commitTime,Date returnTime){
		this.id = id;
		this.sn = sn;
		// Content of 300 characters or more gets six dots appended, so a 300-character payload is
		// stored as 306 characters.
		this.content = content.length()>=300 ? content+"......" : content;
		this.returnValue= returnValue;
		this.isImme = isImme;
		if(commitTime!=null){
			this.commitTime = new Timestamp(commitTime.getTime());
		}
		if(returnTime!=null){
			this.returnTime = new Timestamp(returnTime.getTime());
		}
	}
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Short getCommType() {
		return commType;
	}

	public void setCommType(Short commType) {
		this.commType = commType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public Boolean getIsImme() {
		return isImme;
	}
	public void setIsImme(Boolean isImme) {
		this.isImme = isImme;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}

	public Timestamp getCommitTime() {
		return commitTime;
	}

	public void setCommitTime(Timestamp commitTime) {
		this.commitTime = commitTime;
	}

	public Timestamp getReturnTime() {
		return returnTime;
	}

	public void setReturnTime(Timestamp returnTime) {
		this.returnTime = returnTime;
	}

	public Integer getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Integer returnValue) {
		this.returnValue = returnValue;
	}
}
