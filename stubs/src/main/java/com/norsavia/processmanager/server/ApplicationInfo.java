package com.norsavia.processmanager.server;

/**
 * Stand-in for the process manager server's application entry: one program the manager starts and watches.
 * Status: 1 starting, 2 running, 3 stopping, 4 stopped (index into ProcessManagerInterface.STATUS_STRINGS).
 * Ordered by name, then path.
 */
public class ApplicationInfo implements Comparable<ApplicationInfo> {
	private final String appPath;
	private final String name;
	private byte status = 4;
	private long currentProcessId;
	private boolean autoStartOnBoot;
	private int numRestartAttemptsOnCrash;
	private int priority = 2;

	public ApplicationInfo(String appPath, String name) {
		this.appPath = appPath;
		this.name = name;
	}

	public ApplicationInfo(ApplicationInfo from) {
		this(from.appPath, from.name);
		status = from.status;
		currentProcessId = from.currentProcessId;
		autoStartOnBoot = from.autoStartOnBoot;
		numRestartAttemptsOnCrash = from.numRestartAttemptsOnCrash;
		priority = from.priority;
	}

	public String getAppPath() {
		return appPath;
	}

	public String getName() {
		return name;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public long getCurrentProcessId() {
		return currentProcessId;
	}

	public void setCurrentProcessId(long currentProcessId) {
		this.currentProcessId = currentProcessId;
	}

	public boolean isAutoStartOnBoot() {
		return autoStartOnBoot;
	}

	public void setAutoStartOnBoot(boolean autoStartOnBoot) {
		this.autoStartOnBoot = autoStartOnBoot;
	}

	public int getNumRestartAttemptsOnCrash() {
		return numRestartAttemptsOnCrash;
	}

	public void setNumRestartAttemptsOnCrash(int numRestartAttemptsOnCrash) {
		this.numRestartAttemptsOnCrash = numRestartAttemptsOnCrash;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public int compareTo(ApplicationInfo o) {
		int c = name.compareToIgnoreCase(o.name);
		return c != 0 ? c : appPath.compareTo(o.appPath);
	}
}
