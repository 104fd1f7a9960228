/*
 * Simulates a first-order process with dead time on a one-second grid. setSteadyState must be
 * called first: it anchors the model and clears the history, and every prediction or last-move
 * query depends on it. Each step moves the model value from the previous sample by an exponential
 * decay toward gain times the input's deviation. updateModel commits its sample to the shared
 * historicalData list, while predict works on a copy. Outputs are read off the slope and intercept
 * stored with each sample, delayed by the configured dead time.
 */
package com.norsavia.models.FOPDT;

import java.util.LinkedList;

public class SISOModel 
{
	SISOModelConfig config;
	
	SISODataElement steadyState;
	/**
	 * Samples committed by updateModel, oldest first. After each commit, samples older than the
	 * span needed for dead-time lookups are trimmed.
	 */
	LinkedList<SISODataElement> historicalData;
	
	public SISOModel(SISOModelConfig config)
	{
		historicalData = new LinkedList<SISODataElement>();
		
		this.config = config;
	}
		
	/**
	 * The steady-state sample starts with its model value equal to the output and a zero slope, so
	 * the first prediction decays from a flat line at that output.
	 */
	public void setSteadyState(long time, double steadyStateInput, double steadyStateOutput)
	{
		historicalData.clear();
		
		SISODataElement ssData = new SISODataElement();
		ssData.time = time;
		ssData.input = steadyStateInput;
		ssData.output = steadyStateOutput;
		ssData.modelIntercept = steadyStateOutput;
		ssData.modelValue = steadyStateOutput;
		ssData.modelSlope = 0.0;
		
		steadyState = ssData;
	}
	
	public long getSteadyStateTime() throws Exception
	{
		if (steadyState != null)
			return steadyState.time;
		throw new Exception("No steady state data");
	}
	
	public double getSteadyStateInput() throws Exception
	{
		if (steadyState != null)
			return steadyState.input;
		throw new Exception("No steady state data");
	}
	
	public double getSteadyStateOutput() throws Exception
	{
		if (steadyState != null)
			return steadyState.output;
		throw new Exception("No steady state data");
	}
	
	public long getLastMoveTime() throws Exception
	{
		if (historicalData.size() > 0)
			return historicalData.get(historicalData.size() - 1).time;
		else if (steadyState != null)
			return steadyState.time;
		else
			throw new Exception("No previous data");
	}
	
	public double getLastMoveInput() throws Exception
	{
		if (historicalData.size() > 0)
			return historicalData.get(historicalData.size() - 1).input;
		else if (steadyState != null)
			return steadyState.input;
		else
			throw new Exception("No previous data");
	}
	
	public SISOModelConfig getConfig() { return config; }
	
	/**
	 * Commits one sample through the shared predict with saveMoves set, so the sample is appended
	 * to historicalData and old samples are purged.
	 */
	public void updateModel(long time, double input) throws Exception
	{
		predict(new long[] { time }, new double[] { input }, true);
	}
	
	public double[] predict(long[] time, double[] input) throws Exception
	{
		return predict(time, input, false);
	}

