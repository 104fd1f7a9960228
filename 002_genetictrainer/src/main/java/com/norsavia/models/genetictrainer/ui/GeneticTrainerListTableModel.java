/*
 * Table model listing the genetic trainer applications known to a process manager, kept up to date
 * by listener callbacks. The constructor starts an ApplicationListenerClient with this model as
 * its listener, and close() stops that client. applicationChanges gets either a full list (deleted
 * is null) or incremental updates and deletions. These edit appEntriesMap, keyed by app path, then
 * rebuild the sorted trainerEntries array and the path-to-row appIndicesMap, and post table events
 * with invokeLater. Columns 2–4 are editable, and edits are sent back through
 * ProcessManagerInterface.updateApplicationInfo.
 */
package com.norsavia.models.genetictrainer.ui;

import com.norsavia.processmanager.client.ApplicationListenerClient;
import com.norsavia.processmanager.client.ProcessManagerInterface;
import com.norsavia.processmanager.server.ApplicationInfo;
import com.norsavia.processmanager.server.ApplicationListener;

import java.io.Closeable;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class GeneticTrainerListTableModel extends AbstractTableModel implements ApplicationListener, Closeable {
    transient ProcessManagerInterface appInterface;
    /**
     * Starts empty, so the table has no rows until the first callback. updateEntries swaps the
     * whole array under the lock, but updateApplications also overwrites single elements in place.
     */
    ApplicationInfo[] trainerEntries = new ApplicationInfo[0];
    transient ApplicationListenerClient appListenerClient;

    public GeneticTrainerListTableModel() {
        appInterface = new ProcessManagerInterface("Griffin Genetic Trainer");
        appListenerClient = new ApplicationListenerClient("Griffin Genetic Trainer", this);
        appListenerClient.start();
    }

    @Override
    public void close() {
        appListenerClient.close();
    }

    public int getRowCount() {
        return trainerEntries.length;
    }

    /**
     * Resolved once, when the class loads. A missing key shows in upper case, so "name" becomes
     * "NAME".
     */
    private static final String columnNames[] = {
            LocaleData.getMessage("name"),
            LocaleData.getMessage("status"),
            LocaleData.getMessage("auto"),
            LocaleData.getMessage("retries"),
            LocaleData.getMessage("priority"),
    };

    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    public synchronized Object getValueAt(int rowIndex, int columnIndex) {
        if ((rowIndex >= 0) && (rowIndex < trainerEntries.length)) {
            ApplicationInfo entry = trainerEntries[rowIndex];
            switch (columnIndex) {
                case 0:
                    return entry.getName();
                case 1:
                    // With status 2 and a positive process id, the id is appended, e.g. id 1234
                    // gives the status text followed by " (1234)". The status byte indexes
                    // STATUS_STRINGS directly.
                    if ((entry.getStatus() == 2) && (entry.getCurrentProcessId() > 0)) {
                        return LocaleData.getMessage(ProcessManagerInterface.STATUS_STRINGS[entry.getStatus()]) + " (" + entry.getCurrentProcessId() + ")";
                    }
                    return LocaleData.getMessage(ProcessManagerInterface.STATUS_STRINGS[entry.getStatus()]);
                case 2:
                    return entry.isAutoStartOnBoot();
                case 3:
                    return entry.getNumRestartAttemptsOnCrash();
                case 4:
                    return entry.getPriority();
            }
        }
        // A row past the end of the current array, for example after the array shrinks, returns an
        // empty string instead of throwing.
        return "";
    }

    public byte getStatus(int row) {
        return trainerEntries[row].getStatus();
    }

    /**
     * Column 0 and 1 are String, column 2 is Boolean, and columns 3 and 4 are Integer. These match
     * what getValueAt returns, so JTable draws column 2 as a checkbox.
     */
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex < 2) {
            return String.class;
        } else if (columnIndex == 2) {
            return Boolean.class;
        }
        return Integer.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex > 1;
    }

    /**
     * Only reading the entry is synchronized. The entry is changed and sent outside the lock. The
     * casts rely on the types from getColumnClass. If sending fails, the error is only logged and
     * the local entry keeps the new value.
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        ApplicationInfo entry = null;
        synchronized (this) {
            entry = trainerEntries[rowIndex];
        }
        switch (columnIndex) {
            case 2:
                entry.setAutoStartOnBoot((Boolean) aValue);
                break;
            case 3:
                entry.setNumRestartAttemptsOnCrash((Integer) aValue);
                break;
            case 4:
                entry.setPriority((Integer) aValue);
                break;
        }
        try {
            ProcessManagerInterface.updateApplicationInfo(entry);
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }


    public synchronized String getTrainerStatus(int idx) {
        return LocaleData.getMessage(ProcessManagerInterface.STATUS_STRINGS[trainerEntries[idx].getStatus()]);
    }

    public synchronized boolean isRunning(int idx) {
        if (idx < 0 || idx >= trainerEntries.length) return false;
        // Only status 4 counts as not running, so the 1 and 3 set by startApplication and
        // stopApplication both count as running.
        return trainerEntries[idx].getStatus() != 4;
    }

    public synchronized void startApplication(int idx) throws Exception {
        if (idx < 0 || idx >= trainerEntries.length) return;
        appInterface.startApplication(new File(trainerEntries[idx].getAppPath()));
        // The status column is updated locally at once, without waiting for a listener callback.
        // The cell event is fired on the calling thread, not through invokeLater.
        trainerEntries[idx].setStatus((byte) 1);
        this.fireTableCellUpdated(idx, 1);
    }

    public void stopApplication(int idx) throws Exception {
        // The field is read once into a local, so the bounds check and the indexing use the same
        // array even if updateEntries swaps it, since this method is not synchronized.
        ApplicationInfo[] entries = trainerEntries;
        if (idx < 0 || idx >= entries.length) return;
        appInterface.shutdownApplication(new File(entries[idx].getAppPath()));
        entries[idx].setStatus((byte) 3);
        this.fireTableCellUpdated(idx, 1);
    }

    public void deleteApplication(int idx) throws Exception {
        ApplicationInfo[] entries = trainerEntries;
        if (idx < 0 || idx >= entries.length) return;
        // This only asks the process manager to delete the application. In this class a row is
        // removed only when applicationChanges later passes its path in deleted.
        ProcessManagerInterface.deleteApplication("Griffin Genetic Trainer",
                new File(entries[idx].getAppPath()));
    }

    public File getTrainerPath(int idx) {
        ApplicationInfo[] entries = trainerEntries;
        if (idx < 0 || idx >= entries.length) return null;
        return new File(entries[idx].getAppPath());
    }

    /**
     * When deleted is null, the whole list is replaced and a null updated counts as empty.
     * Otherwise updated must be non-null or updated.length throws. The method returns true in
     * every case where it returns normally.
     */
    public boolean applicationChanges(ApplicationInfo[] updated, String[] deleted) {
        if (deleted == null) {
            this.replaceApplications((updated == null) ? new ApplicationInfo[0] : updated);
            return true;
        }
        if (updated.length > 0) this.updateApplications(updated);
        if (deleted.length > 0) deleteApplication(deleted);
        return true;
    }

    /**
     * appIndicesMap gives each path's row in trainerEntries, and appEntriesMap holds the current
     * entries by path. Neither map is guarded by the model's lock.
     */
    HashMap<String, Integer> appIndicesMap = new HashMap<String, Integer>();
    HashMap<String, ApplicationInfo> appEntriesMap = new HashMap<String, ApplicationInfo>();

    private void replaceApplications(ApplicationInfo[] apps) {
        appEntriesMap.clear();
        for (ApplicationInfo app : apps)
            if (app != null) appEntriesMap.put(app.getAppPath(), app);
        updateEntries();
        // The table event is posted to the Swing event thread with invokeLater instead of being
        // fired on the calling thread.
        SwingUtilities.invokeLater(() -> {
            fireTableDataChanged();
        });
    }

    private void updateApplications(ApplicationInfo[] newApps) {
        // Fast path: one update for a known path replaces that row in place and repaints only that
        // row, without re-sorting. The row keeps its position even if the change would sort it
        // elsewhere.
        if ((newApps.length == 1) && (newApps[0] != null) && appIndicesMap.containsKey(newApps[0].getAppPath())) {
            int appIndex = appIndicesMap.get(newApps[0].getAppPath());
            trainerEntries[appIndex] = newApps[0];
            appEntriesMap.put(newApps[0].getAppPath(), trainerEntries[appIndex]);
            SwingUtilities.invokeLater(() -> {
                fireTableRowsUpdated(appIndex, appIndex);
            });
        } else {
            boolean rebuildIndices = false;
            for (ApplicationInfo newApp : newApps) {
                if (newApp != null) {
                    appEntriesMap.put(newApp.getAppPath(), newApp);
                    if (appIndicesMap.containsKey(newApp.getAppPath())) {
                        int appIndex = appIndicesMap.get(newApp.getAppPath());
                        trainerEntries[appIndex] = newApp;
                    } else {
                        // A path with no row yet means the sorted array and index map must be
                        // rebuilt. Known paths were already written in place above.
                        rebuildIndices = true;
                    }
                }
            }
            if (rebuildIndices) updateEntries();
            SwingUtilities.invokeLater(() -> {
                fireTableDataChanged();
            });
        }
    }

    private void deleteApplication(String[] paths) {
        for (String path : paths) appEntriesMap.remove(path);
        updateEntries();
        SwingUtilities.invokeLater(() -> {
            fireTableDataChanged();
        });
    }

    private void updateEntries() {
        ApplicationInfo[] newEntries = appEntriesMap.values().toArray(new ApplicationInfo[appEntriesMap.size()]);
        // Arrays.sort on objects needs ApplicationInfo to implement Comparable, and the row order
        // comes from that ordering.
        Arrays.sort(newEntries);
        synchronized (this) {
            this.trainerEntries = newEntries;
        }
        // The index map is rebuilt from the new array, so every path maps to its row after
        // sorting.
        appIndicesMap.clear();
        for (int i = 0; i < trainerEntries.length; i++) appIndicesMap.put(trainerEntries[i].getAppPath(), i);
    }
}
