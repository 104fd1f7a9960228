package com.norsavia.memdb.client;

/**
 * Stand-in for the licence record of the Griffin memory database server.
 */
public class LicenseInfo {
	private final boolean expired;
	private final int licenseType;

	public LicenseInfo(boolean expired, int licenseType) {
		this.expired = expired;
		this.licenseType = licenseType;
	}

	public boolean isExpired() {
		return expired;
	}

	public int getLicenseType() {
		return licenseType;
	}
}
