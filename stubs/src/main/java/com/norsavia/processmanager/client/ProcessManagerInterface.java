package com.norsavia.processmanager.client;

import com.norsavia.common.PlatformSettings;
import com.norsavia.processmanager.server.ApplicationInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for the client of the process manager server (a service that starts and watches programs).
 * It runs in-process: the applications are the trainer files in the genetic trainers folder (nothing
 * registers them); start launches GeneticTrainerApp on a trainer file as a child JVM with the same class
 * path and stdin kept open as a pipe, stop writes "exit" to that pipe. Children end with this JVM (their
 * stdin closes). Priority, autostart and restart attempts are kept as set, in memory only.
 */
public class ProcessManagerInterface {

	/** Message keys, index = ApplicationInfo status. */
	public static String[] STATUS_STRINGS = { "statusunknown", "statusstarting", "statusrunning", "statusstopping", "statusstopped" };
	public static String[] PRIORITIES_NAMES = { "Lowest", "Low", "Normal", "High", "Highest" };

	private static final String APP_CLASS = "com.norsavia.models.genetictrainer.runtime.GeneticTrainerApp";

	// registry shared by every interface and listener client of this JVM; guarded by the class lock
	private static final HashMap<String, ApplicationInfo> apps = new HashMap<>();
	private static final HashMap<String, Long> modified = new HashMap<>();
	private static final HashMap<String, Process> processes = new HashMap<>();
	private static final List<ApplicationListenerClient> clients = new ArrayList<>();

	public ProcessManagerInterface(String appType) {
	}

	public void startApplication(File appPath) throws Exception {
		ApplicationInfo app;
		synchronized (ProcessManagerInterface.class) {
			app = find(appPath);
			if (processes.containsKey(app.getAppPath())) {
				throw new Exception(app.getName() + " is already running");
			}
			setStatus(app, (byte) 1, 0);
		}
		ArrayList<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		for (String prop : new String[] { "platform.home", "java.library.path" }) {
			if (System.getProperty(prop) != null) cmd.add("-D" + prop + "=" + System.getProperty(prop));
		}
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(APP_CLASS);
		cmd.add(app.getAppPath());
		Process process;
		try {
			process = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT)
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		} catch (IOException ex) {
			synchronized (ProcessManagerInterface.class) {
				setStatus(app, (byte) 4, 0);
			}
			throw ex;
		}
		synchronized (ProcessManagerInterface.class) {
			processes.put(app.getAppPath(), process);
		}
		process.onExit().thenRun(() -> {
			synchronized (ProcessManagerInterface.class) {
				processes.remove(app.getAppPath());
				setStatus(app, (byte) 4, 0);
			}
		});
	}

	public void shutdownApplication(File appPath) throws Exception {
		Process process;
		synchronized (ProcessManagerInterface.class) {
			ApplicationInfo app = find(appPath);
			process = processes.get(app.getAppPath());
			if (process == null) {
				throw new Exception(app.getName() + " is not running");
			}
			setStatus(app, (byte) 3, process.pid());
		}
		try {
			OutputStream stdin = process.getOutputStream();
			stdin.write("exit\n".getBytes(StandardCharsets.UTF_8));
			stdin.flush();
		} catch (IOException ex) {
			process.destroy();
		}
	}

	public static void deleteApplication(String appType, File appPath) throws Exception {
		synchronized (ProcessManagerInterface.class) {
			ApplicationInfo app = find(appPath);
			if (processes.containsKey(app.getAppPath())) {
				throw new Exception(app.getName() + " is running");
			}
			File file = new File(app.getAppPath());
			if (file.exists() && !file.delete()) {
				throw new IOException("Cannot delete " + file);
			}
			apps.remove(app.getAppPath());
			modified.remove(app.getAppPath());
			fire(new ApplicationInfo[0], new String[] { app.getAppPath() });
		}
	}

	public static void updateApplicationInfo(ApplicationInfo info) throws Exception {
		synchronized (ProcessManagerInterface.class) {
			ApplicationInfo app = find(new File(info.getAppPath()));
			app.setAutoStartOnBoot(info.isAutoStartOnBoot());
			app.setNumRestartAttemptsOnCrash(info.getNumRestartAttemptsOnCrash());
			app.setPriority(info.getPriority());
			fire(new ApplicationInfo[] { new ApplicationInfo(app) }, new String[0]);
		}
	}

	private static ApplicationInfo find(File appPath) throws FileNotFoundException {
		scan();
		ApplicationInfo app = apps.get(appPath.getAbsolutePath());
		if (app == null) {
			throw new FileNotFoundException("Unknown application " + appPath);
		}
		return app;
	}

	private static void setStatus(ApplicationInfo app, byte status, long pid) {
		app.setStatus(status);
		app.setCurrentProcessId(pid);
		if (apps.get(app.getAppPath()) == app) {
			fire(new ApplicationInfo[] { new ApplicationInfo(app) }, new String[0]);
		}
	}

	/** Callers pass copies, so that what a listener changes in them stays its own. */
	private static void fire(ApplicationInfo[] updated, String[] deleted) {
		for (ApplicationListenerClient client : clients) {
			client.post(updated, deleted);
		}
	}

	/** Adds a client and queues the full list as its first message. */
	static synchronized void register(ApplicationListenerClient client) {
		scan();
		ApplicationInfo[] all = apps.values().stream().map(ApplicationInfo::new).toArray(ApplicationInfo[]::new);
		client.post(all, null);
		clients.add(client);
	}

	static synchronized void unregister(ApplicationListenerClient client) {
		clients.remove(client);
	}

	/** Brings the list in line with the trainer folder and reports started children as running. */
	static synchronized void scan() {
		File folder = PlatformSettings.GetGeneticTrainerFileFromName("x").getAbsoluteFile().getParentFile();
		File[] files = folder.listFiles();
		HashSet<String> found = new HashSet<>();
		ArrayList<ApplicationInfo> updated = new ArrayList<>();
		for (File file : (files == null) ? new File[0] : files) {
			if (!file.isFile()) continue;
			String name = PlatformSettings.getGeneticTrainerNameFromFile(file);
			String path = PlatformSettings.GetGeneticTrainerFileFromName(name).getAbsolutePath();
			if (!path.equals(file.getAbsolutePath())) continue; // not a trainer file
			found.add(path);
			ApplicationInfo app = apps.get(path);
			if (app == null) {
				apps.put(path, app = new ApplicationInfo(path, name));
			} else if (Long.valueOf(file.lastModified()).equals(modified.get(path))) {
				continue;
			}
			modified.put(path, file.lastModified());
			updated.add(new ApplicationInfo(app));
		}
		for (ApplicationInfo app : apps.values()) {
			Process process = processes.get(app.getAppPath());
			if (app.getStatus() == 1 && process != null && process.isAlive() && found.contains(app.getAppPath())) {
				app.setStatus((byte) 2);
				app.setCurrentProcessId(process.pid());
				updated.add(new ApplicationInfo(app));
			}
		}
		ArrayList<String> deleted = new ArrayList<>();
		for (String path : new ArrayList<>(apps.keySet())) {
			if (!found.contains(path)) {
				apps.remove(path);
				modified.remove(path);
				deleted.add(path);
			}
		}
		if (!updated.isEmpty() || !deleted.isEmpty()) {
			fire(updated.toArray(new ApplicationInfo[0]), deleted.toArray(new String[0]));
		}
	}
}
