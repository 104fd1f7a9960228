/*
 * Holds the input/target patterns for neural-network training in one array whose first
 * numTrainPatterns entries are the training set and whose remaining entries are the test set. The
 * constructors split loaded patterns into those two groups, either at random or as a block from
 * the start or end. They shuffle within each group using a shared Random and record in sortedOrder
 * where each pattern came from, so sort() can restore loading order. Normalization rescales inputs
 * and targets in place, either by min-max bounds or by training-set mean and root-mean-square. The
 * mode-based methods keep the loaded values in rawPatterns and reset to them, and their parameters
 * pass to another set through getNormalizationParams and applyNormalization.
 */
package com.norsavia.common;

import com.norsavia.common.DoubleRange;
import com.norsavia.common.Pattern;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.IOUtils;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.LoadedPatternSet;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

import org.encog.neural.data.basic.BasicNeuralDataSet;

public class PatternSet implements Serializable, Cloneable {
	
	// INSTANCE VARIABLES

	private static final long serialVersionUID = 1L;
	/**
	 * Every pattern, training block first: indices below numTrainPatterns are training and the
	 * rest are test; getTestDataSet, getNumTestPatterns and the covariance methods all depend on
	 * this layout.
	 */
	protected Pattern[] patterns;
	protected int numTrainPatterns;
	/**
	 * Separate train and test arrays that only the copy constructor and the setters fill; clone()
	 * builds its result from these, not from patterns.
	 */
	protected Pattern[] trainPatterns;
	protected Pattern[] testPatterns;
	/**
	 * sortedOrder[k] is the index in patterns of the pattern that was k-th in loading order
	 * (within its group when the groups were assembled separately); sort() uses it and then makes
	 * it the identity.
	 */
	protected int[] sortedOrder;
	/**
	 * Per-input-column mean and root-mean-square from covariance equalization; the min-max path
	 * leaves zero-filled arrays of the column count, and the mode-based normalizeInputs first sets
	 * them to null.
	 */
	protected double[] inputMeans;
	protected double[] targetMeans;
	protected double[] inputNorms;
	protected double[] targetNorms;
	/**
	 * One range per output for the interval normalized targets occupy: the requested [normMin,
	 * normMax] for min-max, or the transformed training min and max for covariance.
	 */
	DoubleRange[] targetNormalizedRanges;
	// Values as loaded, once normalization has given patterns copies of their own
	protected Pattern[] rawPatterns;
	/**
	 * Mode last applied through the mode-based normalizeInputs/normalizeOutputs or
	 * applyNormalization; the int-typed normalize methods do not update these.
	 */
	protected NormalizationMode inputMode = NormalizationMode.NONE;
	protected NormalizationMode outputMode = NormalizationMode.NONE;
	/**
	 * Bounds last given to the mode-based methods; the copy constructor shares these arrays rather
	 * than copying them.
	 */
	protected double[] inputMins, inputMaxs, outputMins, outputMaxs;

	public enum NormalizationMode { NONE, NEGATIVE_ONE_TO_ONE, ZERO_TO_ONE, COVARIANCE_EQUALIZATION }

	/**
	 * RANDOM shuffles before splitting; the other two keep the current order and put the test
	 * block at the start or the end.
	 */
	public enum SplitMode { RANDOM, TEST_FROM_START, TEST_FROM_END }
	
	// CONSTRUCTORS
	
	public PatternSet() {}
	
	/**
	 * Clones each Pattern into a new array; the other arrays are copied one level deep, so their
	 * elements are shared, and the min/max bound arrays are shared outright. from.patterns must be
	 * non-null.
	 */
	public PatternSet(PatternSet from) {
		patterns = new Pattern[from.patterns.length];
		for (int i=0; i<patterns.length; i++)
			patterns[i] = from.patterns[i].clone();
		numTrainPatterns = from.numTrainPatterns;
		if (from.trainPatterns != null)
			trainPatterns = Arrays.copyOf(from.trainPatterns, from.trainPatterns.length);
		if (from.testPatterns != null)
			testPatterns = Arrays.copyOf(from.testPatterns, from.testPatterns.length);		
		if (from.sortedOrder != null)
			sortedOrder = Arrays.copyOf(from.sortedOrder, from.sortedOrder.length);
		if (from.inputMeans != null)
			inputMeans = Arrays.copyOf(from.inputMeans, from.inputMeans.length);
		if (from.targetMeans != null)
			targetMeans = Arrays.copyOf(from.targetMeans, from.targetMeans.length);
		if (from.inputNorms != null)
			inputNorms = Arrays.copyOf(from.inputNorms, from.inputNorms.length);
		if (from.targetNorms != null)
			targetNorms = Arrays.copyOf(from.targetNorms, from.targetNorms.length);
		if (from.targetNormalizedRanges != null)
			targetNormalizedRanges = Arrays.copyOf(from.targetNormalizedRanges, from.targetNormalizedRanges.length);
		// raw patterns are never changed, so the copy may share them
		if (from.rawPatterns != null)
			rawPatterns = Arrays.copyOf(from.rawPatterns, from.rawPatterns.length);
		inputMode = from.inputMode;
		outputMode = from.outputMode;
		inputMins = from.inputMins;
		inputMaxs = from.inputMaxs;
		outputMins = from.outputMins;
		outputMaxs = from.outputMaxs;
	}

	/**
	 * Shuffles each group on its own and lays them out training first; Pattern objects are placed,
	 * not cloned, and the trainPatterns/testPatterns fields are left unset.
	 */
	public PatternSet(Pattern[] trainPatterns, Pattern[] testPatterns) {

		// transfer patterns to master set and randomize within each set
		patterns = new Pattern[trainPatterns.length+testPatterns.length];

		ShuffledPatterns trainShuff = ShufflePatterns(trainPatterns);
		ShuffledPatterns testShuff = ShufflePatterns(testPatterns);
		System.arraycopy(trainShuff.patterns, 0, patterns, 0, trainPatterns.length);
		System.arraycopy(testShuff.patterns, 0, patterns, trainPatterns.length, testPatterns.length);
		numTrainPatterns = trainPatterns.length;

		// Each group's sortedOrder counts from zero within the group, so the test group's entries
		// are shifted by the training count to index the combined array.
		sortedOrder = ShuffledPatterns.assembleSortedOrder(trainShuff.sortedOrder, testShuff.sortedOrder);		

	}
	
