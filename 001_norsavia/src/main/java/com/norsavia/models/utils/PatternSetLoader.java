/*
 * Builds in-memory pattern sets that hold training patterns at the front and test patterns after
 * them, with the training count recorded on the set. Patterns are split at random from one array,
 * split by taking the test share from the beginning or end in file order, or taken from separate
 * train and test arrays. DividedDataSet cuts an array into a selected (training) part and an
 * unselected (test) part. ShuffledPatterns carries a pattern order together with each entry's
 * source position. Shuffling is a Fisher-Yates pass driven by the current thread's
 * ThreadLocalRandom.
 */
package com.norsavia.models.utils;

import com.norsavia.common.InMemPatternSet;
import com.norsavia.common.Pattern;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.LoadedPatternSet;
import com.norsavia.utils.file.CsvFileReader;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

public final class PatternSetLoader
{
	private PatternSetLoader()
	{
	}
	
	/**
	 * Each part is shuffled on its own, so training and test patterns never mix; the train length
	 * becomes the training count.
	 */
	public static InMemPatternSet combineTrainTestShuffled(Pattern[] trainPatterns, Pattern[] testPatterns)
	{
		Pattern[] patterns = new Pattern[trainPatterns.length + testPatterns.length];
		ShuffledPatterns trainShuff = ShufflePatterns(trainPatterns);
		ShuffledPatterns testShuff = ShufflePatterns(testPatterns);
		
		System.arraycopy(trainShuff.patterns, 0, patterns, 0, trainPatterns.length);
		System.arraycopy(testShuff.patterns, 0, patterns, trainPatterns.length, testPatterns.length);
			
		InMemPatternSet ims = new InMemPatternSet(patterns);
		ims.setNumTrainPatternsForCombinedView(trainPatterns.length);
		return ims;	
	}
	
	/**
	 * ratioTraining may be a fraction or a percentage; see buildFromRatioAndWhole.
	 */
	public static InMemPatternSet buildCombinedTrainTestFromSingleFile(Pattern[] patternsIn, double ratioTraining)
	{
		return buildFromRatioAndWhole(patternsIn, ratioTraining);
	}

	public static LoadedPatternSet loadPatternSet(TrainingConfig trainConfig, String[] inputNames, String[] outputNames,
			double[] inputMins, double[] inputMaxs, double[] outputMins, double[] outputMaxs)
	{
		try
		{			
			LoadedPatternSet loaded = CsvFileReader.LoadPatterns(new File(trainConfig.getTrainDataFile()), inputNames, outputNames, inputMins, inputMaxs, outputMins, outputMaxs);
			InMemPatternSet ims = (InMemPatternSet)loaded.getPatternSet();
			Pattern[] patterns = ims.getMasterPatterns();
			// Example: a test percent of 20 gives a training fraction of 0.8.
			double trainDataFraction = 1.0 - trainConfig.getTestDataPercent() / 100.0;
			InMemPatternSet master;
			// "whole" draws the test share at random from all patterns; any other value names
			// where in file order the test patterns come from.
			if (trainConfig.getTestFilePart().equals("whole"))
			{
				master = buildFromRatioAndWhole(patterns, trainDataFraction);
			}
			else
			{
				// Training comes from the opposite end of the file to the test part, so any value
				// other than "bof" puts training at the beginning.
				String trainFilePart = trainConfig.getTestFilePart().equalsIgnoreCase("bof") ? "eof" : "bof";
				master = buildFromRatioAndParts(patterns, trainFilePart, trainDataFraction,
						trainConfig.getTestFilePart(), trainConfig.getTestDataPercent());
			}
	
			return new LoadedPatternSet(master, loaded.getReasonsCounter());
		}
		catch (Exception ex)
		{
			GriffinLogger.error("error loading pattern set", ex);
			return null;
		}
	}
	
