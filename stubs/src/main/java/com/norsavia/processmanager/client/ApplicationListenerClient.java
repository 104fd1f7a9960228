package com.norsavia.processmanager.client;

import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.processmanager.server.ApplicationListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the process manager's listener connection: after start() the listener gets the full list
 * of trainers, then every change, all on this client's own thread. Between messages the thread looks at
 * the trainer folder about twice a second (see ProcessManagerInterface).
 */
public class ApplicationListenerClient {
	private static final long POLL_MILLIS = 500;

	private final ApplicationListener listener;
	private final LinkedBlockingQueue<Object[]> messages = new LinkedBlockingQueue<>();
	private volatile Thread thread;

	public ApplicationListenerClient(String appType, ApplicationListener listener) {
		this.listener = listener;
	}

	public synchronized void start() {
		if (thread != null) return;
		ProcessManagerInterface.register(this);
		thread = new Thread(this::run, "ApplicationListenerClient");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void close() {
		if (thread == null) return;
		ProcessManagerInterface.unregister(this);
		thread.interrupt();
		thread = null;
	}

	void post(ApplicationInfo[] updated, String[] deleted) {
		messages.add(new Object[] { updated, deleted });
	}

	private void run() {
		Thread self = Thread.currentThread();
		long lastScan = System.currentTimeMillis();
		try {
			while (thread == self) {
				Object[] msg = messages.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
				if (msg != null && thread == self) {
					listener.applicationChanges((ApplicationInfo[]) msg[0], (String[]) msg[1]);
				}
				if (System.currentTimeMillis() - lastScan >= POLL_MILLIS) {
					ProcessManagerInterface.scan();
					lastScan = System.currentTimeMillis();
				}
			}
		} catch (InterruptedException ex) {
			// closed
		}
	}
}