	/**
	 * Takes a fraction of each of two separate arrays, from the start ("bof" or any other name),
	 * the end ("eof") or at random ("whole"), and places the chosen training patterns before the
	 * chosen test patterns.
	 */
	public PatternSet(Pattern[] trainPatterns, String trainFilePart, double trainDataRatio, Pattern[] testPatterns, String testFilePart, double testDataRatio) {
		
		// A ratio above 1 is read as a percentage, so 80 becomes 0.8; counts are then truncated,
		// so 0.8 of 7 patterns gives 5.
		if (trainDataRatio > 1) trainDataRatio /= 100.0;
		if (testDataRatio > 1) testDataRatio /= 100.0;
		numTrainPatterns = (int) (trainDataRatio * trainPatterns.length);
		int numTestPatterns = (int) (testDataRatio * testPatterns.length);
		
		patterns = new Pattern[numTrainPatterns + numTestPatterns];		
		System.out.println(numTrainPatterns);
		DividedDataSet trainSet = new DividedDataSet(trainPatterns, numTrainPatterns, trainFilePart);
		DividedDataSet testSet = new DividedDataSet(testPatterns, numTestPatterns, testFilePart);
		System.arraycopy(trainSet.selectedPatterns.patterns, 0, patterns, 0, numTrainPatterns);
		System.arraycopy(testSet.selectedPatterns.patterns, 0, patterns, numTrainPatterns, numTestPatterns);

		sortedOrder = ShuffledPatterns.assembleSortedOrder(trainSet.selectedPatterns.sortedOrder, testSet.selectedPatterns.sortedOrder);		
	}
	
	/**
	 * Random split of one array: the whole array is shuffled and its first floor(length * ratio)
	 * entries become training.
	 */
	public PatternSet(Pattern[] patternsIn, double ratioTraining) {

		patterns = patternsIn;

		if (ratioTraining > 1) ratioTraining /= 100.0;
		int numTrainingPatterns = (int) Math.floor(patterns.length * ratioTraining);
		// Keeps at least one test pattern when there are two or more: 100 (read as 1.0) on 10
		// patterns gives 10, cut to 9; a single pattern stays all training.
		if (numTrainingPatterns == patterns.length && patterns.length > 1) {
			numTrainingPatterns = patterns.length - 1;
		}

		DividedDataSet dividedPatterns = new DividedDataSet(patterns, numTrainingPatterns, "whole");
		// Selected followed by unselected is exactly the whole-array shuffle, which is why
		// patShuff's sortedOrder indexes this rebuilt array unchanged.
		patterns = new Pattern[patternsIn.length];
		System.arraycopy(dividedPatterns.selectedPatterns.patterns, 0, patterns, 0, dividedPatterns.selectedPatterns.patterns.length);
		System.arraycopy(dividedPatterns.unselectedPatterns.patterns, 0, patterns, dividedPatterns.selectedPatterns.patterns.length, dividedPatterns.unselectedPatterns.patterns.length);

		sortedOrder = dividedPatterns.patShuff.sortedOrder;
		numTrainPatterns = dividedPatterns.selectedPatterns.patterns.length;
	}

	/**
	 * Splits one array into a training block at the start or end of loading order and a test set
	 * of the remainder; both names being "whole" is rejected, since that case belongs to the
	 * random constructor.
	 */
	public PatternSet(Pattern[] patternsIn, String trainFilePart, double ratioTraining, String testFilePart, double ratioTest) throws Exception {
		
		// check for wrong input
		if (testFilePart.equals("whole") && trainFilePart.equals("whole"))
			throw new Exception("wrong constructor if both parts are whole");
		
		// divide up into training and test sets and determine train/test pattern numbers
		if (ratioTraining > 1) ratioTraining /= 100.0;
		if (ratioTest > 1) ratioTest /= 100.0;
		numTrainPatterns = (int) Math.floor(patternsIn.length * ratioTraining);
		if (numTrainPatterns == patternsIn.length && patternsIn.length > 1) {
			numTrainPatterns = patternsIn.length - 1;
		}
		// The test count is whatever follows the training block: 10 patterns at 0.75 give 7
		// training (floor of 7.5) and 3 test.
		int numTestPatterns = patternsIn.length - numTrainPatterns;

		patterns = new Pattern[patternsIn.length];

		// With trainFilePart "eof" training is the last numTrainPatterns patterns, with "whole" a
		// random pick, and otherwise the first.
		DividedDataSet dividedPatterns = new DividedDataSet(patternsIn, numTrainPatterns, trainFilePart);

		System.arraycopy(dividedPatterns.selectedPatterns.patterns, 0, patterns, 0, numTrainPatterns);
		System.arraycopy(dividedPatterns.unselectedPatterns.patterns, 0, patterns, numTrainPatterns, numTestPatterns);

		sortedOrder = ShuffledPatterns.assembleSortedOrder(dividedPatterns.selectedPatterns.sortedOrder, dividedPatterns.unselectedPatterns.sortedOrder);
	}
	
	/**
	 * A reordering of patterns with index maps both ways: origPos[i] is the original position of
	 * slot i, and sortedOrder[k] is the slot holding the k-th smallest original position.
	 */
	public static class ShuffledPatterns {
		public Pattern[] patterns;
		public int[] sortedOrder;
		public int[] origPos;
		
		/**
		 * newOrder must hold distinct values but need not be 0..n-1, since getSortedOrder only
		 * ranks them; splitData depends on this when it passes positions in the full set.
		 */
		public ShuffledPatterns(Pattern[] patterns, int[] newOrder) {
			this.patterns = patterns;
			this.origPos = newOrder;
			this.sortedOrder = getSortedOrder(newOrder);
		}
		
		/**
		 * Empty placeholders of a given size that splitData fills before replacing them.
		 */
		public ShuffledPatterns(int size) {
			patterns = new Pattern[size];
			sortedOrder = new int[size];
			origPos = new int[size];
		}