	/**
	 * Expects times in milliseconds, in ascending order and as many as the inputs. The first and
	 * last times bound a one-second grid.
	 */
	private double[] predict(long[] time, double[] input, boolean saveMoves) throws Exception
	{
		if (steadyState == null)
			throw new Exception("No steady state set");
		
		// When saving, new samples go straight into historicalData. Otherwise every stored sample
		// is copied, so the model state is left unchanged.
		LinkedList<SISODataElement> traj = historicalData;
		
		if (!saveMoves)
		{
			traj = new LinkedList<SISODataElement>();
			
			for (SISODataElement e : historicalData)
				traj.add(new SISODataElement(e));
		}
		
		long minTime = time[0];
		long maxTime = time[time.length - 1];
		
		// Counts whole seconds, e.g. times 5000 and 7500 give 7 - 5 + 1 = 3 samples, at 5000, 6000
		// and 7000.
		int numSamples = (int)((maxTime / 1000) - (minTime / 1000)) + 1;
		SISODataElement[] predTraj = new SISODataElement[numSamples];
		
		int ri = 0;
		int[] retvalIndices = new int[input.length];
		
		for (int i = 0; i < numSamples; i++)
		{
			long samTime = minTime + (i * 1000);
			
			// Maps each requested time to the first sample in its second. Each sample holds the
			// latest input reached so far: in the example, samples 0 and 1 use input[0] and sample
			// 2 uses input[1].
			for (; ri < retvalIndices.length && (int)(samTime / 1000) >= (int)(time[ri] / 1000); ri++)
				retvalIndices[ri] = i;
			
			SISODataElement e = new SISODataElement();
			e.time = minTime + (i * 1000);
			e.input = input[ri - 1];

			predTraj[i] = e;
		}
		
		// Integration continues from the newest stored sample, or from the steady state when
		// nothing is stored.
		SISODataElement prevData = traj.size() > 0 ? traj.get(traj.size() - 1) : steadyState;
		
		int lastSearchIndex = 0;
		
		for (int i = 0; i < predTraj.length; i++)
		{
			SISODataElement curData = predTraj[i];
			
			// The time constant is in seconds. For example, 10 s and a 1000 ms gap give exp(-0.1),
			// about 0.905.
			double decayFactor = Math.exp(-(curData.time - prevData.time) / (config.getTimeConstant() * 1000.0));
			
			// The deviation from the steady output shrinks by the decay factor, while gain times
			// the input deviation fills the remaining fraction.
			curData.modelValue = ((prevData.modelValue - steadyState.output) * decayFactor) +
									((curData.input - steadyState.input) * config.getGain() * (1.0 - decayFactor)) + 
									steadyState.output;
			// Slope is in output units per second, and equal timestamps reuse the previous slope
			// to avoid dividing by zero. The intercept projects the line back to the steady-state
			// time, so any later output is slope times seconds since steady state plus intercept.
			curData.modelSlope = curData.time == prevData.time ? prevData.modelSlope :
									(curData.modelValue - prevData.modelValue) / ((curData.time - prevData.time) / 1000.0);
			curData.modelIntercept = curData.modelValue - (curData.modelSlope * ((curData.time - steadyState.time) / 1000.0));
			
			if (curData.time - steadyState.time < config.getDeadTime() * 1000)
			{
				curData.output = prevData.output;
			}
			else if (config.getDeadTime() > 1.0 && !traj.isEmpty()) // Use line blending up to the last second of dead time
			{
				// Finds the sample nearest to the current time minus the dead time. Because
				// matchTime only rises, the search resumes from the last match.
				long matchTime = curData.time - (long)(config.getDeadTime() * 1000);
				
				int j;
				
				for (j = lastSearchIndex; j < traj.size() && traj.get(j).time < matchTime; j++);
				
				if (j >= traj.size())
					j = traj.size() - 1;
				if ((j - 1) > 0 && (matchTime - traj.get(j - 1).time) < (traj.get(j).time - matchTime))
					j--;
				
				lastSearchIndex = j;
				
				// Evaluates that delayed sample's line at the current time shifted back by the
				// dead time.
				curData.output = ((curData.time - steadyState.time) / 1000.0 - config.getDeadTime()) * traj.get(j).modelSlope + traj.get(j).modelIntercept;
			}
			else
				curData.output = ((curData.time - steadyState.time) / 1000.0) * prevData.modelSlope + prevData.modelIntercept;
			
			// Appending here lets later samples in the same call find this one in their dead-time
			// search.
			traj.add(curData);
			prevData = curData;
		}
		
		if (saveMoves)
		{
			// Keeps dead time plus two time constants before the first requested time. For
			// example, 5 s, 10 s and time[0] = 100000 purge everything before 75000.
			long purgeTime = time[0] - (long)(config.getDeadTime() * 1000) - (long)(config.getTimeConstant() * 2000);
			
			while (!historicalData.isEmpty() && historicalData.getFirst().time < purgeTime)
				historicalData.removeFirst();
		}
		
		double[] retval = new double[input.length];
		
		for (int i = 0; i < retval.length; i++)
			retval[i] = predTraj[retvalIndices[i]].output;
		
		return retval;
	}

	class SISODataElement
	{
		public SISODataElement() {}
		/**
		 * Lets predict work on detached copies of the history.
		 */
		public SISODataElement(SISODataElement from)
		{
			time = from.time;
			input = from.input;
			output = from.output;
			modelValue = from.modelValue;
			modelSlope = from.modelSlope;
			modelIntercept = from.modelIntercept;
		}
		
		long time;
		
		double input;
		double output;
		
		double modelValue;
		double modelSlope;
		double modelIntercept;
	}

	public double getInputMin() { return config.getInputMin(); }
	public double getInputMax() { return config.getInputMax(); }
	public double getOutputMin() { return config.getOutputMin(); }
	public double getOutputMax() { return config.getOutputMax(); }
}
