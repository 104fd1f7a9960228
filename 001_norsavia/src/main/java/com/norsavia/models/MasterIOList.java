/*
 * Keeps an editable table of named tags, one fourteen-column String array per row, and moves it to
 * and from a comma-separated file. The index constants address columns inside each row, and the
 * two name arrays give the same columns' file headers and display names in the same order. load
 * and importFile add rows, sync, addRow, setValueAt and deleteRows edit them, and saveAs writes
 * them back. Each editing call sets the modified flag, and load or saveAs clears it.
 */
package com.norsavia.models;

import com.norsavia.models.ui.LocaleData;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.ui.StringSelectionList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class MasterIOList
{
    /**
     * Column indexes into each row array; a row's length is COLUMN_DISPLAY_NAMES.length, so every
     * index here must stay below 14.
     */
    public static final int NAME = 0;

    public static final int PROCESS_MIN = 1;
    public static final int PROCESS_MAX = 2;

    // Optimization parameters
    public static final int OPT_MIN = 3;
    public static final int OPT_MAX = 4;
    public static final int OPT_FIXED = 5;
    public static final int OPT_FIXED_VALUE = 6;
    public static final int OPT_CURRENT_VALUE = 7;
    public static final int OPT_TARGET_TYPE = 8;
    public static final int OPT_TARGET_PARAM1 = 9;
    public static final int OPT_TARGET_PARAM2 = 10;
    public static final int OPT_TARGET_WEIGHT = 11;

    // Grouping parameters
    public static final int GENE_GROUP_NAME = 12;
    public static final int GENE_GROUP_MANDATORY = 13;

    // Passed into CsvFileReader to read/write the master io list from/to a csv
    public static final String[] CSV_COLUMN_NAMES = 
        {
            "Name",
            "ProcessMin",
            "ProcessMax",
            "OptMin",
            "OptMax",
            "OptFixed",
            "OptFixedValue",
            "OptCurrentValue",
            "OptTargetType",
            "OptTargetParam1",
            "OptTargetParam2",
            "OptTargetWeight",
            "GeneName",
            "GeneMandatory"
        };

    public static final String[] COLUMN_DISPLAY_NAMES =
        {
            "name", "processmin", "processmax", "optmin", "optmax", "optfixed", "optfixedvalue", "optcurrentvalue", 
            "opttargettype", "opttargetparam1", "opttargetparam2", "opttargetweight", "genename", "genemandatory"
        };

    static
    {
        // Runs once at class loading and overwrites each key in place with LocaleData.getMessage's
        // result, so the array afterwards holds that text rather than the keys listed above.
        for(int ii = 0; ii < COLUMN_DISPLAY_NAMES.length; ++ii)
            COLUMN_DISPLAY_NAMES[ii] = LocaleData.getMessage(COLUMN_DISPLAY_NAMES[ii]);
    }

    // Row data
    ArrayList<String[]> rows = new ArrayList<String[]>();

    // Modified flag
    boolean modified = false;
    public boolean isModified()
    {
        return modified;
    }

    /**
     * Appends the file's rows to any rows already held rather than replacing them, and returns
     * without change when the file cannot be read. Each row is copied into a new fourteen-column
     * array with trimmed values, which also strips the space saveAs writes after each comma, and a
     * null cell becomes "".
     */
    public void load(File csvFile) throws IOException
    {
        if(!csvFile.canRead())
            return;

        try(CsvFileReader csvReader = new CsvFileReader(csvFile.getAbsolutePath(), CSV_COLUMN_NAMES))
        {
            String[] row;
            while((row = csvReader.readRowStrings()) != null)
            {
                // Copy current row, but trim values
                String[] rowData = new String[COLUMN_DISPLAY_NAMES.length];
                for(int ii = 0; ii < COLUMN_DISPLAY_NAMES.length; ++ii)
                    rowData[ii] = row[ii] != null ? row[ii].trim() : "";

                rows.add(rowData);
            }
        }

        modified = false;
    }

    /**
     * Overwrites the file with a header line and one line per row, cells joined by ", "; a row
     * {"T1","0.0","100.0",...} starts "T1, 0.0, 100.0". An exception skips the final line, so the
     * modified flag stays set when writing fails.
     */
    public void saveAs(File csvFile) throws IOException
    {
        try(BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile)))
        {
            // Header
            for(int ii = 0; ii < CSV_COLUMN_NAMES.length; ++ii) 
            {
                if(ii != 0)
                    writer.write(", ");
                writer.write(CSV_COLUMN_NAMES[ii]);
            }
            writer.newLine();

            // Write rows
            for(String[] row : rows)
            {
                for(int ii = 0; ii < COLUMN_DISPLAY_NAMES.length; ++ii)
                {
                    if(ii != 0)
                        writer.write(", ");

                    if(row[ii] != null)
                        writer.write(row[ii]);
                    else
                        writer.write("");
                }
                writer.newLine();
            }
        }

        modified = false;
    }

    // Table model interface methods
    public int getNumRows()
    {
        return rows.size();
    }

    public int getNumColumns()
    {
        return COLUMN_DISPLAY_NAMES.length;
    }

    public String getValueAt(int rowIndex, int columnIndex)
    {
        return rows.get(rowIndex)[columnIndex];
    }

    /**
     * Stores value.toString(), so a Double 5.0 is kept as "5.0"; a null value throws before
     * anything changes or the flag is set.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        rows.get(rowIndex)[columnIndex] = value.toString();
        modified = true;
    }

    /**
     * Updates only the first row whose name matches ignoring case, writing colValues[i] into
     * column colTypes[i], so colTypes holds column indexes and must be no longer than colValues.
     * Without a match a new row gets the name, the given columns and "" elsewhere. For example
     * sync("tag1", {PROCESS_MIN}, {"5"}) on a list holding "TAG1" sets that row's column 1 to "5".
     */
    public void sync(String name, int[] colTypes, String[] colValues)
    {
        boolean foundMatch = false;
        for(String[] row : rows)
        {
            // Found a match? If so, sync the row
            if(row[NAME].equalsIgnoreCase(name))
            {
                // Update the matching row's columns
                for(int ii = 0; ii < colTypes.length; ++ii)
                    row[colTypes[ii]] = colValues[ii];

                foundMatch = true;
                modified = true;
                break;
            }
        }

        // No match found, so add a new row
        if(!foundMatch)
        {
            String[] rowData = new String[COLUMN_DISPLAY_NAMES.length];
            rowData[NAME] = name;
            for(int ii = 0; ii < colTypes.length; ++ii)
                rowData[colTypes[ii]] = colValues[ii];

            // Make sure no null values
            for(int ii = 0; ii < COLUMN_DISPLAY_NAMES.length; ++ii)
                if(rowData[ii] == null)
                    rowData[ii] = "";

            rows.add(rowData);
            modified = true;
        }
    }

    /**
     * Any negative position appends; with three rows, addRow(-1) puts the new row at index 3,
     * which importFile reads back as rows.size() - 1.
     */
    public void addRow(int insertPos)
    {
        String[] rowData = new String[COLUMN_DISPLAY_NAMES.length];
        for(int ii = 0; ii < COLUMN_DISPLAY_NAMES.length; ++ii)
            rowData[ii] = "";

        if(insertPos < 0)
            insertPos = rows.size();
        rows.add(insertPos, rowData);
        modified = true;
    }

    /**
     * Sorts the caller's array in place and removes from the highest index down, so earlier
     * removals never shift the indexes still to come; deleting {1, 3} from rows 0..4 removes row
     * 3, then row 1. An int argument selects the list's index overload of remove.
     */
    public void deleteRows(int[] delRows)
    {
        if(delRows == null || delRows.length < 1)
            return;

        // Make sure they are sorted
        Arrays.sort(delRows);

        // Iterate backwards from highest index to lowest
        for(int ii = delRows.length - 1; ii >= 0; --ii)
            rows.remove(delRows[ii]);

        modified = true;
    }

    /**
     * Lets the user pick column names from a numeric CSV file and appends one row per pick, using
     * the column's observed minimum and maximum as both process and optimization range. Cancel
     * returns before rows are added; an IOException is printed to standard error and not rethrown.
     */
    public void importFile(File csvFile) 
    {
        try(CsvFileReader csvReader = new CsvFileReader(csvFile.getAbsolutePath()))
        {
            csvReader.readHeader();
            String[] colNames = csvReader.getColumnNames();

            StringSelectionList selectList = new StringSelectionList(colNames);
            if(JOptionPane.showConfirmDialog(null, selectList, "Select", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION)
                return;

            double[] mins = new double[colNames.length];
            double[] maxs = new double[colNames.length];

            for(int ii = 0; ii < mins.length; ++ii)
            {
                // Sentinels let the first accepted value replace both bounds; a column still
                // holding them had no value that DoubleMath.IsBad let through.
                mins[ii] = Double.MAX_VALUE;
                maxs[ii] = -Double.MAX_VALUE;
            }

            double[] rowVals;
            while((rowVals = csvReader.readData()) != null) 
            {
                for(int ii = 0; ii < colNames.length; ++ii) 
                {
                    if(DoubleMath.IsBad(rowVals[ii]))
                        continue;

                    if(mins[ii] > rowVals[ii])
                        mins[ii] = rowVals[ii];

                    if(maxs[ii] < rowVals[ii])
                        maxs[ii] = rowVals[ii];
                }
            }

            // Now add the range data into the master IO list model
            String[] selectedTags = selectList.getSelectedList();
            // Names must match a header exactly, and the break below adds one row per selected
            // name.
            for(String selectedTag : selectedTags) 
            {
                for(int ii = 0; ii < colNames.length; ++ii) 
                {
                    if(!selectedTag.equals(colNames[ii]))
                        continue;

                    addRow(-1);
                    int rowIdx = rows.size() - 1;
                    // A column with no usable data falls back to the range 0 to 100.
                    if(mins[ii] == Double.MAX_VALUE)
                        mins[ii] = 0;
                    if(maxs[ii] == -Double.MAX_VALUE)
                        maxs[ii] = 100;

                    rows.get(rowIdx)[NAME] = selectedTag;
                    // "" + double uses Double's string form, so a minimum of 5 is stored as "5.0".
                    rows.get(rowIdx)[PROCESS_MIN] = "" + mins[ii];
                    rows.get(rowIdx)[PROCESS_MAX] = "" + maxs[ii];
                    rows.get(rowIdx)[OPT_MIN] = "" + mins[ii];
                    rows.get(rowIdx)[OPT_MAX] = "" + maxs[ii];
                    break;
                }
            }
            modified = true;
        } 
        catch(IOException ex) 
        {
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }

}