		/**
		 * Example: {1,0} and {0,2,1} give {1,0,2,4,3}.
		 */
		static public int[] assembleSortedOrder(int[] selSortedOrder, int[] unselSortedOrder) {
			int[] sortedOrder = new int[selSortedOrder.length + unselSortedOrder.length];
			System.arraycopy(selSortedOrder, 0, sortedOrder, 0, selSortedOrder.length);
			System.arraycopy(unselSortedOrder, 0, sortedOrder, selSortedOrder.length, unselSortedOrder.length);
			for (int i=selSortedOrder.length; i<sortedOrder.length; i++) sortedOrder[i] += selSortedOrder.length;
			return sortedOrder;
		}
		
		/**
		 * Inverts the order by repeated selection, each step finding the slot holding the next
		 * value after the previous one, which costs time quadratic in the length. For newOrder
		 * {2,0,1} the result is {1,2,0}: value 0 sits at slot 1, 1 at slot 2 and 2 at slot 0.
		 */
		static public int[] getSortedOrder(int[] newOrder) {
			int[] sorted = new int[newOrder.length];

			if (sorted.length == 0) {
				return sorted;
			}

			sorted[0] = findNext(newOrder, -1);
			for (int i=1; i<newOrder.length; i++) {
				sorted[i] = findNext(newOrder, newOrder[sorted[i-1]]);
			}
			return sorted;
		}
		
		/**
		 * Returns the index of the smallest value strictly greater than lastInd, or 0 when there
		 * is none; because of the strict comparison, a repeated value is found only once.
		 */
		static private int findNext(int[] inds, int lastInd) {
			double val = Double.POSITIVE_INFINITY;
			int nextInd = 0;
			for (int i=0; i<inds.length; i++) {
				if (inds[i] > lastInd && inds[i] < val) {
					nextInd = i;
					val = inds[i];
				}
			}
			return nextInd;
		}

	}
	
	/**
	 * Splits one array into a selected and an unselected group according to a file-part name and
	 * shuffles within each group; the constructors use the selected group as training.
	 */
	public class DividedDataSet {
		
		public Pattern[] patterns;
		public ShuffledPatterns selectedPatterns;
		public ShuffledPatterns unselectedPatterns;
		public ShuffledPatterns patShuff;

		public DividedDataSet(Pattern[] patterns, int numSelected, String filePart) {
			continueConstruct(patterns, numSelected, filePart);
		}

		/**
		 * The ratio is used as given, with no percentage conversion here.
		 */
		public DividedDataSet(Pattern[] patterns, double ratio, String filePart) {
			int numSelected = (int) Math.floor(patterns.length * ratio);
			continueConstruct(patterns, numSelected, filePart);
		}

		private void continueConstruct(Pattern[] patterns, int numSelected, String filePart) {
			this.patterns = patterns;

			// For "eof" the cut is made at length minus the request so that, after checkFilePart
			// swaps the groups, selected is the tail: 10 patterns with 3 requested are cut into
			// the first 7 and the last 3, and then swapped.
			if (filePart.equals("eof"))
				numSelected = patterns.length - numSelected;

			splitData(numSelected, filePart.equals("whole"));

			checkFilePart(filePart);
		}

		private void checkFilePart(String filePart) {
			if (filePart.equals("eof")) {
				ShuffledPatterns tmp = unselectedPatterns;
				unselectedPatterns = selectedPatterns;
				selectedPatterns = tmp;
			}
		}

		/**
		 * For "whole" the array is shuffled first and then cut, so both groups are random picks;
		 * otherwise it is cut in loading order and each group is shuffled within itself afterward.
		 */
		private void splitData(int numSelected, boolean wholeShuffle) {

			if (wholeShuffle) {
				patShuff = ShufflePatterns(patterns);
				// The shuffled array replaces this.patterns, so the cut below takes consecutive
				// slots of the shuffle.
				patterns = patShuff.patterns;
			} else {
				int[] straightInds = new int[patterns.length];
				for (int k=0; k<patterns.length; k++) {
					straightInds[k] = k;
				}
				patShuff = new ShuffledPatterns(patterns, straightInds);
			}

			// split data into training and test data
			selectedPatterns = new ShuffledPatterns(numSelected);
			unselectedPatterns = new ShuffledPatterns(patterns.length - numSelected);

			int[] selInds, unselInds;
			selInds = new int[numSelected];
			unselInds = new int[unselectedPatterns.patterns.length];
			int i, j;
			for (i=0, j=0; i<numSelected; i++) {
				selectedPatterns.patterns[i] = patterns[i];
				// Original positions of each pattern; in the "whole" branch they let each group's
				// sortedOrder rank its patterns by loading position.
				selInds[i] = patShuff.origPos[i];
			}

			for (; i<patterns.length; j++, i++) {
				unselectedPatterns.patterns[j] = patterns[i];
				unselInds[j] = patShuff.origPos[i];
			}

			if (!wholeShuffle) {
				// Re-shuffling rebuilds each group with a sortedOrder relative to the group
				// itself, 0..size-1.
				selectedPatterns = ShufflePatterns(selectedPatterns.patterns);
				unselectedPatterns = ShufflePatterns(unselectedPatterns.patterns);
			} 
			else {
				selectedPatterns = new ShuffledPatterns(selectedPatterns.patterns, selInds);
				unselectedPatterns = new ShuffledPatterns(unselectedPatterns.patterns, unselInds);
			}
		}
	}

	/**
	 * One generator, seeded from the clock when the class loads, serves every shuffle here, so
	 * results differ between runs and cannot be replayed from a fixed seed.
	 */
	private static final Random rand = new Random(System.currentTimeMillis());

	/**
	 * Fisher-Yates shuffle of indices; the result shares the Pattern objects with the input, and
	 * inds[i], the original index of new slot i, becomes origPos.
	 */
	public static ShuffledPatterns ShufflePatterns(Pattern[] patterns) {
		Pattern[] newPatterns = new Pattern[patterns.length];
		int[] inds = new int[patterns.length];

		for (int i=0; i<inds.length;i++) inds[i] = i;

		for(int i=inds.length-1;i>0;i--) {
			// Drawing from 0..i inclusive gives every permutation the same chance.
			int index = rand.nextInt(i+1);
			int currentVal = inds[index];
			inds[index] = inds[i];
			inds[i] = currentVal;
		}

		for (int i=0; i<inds.length; i++) {
			newPatterns[i] = patterns[inds[i]];
		}

		return new ShuffledPatterns(newPatterns, inds);
	}

