/*
 * One named parameter of a device, held as a string value with a short type code, and linked to
 * its owning device. That device can list the option in its admsOptionSet. PageUtil only skips
 * Collection fields, so serializing an option still writes the device, but the device's option set
 * is dropped and no loop forms.
 */
package com.zk.adms.entity;

import java.io.Serializable;

/**
 * 设备参数
 */
public class AdmsDeviceOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer id;
	/**
	 * Back reference to the owner; kept in step with the owner's admsOptionSet by whoever builds
	 * the objects.
	 */
	private AdmsDevice device;
	private String name;
	private String value;
	private Short type;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public AdmsDevice getDevice() {
		return device;
	}

	public void setDevice(AdmsDevice device) {
		this.device = device;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Short getType() {
		return type;
	}

	public void setType(Short type) {
		this.type = type;
	}
}