	private static InMemPatternSet buildFromRatioAndWhole(Pattern[] patternsIn, double ratioTraining)
	{
		// Values above 1 are treated as percentages: 80 becomes 0.8.
		if (ratioTraining > 1.0)
			ratioTraining /= 100.0;
		// Example: 10 patterns at 0.85 give floor(8.5) = 8 training patterns.
		int numTrainingPatterns = (int) Math.floor(patternsIn.length * ratioTraining);
		// Keeps at least one test pattern whenever there is more than one pattern: 10 patterns at
		// ratio 1.0 give 9 and 1, while a single pattern stays all training.
		if (numTrainingPatterns == patternsIn.length && patternsIn.length > 1)
			numTrainingPatterns = patternsIn.length - 1;
		DividedDataSet dividedPatterns = new DividedDataSet(patternsIn, numTrainingPatterns, "whole");
		Pattern[] patterns = new Pattern[patternsIn.length];
		System.arraycopy(dividedPatterns.selectedPatterns.patterns, 0, patterns, 0,
				dividedPatterns.selectedPatterns.patterns.length);
		System.arraycopy(dividedPatterns.unselectedPatterns.patterns, 0, patterns,
				dividedPatterns.selectedPatterns.patterns.length,
				dividedPatterns.unselectedPatterns.patterns.length);
		InMemPatternSet ims = new InMemPatternSet(patterns);
		ims.setNumTrainPatternsForCombinedView(dividedPatterns.selectedPatterns.patterns
				.length);
		return ims;
	}
	
	private static InMemPatternSet buildFromRatioAndParts(Pattern[] patternsIn, String trainFilePart,
						double ratioTraining, String testFilePart, double ratioTest) throws Exception
	{
		if (testFilePart.equals("whole") && trainFilePart.equals("whole"))
			throw new Exception("wrong constructor if both parts are whole");
		if (ratioTraining > 1.0)
			ratioTraining /= 100.0;
		if (ratioTest > 1.0)
			ratioTest /= 100.0;
		int numTrainPatterns = (int) Math.floor(patternsIn.length * ratioTraining);
		if (numTrainPatterns == patternsIn.length && patternsIn.length > 1)
			numTrainPatterns = patternsIn.length - 1;
		int numTestPatterns = patternsIn.length - numTrainPatterns;

		Pattern[] patterns = new Pattern[patternsIn.length];
		// The selected part is the training part; for "eof" it ends up as the last
		// numTrainPatterns in file order.
		DividedDataSet dividedPatterns = new DividedDataSet(patternsIn, numTrainPatterns, trainFilePart);
		System.arraycopy(dividedPatterns.selectedPatterns.patterns, 0, patterns, 0, numTrainPatterns);
		System.arraycopy(
				dividedPatterns.unselectedPatterns.patterns, 0, patterns,
				numTrainPatterns,  numTestPatterns);
		InMemPatternSet ims = new InMemPatternSet(patterns);
		ims.setNumTrainPatternsForCombinedView(numTrainPatterns);
		return ims;
	}
	
	/**
	 * Splits patterns into a selected head and an unselected tail, either after shuffling all of
	 * them ("whole") or in file order; "eof" flips the cut so that the selected part is the tail.
	 */
	private static class DividedDataSet
	{
		public Pattern[] patterns;
		public ShuffledPatterns selectedPatterns;
		public ShuffledPatterns unselectedPatterns;
		public ShuffledPatterns patShuff;

		DividedDataSet(Pattern[] patterns, int numSelected, String filePart)
		{
			continueConstruct(patterns, numSelected, filePart);
		}

		private void continueConstruct(Pattern[] patterns, int numSelected, String filePart)
		{
			this.patterns = patterns;
			// For "eof" the head is sized to the unselected count, so after the swap in
			// checkFilePart the selected part is a tail of the requested size. Example: 10
			// patterns with 8 requested give a head of 2 and a tail of 8, which are then swapped.
			if (filePart.equals("eof"))
				numSelected = patterns.length - numSelected;

			splitData(numSelected, filePart.equals("whole"));
			// Must run after splitData, because it swaps the parts that splitData produced.
			checkFilePart(filePart);
		}

		private void checkFilePart(String filePart)
		{
			// for "eof" the selected part is the end of the data
			if (filePart.equals("eof"))
			{
				ShuffledPatterns tmp = unselectedPatterns;
				this.unselectedPatterns = this.selectedPatterns;
				this.selectedPatterns = tmp;
			}
		}