	/**
	 * Same shuffle applied to the rows of a 2-D array; the row arrays are shared and the index map
	 * is not returned.
	 */
	public static double[][] Shuffle2DArray(double[][] patterns) {
		double[][] newPatterns = new double[patterns.length][];
		int[] inds = new int[patterns.length];

		for (int i=0; i<inds.length;i++) inds[i] = i;

		for(int i=inds.length-1;i>0;i--) {
			int index = rand.nextInt(i+1);
			int currentVal = inds[index];
			inds[index] = inds[i];
			inds[i] = currentVal;
		}

		for (int i=0; i<inds.length; i++) {
			newPatterns[i] = patterns[inds[i]];
		}

		return newPatterns;
	}

	/**
	 * Clones every pattern of trainPatterns and testPatterns, which must both be set, and builds a
	 * fresh set with the two-array constructor, which shuffles within each group; this set's
	 * sortedOrder and normalization fields are not carried over.
	 */
	@Override
	public PatternSet clone() {
		Pattern[] newTrainSet = new Pattern[trainPatterns.length];
		Pattern[] newTestSet = new Pattern[testPatterns.length];
		for (int i = 0; i < trainPatterns.length; i++) {
			newTrainSet[i] = trainPatterns[i].clone();
		}
		for (int i = 0; i < testPatterns.length; i++) {
			newTestSet[i] = testPatterns[i].clone();
		}
		return new PatternSet(newTrainSet, newTestSet);
	}
	
	/**
	 * Keeps the given columns of every pattern via Pattern.subset and narrows the input means and
	 * norms to match, while target statistics are copied whole. rawPatterns and the input bounds
	 * stay at full width from the copy constructor; inputColumnsSubset narrows those too.
	 */
	public PatternSet subset(int[] columns) {
		PatternSet newPats = new PatternSet(this);
		newPats.patterns = new Pattern[patterns.length];
		for (int i=0; i<patterns.length; i++) {
			newPats.patterns[i] = patterns[i].subset(columns);
		}
		newPats.numTrainPatterns = numTrainPatterns;
		if (sortedOrder != null)
			newPats.sortedOrder = Arrays.copyOf(sortedOrder, sortedOrder.length);
		if (inputMeans != null)
			newPats.inputMeans = IOUtils.arraySubset(inputMeans, columns);
		if (inputNorms != null)
			newPats.inputNorms = IOUtils.arraySubset(inputNorms, columns);
		if (targetNorms != null)
			newPats.targetNorms = Arrays.copyOf(targetNorms, targetNorms.length);
		if (targetNormalizedRanges != null)
			newPats.targetNormalizedRanges = Arrays.copyOf(targetNormalizedRanges, targetNormalizedRanges.length);
		return newPats;
	}

	public int getNumTestPatterns() {
		return patterns.length - numTrainPatterns;
	}

	public int getNumPatterns() {
		return patterns.length;
	}

	public int getNumOutputs() {
		// An empty set reports zero outputs; otherwise the first pattern's target length stands
		// for all patterns.
		return patterns.length == 0 ? 0 : patterns[0].target.length;
	}

	/**
	 * The pattern as normalized. The first getNumTrainPatterns() patterns are the training set and
	 * the rest are the test set.
	 */
	public Pattern getPattern(int i) {
		return patterns[i];
	}

	/**
	 * The pattern with its values as loaded, whatever normalization was applied since.
	 */
	public Pattern getUnnormalizedPattern(int i) {
		// Before the first mode-based normalization rawPatterns is null and the current pattern is
		// returned; the int-typed normalize methods change patterns in place without filling
		// rawPatterns.
		return rawPatterns != null ? rawPatterns[i] : patterns[i];
	}

	public PatternSet copy() {
		return new PatternSet(this);
	}

	/**
	 * Like subset, and the raw patterns and min-max bounds are narrowed to the same columns.
	 */
	public PatternSet inputColumnsSubset(int[] columns) {
		PatternSet newPats = subset(columns);
		if (rawPatterns != null) {
			newPats.rawPatterns = new Pattern[rawPatterns.length];
			for (int i=0; i<rawPatterns.length; i++)
				newPats.rawPatterns[i] = rawPatterns[i].subset(columns);
		}
		if (inputMins != null)
			newPats.inputMins = IOUtils.arraySubset(inputMins, columns);
		if (inputMaxs != null)
			newPats.inputMaxs = IOUtils.arraySubset(inputMaxs, columns);
		return newPats;
	}

	/**
	 * Returns {train, test}: numTrain training patterns and the rest as test patterns, picked at
	 * random, with the test patterns taken from the start, or from the end of this set.
	 */
	public PatternSet[] splitTrainTest(int numTrain, SplitMode mode) {
		int n = patterns.length;
		// With numFirst equal to n, RANDOM shuffles the whole order as one block; the other modes
		// keep 0..n-1. Either way this set's current train/test boundary is ignored.
		int[] order = shuffledOrder(n, n, mode == SplitMode.RANDOM);
		// With 10 patterns and numTrain 7, this branch puts training at positions 3..9 and test at
		// 0..2, while the branch below gives training 0..6 and test 7..9. The training copy marks
		// all its patterns as training and the test copy marks none.
		if (mode == SplitMode.TEST_FROM_START)
			return new PatternSet[] { rows(order, n - numTrain, n, numTrain), rows(order, 0, n - numTrain, 0) };
		return new PatternSet[] { rows(order, 0, numTrain, numTrain), rows(order, numTrain, n, 0) };
	}

	/**
	 * Shuffles the training patterns among themselves and the test patterns among themselves.
	 */
	public void shuffleRows() {
		// rows builds the shuffled copy, so this set ends up holding cloned patterns and earlier
		// getPattern references no longer belong to it. sortedOrder is dropped because the old
		// indices no longer apply, so sort() needs it set again.
		PatternSet set = rows(shuffledOrder(patterns.length, numTrainPatterns, true), 0, patterns.length, numTrainPatterns);
		patterns = set.patterns;
		rawPatterns = set.rawPatterns;
		sortedOrder = null;
	}

