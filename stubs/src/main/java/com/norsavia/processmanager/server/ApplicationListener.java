package com.norsavia.processmanager.server;

/**
 * Stand-in for the process manager server's listener interface: receives the applications of one type.
 * deleted == null means updated is the full list; otherwise updated are changed entries and deleted are app paths.
 */
public interface ApplicationListener {
	public boolean applicationChanges(ApplicationInfo[] updated, String[] deleted);
}
