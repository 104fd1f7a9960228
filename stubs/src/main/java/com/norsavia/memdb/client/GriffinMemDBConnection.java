package com.norsavia.memdb.client;

import java.io.IOException;

/**
 * Stand-in for a connection to the Griffin memory database (licence) server, which does not exist here.
 * It always refuses: the licence it reports is expired.
 */
public class GriffinMemDBConnection {

	public LicenseInfo getLicenseInfo() throws IOException {
		return new LicenseInfo(true, 0);
	}
}