	/** The indices 0..n-1; when shuffled, the first numFirst and the rest are shuffled separately. */
	private static int[] shuffledOrder(int n, int numFirst, boolean shuffle) {
		// With n 5 and numFirst 2: slots 4 and 3 swap within 2..4, slot 2 is skipped as the lowest
		// of its block, and slot 1 swaps within 0..1, so no index crosses the boundary.
		int[] inds = new int[n];
		for (int i=0; i<n; i++) inds[i] = i;
		for (int i=n-1; shuffle && i>0; i--) {
			int from = i < numFirst ? 0 : numFirst;
			if (i == from) continue;
			int index = from + rand.nextInt(i - from + 1);
			int currentVal = inds[index];
			inds[index] = inds[i];
			inds[i] = currentVal;
		}
		return inds;
	}

	/** A copy holding the patterns order[from..to) with its own normalized patterns. */
	private PatternSet rows(int[] order, int from, int to, int numTrain) {
		// The copy constructor supplies cloned patterns, which are then picked through order,
		// while the raw array shares its Pattern objects; sortedOrder is cleared because it
		// described the old positions.
		PatternSet set = new PatternSet(this);
		Pattern[] pats = set.patterns, raws = set.rawPatterns;
		set.patterns = new Pattern[to - from];
		set.rawPatterns = raws == null ? null : new Pattern[to - from];
		for (int i=from; i<to; i++) {
			set.patterns[i - from] = pats[order[i]];
			if (raws != null) set.rawPatterns[i - from] = raws[order[i]];
		}
		set.numTrainPatterns = numTrain;
		set.sortedOrder = null;
		return set;
	}

	/**
	 * Normalizes the inputs from their raw values. The min-max modes map [mins, maxs] to [-1, 1] or
	 * [0, 1]; covariance equalization ignores the bounds (see normalizeInputsCovar).
	 */
	public void normalizeInputs(double[] mins, double[] maxs, NormalizationMode mode) {
		// Resetting inputs to their raw values first makes repeated calls replace the previous
		// transform rather than compound it; targets keep theirs.
		restoreRaw(true);
		inputMode = mode;
		inputMins = mins;
		inputMaxs = maxs;
		// Cleared so no stale statistics remain; the min-max path refills them with zero arrays
		// and NONE leaves them null.
		inputMeans = null;
		inputNorms = null;
		// Covariance equalization computes its own statistics from this set's training block; NONE
		// leaves the raw values in place.
		if (mode == NormalizationMode.COVARIANCE_EQUALIZATION)
			normalizeInputsCovar();
		else if (mode != NormalizationMode.NONE)
			normalizeInputs(mins, maxs, mode == NormalizationMode.NEGATIVE_ONE_TO_ONE ? -1.0 : 0.0, 1.0);
	}

	/**
	 * Target counterpart of the mode-based normalizeInputs; its min-max path also sets
	 * targetNormalizedRanges to the requested range.
	 */
	public void normalizeOutputs(double[] mins, double[] maxs, NormalizationMode mode) {
		restoreRaw(false);
		outputMode = mode;
		outputMins = mins;
		outputMaxs = maxs;
		targetMeans = null;
		targetNorms = null;
		targetNormalizedRanges = null;
		if (mode == NormalizationMode.COVARIANCE_EQUALIZATION)
			normalizeTargetsCovar();
		else if (mode != NormalizationMode.NONE)
			normalizeTargets(mins, maxs, mode == NormalizationMode.NEGATIVE_ONE_TO_ONE ? -1.0 : 0.0, 1.0);
	}

	/**
	 * Means and norms go out only for covariance modes because the min-max path leaves zero-filled
	 * arrays in those fields; target ranges go out for every mode and are null under NONE.
	 */
	public NormalizationParams getNormalizationParams() {
		boolean inCovar = inputMode == NormalizationMode.COVARIANCE_EQUALIZATION;
		boolean outCovar = outputMode == NormalizationMode.COVARIANCE_EQUALIZATION;
		return new NormalizationParams(inputMode, inputMins, inputMaxs, inCovar ? inputMeans : null, inCovar ? inputNorms : null,
				outputMode, outputMins, outputMaxs, outCovar ? targetMeans : null, outCovar ? targetNorms : null, targetNormalizedRanges);
	}

	/**
	 * Applies the transform of another set (e.g. the training set) without recomputing it here, so
	 * covariance equalization uses that set's means and norms.
	 */
	public void applyNormalization(NormalizationParams p) {
		boolean inCovar = p.inputMode == NormalizationMode.COVARIANCE_EQUALIZATION;
		boolean outCovar = p.outputMode == NormalizationMode.COVARIANCE_EQUALIZATION;
		// Covariance sides are first reset to raw under NONE so this set's own statistics are
		// never computed; the given means and norms are applied below instead.
		normalizeInputs(p.inputMins, p.inputMaxs, inCovar ? NormalizationMode.NONE : p.inputMode);
		normalizeOutputs(p.outputMins, p.outputMaxs, outCovar ? NormalizationMode.NONE : p.outputMode);
		if (inCovar) {
			inputMode = p.inputMode;
			inputMeans = p.getInputCovarMeans();
			inputNorms = p.getInputCovarNorms();
			// Training and test patterns alike use the given statistics: with mean 5 and norm 2, a
			// raw 9 becomes 2.
			for (Pattern pattern : patterns)
				for (int i=0; i<inputMeans.length; i++)
					pattern.input[i] = (pattern.input[i] - inputMeans[i]) / inputNorms[i];
		}
		if (outCovar) {
			outputMode = p.outputMode;
			targetMeans = p.getOutputCovarMeans();
			targetNorms = p.getOutputCovarNorms();
			targetNormalizedRanges = p.getOutputNormalizedRanges();
			for (Pattern pattern : patterns)
				for (int i=0; i<targetMeans.length; i++)
					pattern.target[i] = (pattern.target[i] - targetMeans[i]) / targetNorms[i];
		}
	}

