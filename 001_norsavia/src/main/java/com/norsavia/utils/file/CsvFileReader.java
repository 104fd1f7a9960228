package com.norsavia.utils.file;

import com.norsavia.common.ColumnInfo;
import com.norsavia.common.InMemPattern;
import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.Pattern;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.LoadedPatternSet;
import com.norsavia.utils.ReasonsCounter;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Reads a comma separated file whose first line holds the column names. The header is read when
 * the reader is opened. Values come back for the requested columns in the requested order (all
 * columns when none are requested); names match ignoring case and surrounding blanks. An empty or
 * unparsable cell, or a requested column the file does not have, reads as NaN.
 */
public class CsvFileReader implements Closeable {

	// Format of the timestamp in the first column, as read by readData(Date)
	private static final String DATE_FORMAT = "MM/dd/yy HH:mm:ss";

	private final String fileName;
	private final BufferedReader reader;
	private final String[] requestedNames;
	private final String headerLine;
	private final String[] columnNames;
	private final int[] columnIndices;
	/**
	 * SimpleDateFormat is not thread-safe, so each reader keeps its own.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
	private String lastReadLine;

	public CsvFileReader(String fileName) throws IOException {
		this(fileName, null);
	}

	/**
	 * @param columns the columns to read, or null for all of them
	 */
	public CsvFileReader(String fileName, String[] columns) throws IOException {
		this.fileName = fileName;
		reader = new BufferedReader(new FileReader(fileName));
		// An empty file leaves headerLine null and no column names, so every requested column is
		// missing.
		headerLine = reader.readLine();
		columnNames = headerLine == null ? new String[0] : split(headerLine);
		// With no list given, every file column is requested in file order.
		requestedNames = columns != null ? columns : columnNames;
		columnIndices = new int[requestedNames.length];
		for (int i = 0; i < columnIndices.length; i++) {
			columnIndices[i] = -1;
			// Header names were already trimmed by split. The first match wins when the header
			// repeats a name.
			for (int j = 0; j < columnNames.length && columnIndices[i] < 0; j++) {
				if (columnNames[j].equalsIgnoreCase(requestedNames[i].trim()))
					columnIndices[i] = j;
			}
		}
	}

	/** The header is read on opening; this only returns the reader. */
	public CsvFileReader readHeader() {
		return this;
	}

	/** All column names of the file, in file order. */
	public String[] getColumnNames() {
		return columnNames;
	}

	public String getHeaderLine() {
		return headerLine;
	}

	/** The text of the row the last read returned. */
	public String getLastReadLine() {
		return lastReadLine;
	}

	/** The values of the next row, or null at the end of the file. */
	public double[] readData() throws IOException {
		String[] fields = readFields();
		if (fields == null)
			return null;
		double[] values = new double[columnIndices.length];
		for (int i = 0; i < values.length; i++)
			values[i] = parse(field(fields, i));
		return values;
	}

	/** Like readData, and sets date to the timestamp in the row's first column when it has one. */
	public double[] readData(Date date) throws IOException {
		double[] values = readData();
		if (values != null && date != null) {
			try {
				// Parses the first field of the raw line, whatever columns were requested, and
				// changes date in place.
				date.setTime(dateFormat.parse(split(lastReadLine)[0]).getTime());
			} catch (ParseException ex) {
				// no timestamp in this row: the date stays as it was
			}
		}
		return values;
	}

