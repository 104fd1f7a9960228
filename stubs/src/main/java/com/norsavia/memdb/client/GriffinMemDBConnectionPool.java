package com.norsavia.memdb.client;

import java.io.IOException;

/**
 * Stand-in for the connection pool of the Griffin memory database (licence) server client.
 * Its connections always report an expired licence (see GriffinMemDBConnection).
 */
public class GriffinMemDBConnectionPool {
	private static final GriffinMemDBConnectionPool INSTANCE = new GriffinMemDBConnectionPool();

	public static GriffinMemDBConnectionPool getInstance() {
		return INSTANCE;
	}

	public GriffinMemDBConnection getConnection() throws IOException {
		return new GriffinMemDBConnection();
	}
}