	/**
	 * The first normalization gives patterns copies of their own and keeps the loaded ones as raw;
	 * later calls reset one side of the copies to the raw values.
	 */
	private void restoreRaw(boolean inputs) {
		if (rawPatterns == null) {
			rawPatterns = patterns;
			patterns = new Pattern[rawPatterns.length];
			for (int i=0; i<patterns.length; i++)
				patterns[i] = rawPatterns[i].clone();
		} else {
			// Fresh arrays cloned from raw, so in-place normalization of them cannot write into
			// rawPatterns; the other side of each pattern keeps its current values.
			for (int i=0; i<patterns.length; i++) {
				if (inputs)
					patterns[i].input = rawPatterns[i].input.clone();
				else
					patterns[i].target = rawPatterns[i].target.clone();
			}
		}
	}

	/**
	 * Moves each pattern back to its loading position through sortedOrder, which must be non-null,
	 * then makes sortedOrder the identity since positions now match; rawPatterns and
	 * numTrainPatterns are left alone. With a sortedOrder from assembleSortedOrder, training
	 * patterns still come first.
	 */
	public PatternSet sort() {
		Pattern[] newPats = new Pattern[patterns.length];
		for (int i=0; i<patterns.length; i++) {
			newPats[i] = patterns[sortedOrder[i]];
			sortedOrder[i] = i;
		}
		patterns = newPats;
		return this;
	}

	/**
	 * Each row is the pattern's own input or target array, one per training pattern, in current
	 * order.
	 */
	public BasicNeuralDataSet getTrainDataSet() {
		double[][] inputs = new double[numTrainPatterns][];
		double[][] outputs = new double[numTrainPatterns][];
		for (int i=0; i<numTrainPatterns; i++) {
			inputs[i] = patterns[i].input;
			outputs[i] = patterns[i].target;
		}
		return new BasicNeuralDataSet(inputs, outputs);
	}

	public BasicNeuralDataSet getTestDataSet() {
		// Test rows start right after the training block.
		int numTestPatterns = patterns.length - numTrainPatterns;
		double[][] inputs = new double[numTestPatterns][];
		double[][] outputs = new double[numTestPatterns][];
		for (int i=0; i<numTestPatterns; i++) {
			inputs[i] = patterns[i+numTrainPatterns].input;
			outputs[i] = patterns[i+numTrainPatterns].target;
		}
		return new BasicNeuralDataSet(inputs, outputs);
	}

	/**
	 * Reads the training CSV and splits it: a test part of "whole" gives a random split, otherwise
	 * training comes from the opposite end of the file. Any exception, including a failed cast, is
	 * logged and null returned.
	 */
	public static LoadedPatternSet LoadPatternSet(TrainingConfig trainConfig, String[] inputNames, String[] outputNames,
			double[] inputMins, double[] inputMaxs, double[] outputMins, double[] outputMaxs) {
		try {
			LoadedPatternSet trainData = CsvFileReader.LoadPatterns(new File(trainConfig.getTrainDataFile()), 
					inputNames, outputNames, inputMins, inputMaxs, outputMins, outputMaxs);
			// A test percentage of 20 gives a training fraction of 0.8.
			double trainDataFraction = 1 - (trainConfig.getTestDataPercent() / 100.0);

			PatternSet masterPatternSet;
			if (trainConfig.getTestFilePart().equals("whole")) {
				masterPatternSet = new PatternSet(((InMemPatternSet) trainData.getPatternSet()).getMasterPatterns(), trainDataFraction);
			} 
			else {
				// Test from "bof" (any case) means training from "eof", and any other name puts
				// training at the start; with 100 patterns and 20% test from "bof", training is
				// the last 80 and test the first 20.
				String trainFilePart = (trainConfig.getTestFilePart().equalsIgnoreCase("bof")) ? "eof" : "bof";
				masterPatternSet = new PatternSet(((InMemPatternSet) trainData.getPatternSet()).getMasterPatterns(), trainFilePart, trainDataFraction, trainConfig.getTestFilePart(), trainConfig.getTestDataPercent());
			}
			return new LoadedPatternSet(masterPatternSet, trainData.getReasonsCounter());
		} 
		catch (Exception ex) {
			GriffinLogger.error("error loading pattern set", ex);
			return null;
		}
	}
	
	// normalization types: 0 = [-1, 1], 1 = [0, 1], 2 = covariance
	public void normalize(int inputNormType, int outputNormType, double[] inputMins, double[] inputMaxs, double[] outputMins, double[] outputMaxs) throws Exception {
		// Works in place without restoreRaw or the mode fields, so getNormalizationParams does not
		// reflect it and a second call compounds the first. Inputs are rescaled before the output
		// type is checked, so an unknown output type throws after the inputs have changed.
		switch (inputNormType) {
		case NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE:
			normalizeInputs(inputMins, inputMaxs, -1.0, 1.0);
			break;
		case NeuralNetModel.NORM_TYPE_ZERO_TO_ONE:
			normalizeInputs(inputMins, inputMaxs, 0.0, 1.0);
			break;
		case NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION:
			normalizeInputsCovar();
			break;
		default:
			throw new Exception("input normalization type " + inputNormType + " not found");
		}
		switch (outputNormType) {
		case NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE:
			normalizeTargets(outputMins, outputMaxs, -1.0, 1.0);
			break;
		case NeuralNetModel.NORM_TYPE_ZERO_TO_ONE:
			normalizeTargets(outputMins, outputMaxs, 0.0, 1.0);
			break;
		case NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION:
			normalizeTargetsCovar();
			break;
		default:
			throw new Exception("output normalization type " + outputNormType + " unknown");
		}
	}

