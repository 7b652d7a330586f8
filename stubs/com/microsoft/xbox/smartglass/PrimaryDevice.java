/* Stand-in for SmartGlass's console (com.microsoft.xbox.smartglass.PrimaryDevice). */
package com.microsoft.xbox.smartglass;

public final class PrimaryDevice {
	public final String id;
	public final String name;
	public final String host;
	public final String service;
	public final DeviceStatus status;

	PrimaryDevice(String id, String name, String host, String service, DeviceStatus status) {
		this.id = id;
		this.name = name;
		this.host = host;
		this.service = service;
		this.status = status;
	}
}