	/** The texts of the next row, null for a column the file does not have; null at the end. */
	public String[] readRowStrings() throws IOException {
		String[] fields = readFields();
		if (fields == null)
			return null;
		String[] values = new String[columnIndices.length];
		for (int i = 0; i < values.length; i++)
			values[i] = field(fields, i);
		return values;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Blank lines are skipped and never returned, so they do not count as rows anywhere below.
	 */
	private String[] readFields() throws IOException {
		String line;
		do {
			line = reader.readLine();
		} while (line != null && line.trim().isEmpty());
		lastReadLine = line;
		return line == null ? null : split(line);
	}

	private String field(String[] fields, int i) {
		int index = columnIndices[i];
		// A row shorter than the header yields null for the columns past its end, and these read
		// as NaN.
		return index >= 0 && index < fields.length ? fields[index] : null;
	}

	private List<String> getMissingColumns() {
		List<String> missing = new ArrayList<>();
		for (int i = 0; i < columnIndices.length; i++) {
			if (columnIndices[i] < 0)
				missing.add(requestedNames[i]);
		}
		return missing;
	}

	private void checkColumns() throws IOException {
		List<String> missing = getMissingColumns();
		if (!missing.isEmpty())
			throw new IOException("File " + fileName + " has no column(s) " + missing);
	}

	private static String[] split(String line) {
		// Limit -1 keeps trailing empty fields: "1,2," gives three fields, the last one empty.
		String[] fields = line.split(",", -1);
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i].trim();
			// Quotes are removed only when they wrap the whole trimmed field, and the split on
			// commas has already happened.
			if (field.length() >= 2 && field.startsWith("\"") && field.endsWith("\""))
				field = field.substring(1, field.length() - 1).trim();
			fields[i] = field;
		}
		return fields;
	}

	private static double parse(String text) {
		if (text == null || text.isEmpty())
			return Double.NaN;
		try {
			// This also accepts "NaN" and "Infinity", which then count as bad values.
			return Double.parseDouble(text);
		} catch (NumberFormatException ex) {
			return Double.NaN;
		}
	}

	/** Null when every value is good and inside its [min, max], else why the row is rejected. */
	private static String getRejectReason(String[] names, double[] values, double[] mins, double[] maxs) {
		for (int i = 0; i < values.length; i++) {
			// The first failing column decides the reason. Inputs are checked before outputs
			// because names lists them first.
			if (DoubleMath.IsBad(values[i]))
				return names[i] + " bad value";
			if (values[i] < mins[i])
				return names[i] + " < " + TextUtils.FormatDouble(mins[i]);
			if (values[i] > maxs[i])
				return names[i] + " > " + TextUtils.FormatDouble(maxs[i]);
		}
		return null;
	}

	private static String[] concat(String[] a, String[] b) {
		String[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static double[] concat(double[] a, double[] b) {
		double[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * Loads the rows whose values are all good and inside their ranges as raw patterns (row numbers
	 * from 1); every row is counted, rejected ones with their reason.
	 */
	public static LoadedPatternSet LoadPatterns(File file, String[] inputNames, String[] outputNames, double[] inputMins,
			double[] inputMaxs, double[] outputMins, double[] outputMaxs) throws IOException {
		return loadPatterns(file, inputNames, outputNames, inputMins, inputMaxs, outputMins, outputMaxs, null);
	}

	/**
	 * Like the raw form, then each value is mapped from its [min, max] to [normMin, normMax].
	 */
	public static LoadedPatternSet LoadPatterns(File file, String[] inputNames, String[] outputNames, double[] inputMins,
			double[] inputMaxs, double inputNormMin, double inputNormMax, double[] outputMins, double[] outputMaxs,
			double outputNormMin, double outputNormMax) throws IOException {
		return loadPatterns(file, inputNames, outputNames, inputMins, inputMaxs, outputMins, outputMaxs,
				new double[] { inputNormMin, inputNormMax, outputNormMin, outputNormMax });
	}

	private static LoadedPatternSet loadPatterns(File file, String[] inputNames, String[] outputNames, double[] inputMins,
			double[] inputMaxs, double[] outputMins, double[] outputMaxs, double[] normBounds) throws IOException {
		// names, mins and maxs must line up: inputs first, then outputs, and each min and max
		// array must be as long as its names.
		String[] names = concat(inputNames, outputNames);
		double[] mins = concat(inputMins, outputMins);
		double[] maxs = concat(inputMaxs, outputMaxs);
		int numInputs = inputNames.length;
		ReasonsCounter counter = new ReasonsCounter();
		List<Pattern> patterns = new ArrayList<>();
		try (CsvFileReader reader = new CsvFileReader(file.getPath(), names)) {
			// Throws before reading any row when a named column is missing.
			reader.checkColumns();
			double[] row;
			while ((row = reader.readData()) != null) {
				counter.addProcessed();
				String reason = getRejectReason(names, row, mins, maxs);
				if (reason != null) {
					counter.addRejected(reason);
					continue;
				}
				counter.addSuccessful();
				// row can be changed in place because readData returns a new array for every row.
				if (normBounds != null) {
					for (int i = 0; i < row.length; i++) {
						// normBounds holds the input min and max at 0 and 1, and the output min
						// and max at 2 and 3.
						int side = i < numInputs ? 0 : 2;
						// Example: 5 in [0, 10] mapped onto [-1, 1] becomes 0.
						row[i] = DoubleMath.Normalize(row[i], mins[i], maxs[i], normBounds[side], normBounds[side + 1]);
					}
				}
				// The first argument is the count of data rows read so far, rejected ones
				// included. With row 2 rejected, the kept rows get 1 and 3.
				patterns.add(new InMemPattern(counter.getNumProcessed(), Arrays.copyOf(row, numInputs),
						Arrays.copyOfRange(row, numInputs, row.length)));
			}
		}
		return new LoadedPatternSet(new InMemPatternSet(patterns.toArray(new Pattern[patterns.size()])), counter);
	}

	/**
	 * The rows of the named columns. With keepBadRows every data row is kept (row i is the i-th
	 * data line); otherwise rows holding a bad value are left out.
	 */
	public static double[][] loadDataSet(File file, String[] names, boolean keepBadRows) throws IOException {
		List<double[]> rows = new ArrayList<>();
		try (CsvFileReader reader = new CsvFileReader(file.getPath(), names)) {
			reader.checkColumns();
			double[] row;
			while ((row = reader.readData()) != null) {
				if (keepBadRows || !DoubleMath.IsBad(row))
					rows.add(row);
			}
		}
		return rows.toArray(new double[rows.size()][]);
	}

	/**
	 * The minimum and maximum of the good values of each named column, in the order given. A column
	 * without any keeps min Double.MAX_VALUE and max -Double.MAX_VALUE.
	 */
	public static ColumnInfo[] GetColumnInfos(File file, String[] names) throws IOException {
		double[] mins = new double[names.length];
		double[] maxs = new double[names.length];
		// -Double.MAX_VALUE is used, not Double.MIN_VALUE, which is the smallest positive double.
		Arrays.fill(mins, Double.MAX_VALUE);
		Arrays.fill(maxs, -Double.MAX_VALUE);
		// There is no column check here: a missing column reads NaN on every row and keeps the
		// initial bounds.
		try (CsvFileReader reader = new CsvFileReader(file.getPath(), names)) {
			double[] row;
			while ((row = reader.readData()) != null) {
				for (int i = 0; i < row.length; i++) {
					if (DoubleMath.IsBad(row[i]))
						continue;
					mins[i] = Math.min(mins[i], row[i]);
					maxs[i] = Math.max(maxs[i], row[i]);
				}
			}
		}
		ColumnInfo[] infos = new ColumnInfo[names.length];
		for (int i = 0; i < infos.length; i++)
			infos[i] = new ColumnInfo(names[i], mins[i], maxs[i]);
		return infos;
	}

	public static boolean FileHasColumns(String fileName, String[] names) throws IOException {
		try (CsvFileReader reader = new CsvFileReader(fileName, names)) {
			// Only the header is read. A missing file throws FileNotFoundException.
			return reader.getMissingColumns().isEmpty();
		}
	}

	/**
	 * Copies the header and every row whose named values are good and inside [min, max] to
	 * outFileName, counting the rows processed, kept and rejected with their reasons.
	 */
	public static ReasonsCounter CleanFile(String inFileName, String outFileName, String[] names, double[] mins,
			double[] maxs, Logger logger) throws IOException {
		ReasonsCounter counter = new ReasonsCounter();
		try (CsvFileReader reader = new CsvFileReader(inFileName, names);
				BufferedWriter writer = new BufferedWriter(new FileWriter(outFileName))) {
			reader.checkColumns();
			// The header is copied as read, including the columns that are not named.
			writer.write(reader.getHeaderLine());
			writer.newLine();
			double[] row;
			while ((row = reader.readData()) != null) {
				counter.addProcessed();
				String reason = getRejectReason(names, row, mins, maxs);
				if (reason != null) {
					counter.addRejected(reason);
					continue;
				}
				counter.addSuccessful();
				// The raw line is written unchanged, so columns that are not named and the
				// original formatting are kept.
				writer.write(reader.getLastReadLine());
				writer.newLine();
			}
		}
		// Reached only when the copy completed, by which point both files are closed.
		if (logger != null)
			logger.info("{}: {} rows processed, {} rows rejected", inFileName, counter.getNumProcessed(), counter.getNumRejected());
		return counter;
	}
}