	/**
	 * Types other than the three listed are skipped silently. Only with copyNormalizationParams
	 * does the model receive this set's statistics: copies of means and norms, and the
	 * targetNormalizedRanges array itself. Min-max inputs pass nothing back, since they used the
	 * model's own bounds.
	 */
	public void normalize(NeuralNetModel model, boolean copyNormalizationParams) {

		if (model.getModelConfig().getInputNormType() == NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE || 
				model.getModelConfig().getInputNormType() == NeuralNetModel.NORM_TYPE_ZERO_TO_ONE) {
			normalizeInputs(model.getInputMins(), model.getInputMaxs(), 
					model.getModelConfig().getInputNormMin(),model.getModelConfig().getInputNormMax());
		} 
		else if (model.getModelConfig().getInputNormType() == NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION) {
			normalizeInputsCovar();
			if (copyNormalizationParams) {
				model.setInputMeans(Arrays.copyOf(inputMeans, inputMeans.length));
				model.setInputNormalization(Arrays.copyOf(inputNorms, inputNorms.length));
			}
		}
		if (model.getModelConfig().getOutputNormType() == NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE || 
				model.getModelConfig().getOutputNormType() == NeuralNetModel.NORM_TYPE_ZERO_TO_ONE) {
			normalizeTargets(model.getOutputMins(), model.getOutputMaxs(), 
					model.getModelConfig().getOutputNormMin(),model.getModelConfig().getOutputNormMax());
			if (copyNormalizationParams)
				model.setOutputNormalizedRanges(targetNormalizedRanges);
		} 
		else if (model.getModelConfig().getOutputNormType() == NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION) {
			normalizeTargetsCovar();
			if (copyNormalizationParams) {
				model.setOutputMeans(Arrays.copyOf(targetMeans, targetMeans.length));
				model.setOutputNormalization(Arrays.copyOf(targetNorms, targetNorms.length));
				model.setOutputNormalizedRanges(targetNormalizedRanges);
			}
		}
	}

	/**
	 * Rescales the first inputMaxs.length input columns of every pattern through
	 * DoubleMath.Normalize with each column's bounds and the requested range; further columns are
	 * untouched, and means and norms become zero-filled arrays of that length.
	 */
	public void normalizeInputs(double[] inputMins, double[] inputMaxs, double inputNormMin, double inputNormMax) {
		for (Pattern pattern : patterns) {
			for (int i=0; i<inputMaxs.length; i++)
				pattern.input[i] = DoubleMath.Normalize(pattern.input[i], inputMins[i], inputMaxs[i], inputNormMin, inputNormMax);
		}

		inputMeans = new double[inputMaxs.length];
		inputNorms = new double[inputMaxs.length];
	}

	/**
	 * Target counterpart of the method above; every output's normalized range is the requested
	 * range itself.
	 */
	public void normalizeTargets(double[] outputMins, double[] outputMaxs, double outputNormMin, double outputNormMax) {
		for (Pattern pattern : patterns) {
			for (int i=0; i<outputMins.length; i++)
				pattern.target[i] = DoubleMath.Normalize(pattern.target[i], outputMins[i], outputMaxs[i], outputNormMin, outputNormMax);
		}

		targetMeans = new double[outputMins.length];
		targetNorms = new double[outputMins.length];
		targetNormalizedRanges = new DoubleRange[outputMins.length];
		for (int i=0; i<outputMins.length; i++) {
			targetNormalizedRanges[i] = new DoubleRange(outputNormMin, outputNormMax);
		}
	}

	/**
	 * Centres each input column on its training mean and divides by the root-mean-square of the
	 * centred training values, applying the same two numbers to test patterns. Training values 2,
	 * 4 and 6 give mean 4, centred values -2, 0 and 2, mean square 8/3 and norm about 1.633, so 6
	 * becomes about 1.225.
	 */
	public void normalizeInputsCovar() {
		// An empty set gets zero-length statistics and nothing else changes.
		if (patterns == null || patterns.length == 0) {
			inputMeans = new double[0];
			inputNorms = new double[0];
			return;
		}

		inputMeans = new double[patterns[0].input.length];
		inputNorms = new double[patterns[0].input.length];

		for (int i=0; i<patterns[0].input.length; i++) {
			// get mean of train data on this input
			inputMeans[i] = 0;
			for (int j=0; j<numTrainPatterns; j++) {
				inputMeans[i] += patterns[j].input[i];
			}
			// Needs at least one training pattern; with none this is 0.0/0, which is NaN.
			inputMeans[i] /= numTrainPatterns;

			// subtract mean from both training and testing data
			for (int j=0; j<numTrainPatterns; j++) {
				patterns[j].input[i] -= inputMeans[i];
			}
			for (int j=numTrainPatterns; j<patterns.length; j++) {
				patterns[j].input[i] -= inputMeans[i];
			}

			// scan to determine mean of squares
			inputNorms[i] = 0;
			for (int j=0; j<numTrainPatterns; j++) {
				inputNorms[i] += patterns[j].input[i] * patterns[j].input[i];
			}
			inputNorms[i] /= numTrainPatterns;
			// A column that is constant over the training block gets a norm of zero, so the
			// divisions below give NaN or infinity.
			inputNorms[i] = Math.sqrt(inputNorms[i]);

			// apply to training data
			for (int j=0; j<numTrainPatterns; j++) {
				patterns[j].input[i] /= inputNorms[i];
			}

			// apply to testing data
			for (int j=numTrainPatterns; j<patterns.length; j++) {
				patterns[j].input[i] /= inputNorms[i];
			}
		}
	}

	/**
	 * Follows normalizeInputsCovar for each target and also passes the training minimum and
	 * maximum through the same shift and scale to give the normalized range. Training targets 1
	 * and 3 give mean 2, norm 1 and range [-1, 1]; test targets can fall outside it because only
	 * training values set the range.
	 */
	public void normalizeTargetsCovar() {
		if (patterns == null ||patterns.length == 0) {
			targetMeans = new double[0];
			targetNorms = new double[0];
			targetNormalizedRanges = new DoubleRange[0];
			return;
		}

		targetMeans = new double[patterns[0].target.length];
		targetNorms = new double[patterns[0].target.length];
		targetNormalizedRanges = new DoubleRange[patterns[0].target.length];

		for (int i=0; i<patterns[0].target.length; i++) {
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;

			// get mean of train data on this target
			targetMeans[i] = 0;
			for (int j=0; j<numTrainPatterns; j++) {
				targetMeans[i] += patterns[j].target[i];
				if (patterns[j].target[i] < min) min = patterns[j].target[i];
				if (patterns[j].target[i] > max) max = patterns[j].target[i];
			}
			targetMeans[i] /= numTrainPatterns;

			// subtract mean from both training and testing data
			for (int j=0; j<numTrainPatterns; j++) {
				patterns[j].target[i] -= targetMeans[i];
			}
			for (int j=numTrainPatterns; j<patterns.length; j++) {
				patterns[j].target[i] -= targetMeans[i];
			}
			// min and max take the shift here and the scale below so they remain the extremes of
			// the normalized training values.
			min -= targetMeans[i];
			max -= targetMeans[i];

			// scan to determine mean of squares
			double sqrMean = 0;
			for (int j=0; j<numTrainPatterns; j++) {
				sqrMean += patterns[j].target[i] * patterns[j].target[i];
			}
			sqrMean /= numTrainPatterns;
			targetNorms[i] = Math.sqrt(sqrMean);

			// apply to training data
			for (int j=0; j<numTrainPatterns; j++) {
				patterns[j].target[i] /= targetNorms[i];
			}

			// apply to testing data
			for (int j=numTrainPatterns; j<patterns.length; j++) {
				patterns[j].target[i] /= targetNorms[i];
			}

			min /= targetNorms[i];
			max /= targetNorms[i];
			targetNormalizedRanges[i] = new DoubleRange(min, max);
		}
	}

