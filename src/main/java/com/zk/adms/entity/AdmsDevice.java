/*
 * Persistent device record, a plain serializable JavaBean of connection, network and firmware
 * settings plus a link to a parent device and a set of option rows. Every field is a boxed type,
 * so a value left unset stays null. BaseDao.isExistObject builds a Hibernate Example from such an
 * object, and an Example skips null properties, so only the fields that were set take part in that
 * match. PageUtil drops Collection fields when writing JSON, so admsOptionSet never appears in
 * paged output and the option-to-device back reference cannot loop.
 */
package com.zk.adms.entity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * 设备
 */
public class AdmsDevice implements Serializable {
	/**
	 * Fixed so that serialized devices stay readable after fields are added or removed.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the device is saved; BaseDao.save casts the generated key to Integer, so the key
	 * must be an integer column.
	 */
	private Integer id;
	private String sn;
	private String alias;
	private String deviceName;
	private Short commType;
	private String commPwd;
	private String ipAddress;
	private Integer ipPort;
	private String gateway;
	private String subnetMask;
	private String fwVersion;
	private Boolean enabled;
	private String module;
	private Short comPort;
	private Integer baudrate;
	private Short comAddress;
	private Timestamp createTime;
	/**
	 * Points to another row of this same type; nothing here stops a device from naming itself.
	 */
	private AdmsDevice parentDevice;
	/**
	 * Starts as an empty set, so the getter never returns null unless setAdmsOptionSet is given
	 * null.
	 */
	private Set<AdmsDeviceOption> admsOptionSet = new HashSet<AdmsDeviceOption>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Short getCommType() {
		return commType;
	}

	public void setCommType(Short commType) {
		this.commType = commType;
	}

	public String getCommPwd() {
		return commPwd;
	}

	public void setCommPwd(String commPwd) {
		this.commPwd = commPwd;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Integer getIpPort() {
		return ipPort;
	}

	public void setIpPort(Integer ipPort) {
		this.ipPort = ipPort;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public String getFwVersion() {
		return fwVersion;
	}

	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public Short getComPort() {
		return comPort;
	}

	public void setComPort(Short comPort) {
		this.comPort = comPort;
	}

	public Integer getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(Integer baudrate) {
		this.baudrate = baudrate;
	}

	public Short getComAddress() {
		return comAddress;
	}

	public void setComAddress(Short comAddress) {
		this.comAddress = comAddress;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public AdmsDevice getParentDevice() {
		return parentDevice;
	}

	public void setParentDevice(AdmsDevice parentDevice) {
		this.parentDevice = parentDevice;
	}

	/**
	 * Returns the live set itself, so adding to it changes this device's options directly.
	 */
	public Set<AdmsDeviceOption> getAdmsOptionSet() {
		return admsOptionSet;
	}

	public void setAdmsOptionSet(Set<AdmsDeviceOption> admsOptionSet) {
		this.admsOptionSet = admsOptionSet;
	}
}