		private void splitData(int numSelected, boolean wholeShuffle)
		{
			if (wholeShuffle)
			{
				patShuff = ShufflePatterns(patterns);
				patterns = patShuff.patterns;
			}
			else
			{
				int[] straightInds = new int[patterns.length];
				for (int k = 0; k < patterns.length; k++)
					straightInds[k] = k;
				// Identity positions keep file order for the cut below.
				patShuff = new ShuffledPatterns(patterns, straightInds);
			}
			
			selectedPatterns = new ShuffledPatterns(numSelected);
			unselectedPatterns = new ShuffledPatterns(patterns.length - numSelected);
			int[] selInds = new int[numSelected];
			int[] unselInds = new int[unselectedPatterns.patterns.length];
			int j = 0;
			int i;
			for (i = 0; i < numSelected; i++)
			{
				selectedPatterns.patterns[i] = this.patterns[i];
				selInds[i] = patShuff.origPos[i];
			}
			for (; i < patterns.length; i++, j++)
			{
				unselectedPatterns.patterns[j] = this.patterns[i];
				unselInds[j] = patShuff.origPos[i];
			}
			// wholeShuffle is just order maintenance
			if (!wholeShuffle)
			{
				// In file-order mode each part is shuffled after the cut, so its origPos holds
				// positions within that part rather than in the file.
				selectedPatterns = ShufflePatterns(selectedPatterns.patterns);
				unselectedPatterns = ShufflePatterns(unselectedPatterns.patterns);
			}
			else
			{
				// In whole mode the parts are already in random order, so they keep the file
				// positions collected above.
				selectedPatterns = new ShuffledPatterns(selectedPatterns.patterns, selInds);
				unselectedPatterns = new ShuffledPatterns(unselectedPatterns.patterns, unselInds);
			}
		}
	}
	
	private static class ShuffledPatterns
	{
		public Pattern[] patterns;
		public int[] sortedOrder;
		/**
		 * origPos[k] is the source index of patterns[k]; sortedOrder is its inverse, giving each
		 * source index its current position.
		 */
		public int[] origPos;

		ShuffledPatterns(Pattern[] patterns, int[] newOrder)
		{
			this.patterns = patterns;
			this.origPos = newOrder;
			this.sortedOrder = getSortedOrder(newOrder);
		}

		/**
		 * Empty placeholders that splitData fills in.
		 */
		ShuffledPatterns(int size)
		{
			this.patterns = new Pattern[size];
			this.sortedOrder = new int[size];
			this.origPos = new int[size];

		}

		/**
		 * Example: origPos {2, 0, 1} sorts to the pairs (0,1), (1,2), (2,0), giving {1, 2, 0}, so
		 * source pattern 0 now sits at position 1.
		 */
		private static int[] getSortedOrder(int[] newOrder)
		{
			int n = newOrder.length;
			int[] sorted = new int[n];  // Result

			// Pairs of {newOrder[i], i}
			int[][] pairs = new int[n][2];
			for (int i = 0; i < n; i++)
			{
				pairs[i][0] = newOrder[i];
				pairs[i][1] = i;
			}

			// Sort by the value of newOrder
			Arrays.sort(pairs, (a, b) -> Integer.compare(a[0], b[0]));

			// Extract the sorted indices
			for (int i = 0; i < n; i++)
				sorted[i] = pairs[i][1];

			return sorted;
		}
	}		
	
	private static ShuffledPatterns ShufflePatterns(Pattern[] patterns)
	{
		Pattern[] newPatterns = new Pattern[patterns.length];
		
		// Shuffle
		int[] inds = new int[patterns.length];
		for(int i=0; i<inds.length; i++)
			inds[i] = i;

		ThreadLocalRandom rng = ThreadLocalRandom.current(); 
		
		// Fisher-Yates shuffle
		for (int i = inds.length - 1; i > 0; i--)
		{
			// Picks an index from 0 to i inclusive, which makes each ordering equally likely.
			int index = rng.nextInt(i + 1);
			// Simple swap
			int currentVal = inds[index];
			inds[index] = inds[i];
			inds[i] = currentVal;
		}	

		for(int i=0; i<inds.length; i++)
			newPatterns[i] = patterns[inds[i]];
		
		// inds records which source index landed at each position.
		return new ShuffledPatterns(newPatterns, inds);
	}	
}