	/**
	 * Returns values at raw scale without changing patterns; each row holds the inputs followed by
	 * the targets, so its width is inputMins.length plus outputMins.length. Min-max types swap the
	 * ranges given to DoubleMath.Normalize, mapping from NeuralNetModel's range for that type back
	 * onto the column bounds.
	 */
	public double[][] deNormalize(int inputNormType, int outputNormType, double[] inputMins, double[] inputMaxs, double[] outputMins,
			double[] outputMaxs) throws InvalidArgumentException {
		double[][] ret = new double[patterns.length][inputMins.length+outputMins.length];
		switch (inputNormType) {
		case NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE:
		case NeuralNetModel.NORM_TYPE_ZERO_TO_ONE:
			// The type constant indexes NeuralNetModel's range tables directly.
			double inputNormMin = NeuralNetModel.NORMALIZATION_MINS[inputNormType];
			double inputNormMax = NeuralNetModel.NORMALIZATION_MAXS[inputNormType];
			for (int i=0; i<patterns.length; i++) {
				for (int j=0; j<inputMins.length; j++) {
					ret[i][j] = DoubleMath.Normalize(patterns[i].input[j], inputNormMin, inputNormMax, inputMins[j], inputMaxs[j]);
				}
			}
			break;
		case NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION:
			for (int i=0; i<patterns.length; i++) {
				for (int j=0; j<inputMins.length; j++) {
					// Inverse of (x - mean) / norm using this set's stored statistics: with mean 5
					// and norm 2, a normalized 2 returns to 9.
					ret[i][j] = (patterns[i].input[j] * inputNorms[j]) + inputMeans[j];
				}
			}
			break;
		default:
			throw new InvalidArgumentException("Input normalization type " + inputNormType + " unknown");
		}
		switch (outputNormType) {
		case NeuralNetModel.NORM_TYPE_NEGATIVE_ONE_TO_ONE:
		case NeuralNetModel.NORM_TYPE_ZERO_TO_ONE:
			double outputNormMin = NeuralNetModel.NORMALIZATION_MINS[outputNormType];
			double outputNormMax = NeuralNetModel.NORMALIZATION_MAXS[outputNormType];
			for (int i=0; i<patterns.length; i++) {
				for (int j=0; j<outputMins.length; j++) {
					// Target values go after the inputs, at an offset of inputMins.length.
					ret[i][j+inputMins.length] = DoubleMath.Normalize(patterns[i].target[j], outputNormMin, outputNormMax, outputMins[j], outputMaxs[j]);
				}
			}
			break;
		case NeuralNetModel.NORM_TYPE_COVARIANCE_EQUALIZATION:
			for (int i=0; i<patterns.length; i++) {
				for (int j=0; j<outputMins.length; j++) {
					ret[i][j+inputMins.length] = (patterns[i].target[j] * targetNorms[j]) + targetMeans[j];
				}
			}
			break;
		default:
			throw new InvalidArgumentException("Output normalization type " + outputNormType + " unknown");
		}
		return ret;
	}

	public Pattern[] getPatterns() {
		return patterns;
	}

	public void setPatterns(Pattern[] patterns) {
		this.patterns = patterns;
	}

	public int getNumTrainPatterns() {
		return numTrainPatterns;
	}

	public void setNumTrainPatterns(int numTrainPatterns) {
		this.numTrainPatterns = numTrainPatterns;
	}

	public Pattern[] getTrainPatterns() {
		return trainPatterns;
	}

	public void setTrainPatterns(Pattern[] trainPatterns) {
		this.trainPatterns = trainPatterns;
	}

	public Pattern[] getTestPatterns() {
		return testPatterns;
	}

	public void setTestPatterns(Pattern[] testPatterns) {
		this.testPatterns = testPatterns;
	}

	public double[] getInputMeans() {
		return inputMeans;
	}

	public void setInputMeans(double[] inputMeans) {
		this.inputMeans = inputMeans;
	}

	public double[] getTargetMeans() {
		return targetMeans;
	}

	public void setTargetMeans(double[] targetMeans) {
		this.targetMeans = targetMeans;
	}

	public double[] getInputNorms() {
		return inputNorms;
	}

	public void setInputNorms(double[] inputNorms) {
		this.inputNorms = inputNorms;
	}

	public double[] getTargetNorms() {
		return targetNorms;
	}

	public void setTargetNorms(double[] targetNorms) {
		this.targetNorms = targetNorms;
	}

	public DoubleRange[] getTargetNormalizedRanges() {
		return targetNormalizedRanges;
	}

	public void setTargetNormalizedRanges(DoubleRange[] targetNormalizedRanges) {
		this.targetNormalizedRanges = targetNormalizedRanges;
	}

	public int[] getSortedOrder() {
		return sortedOrder;
	}

	public void setSortedOrder(int[] sortedOrder) {
		this.sortedOrder = sortedOrder;
	}
	
	@Override
	public String toString() {
		// All input rows first, then all target rows, one line per pattern in current order.
		StringBuilder ret = new StringBuilder();
		
		ret.append("Inputs:\n");
		for (Pattern pat : patterns) {
			ret.append(Arrays.toString(pat.input)).append("\n");
		}
		ret.append("\nOutputs:\n");
		for (Pattern pat : patterns) {
			ret.append(Arrays.toString(pat.target)).append("\n");
		}
		
		return ret.toString();
	}
}
