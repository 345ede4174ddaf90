/*
 * Holds the tuning parameters for EvolutionarySegmenter as final public fields that are set once
 * in the constructor. The nested factory is the usual way to build one. Callers overwrite its
 * public fields, which start at preset defaults, and then call create(). create() copies every
 * field positionally into a new configuration. If no mutation type was registered, it first adds
 * SAMPLE_SUB_SEGMENTATION with probability 1.0. The mutation map is wrapped as an unmodifiable
 * view over the factory's own map, so later changes to that map through the factory still show up
 * in configurations already created.
 */
package segmentation;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import segmentation.EvolutionarySegmenter.FeatureMutationType;

/**
 * Configuration for EvolutionarySegmenter, consists of final member fields which are set in the constructor.
 */
public class EvolutionarySegmenterConfiguration {
	
	public final double eta0;
	public final double eta1;
	public final double tau0;
	public final double tau1;
	public final double stoppingTemperature;
	public final double initialLagrangianNeighborhoodSize;
	public final double defaultCoolingFactor;
	public final boolean mutateLambdaWhenConstraintSatisfied;
	public final int stopAfterNTemperaturesWithoutChange;
	public final int maxTemperatureChanges;
	/**
	 * Boxed so it can be null; the factory leaves it null unless a caller sets it.
	 */
	public final Integer numIterationsPerTemperature;
	public final double initialLagrangianMultiplier;
	public final double mutateInFeatureSpaceProb;
	/**
	 * Boxed and nullable like numIterationsPerTemperature; the factory default is null.
	 */
	public final Double initalTemperature;
	public final boolean useSoftmax;
	public final double lowTempVal;
	public final double lagrangianBetaDistributionAlpha;
	public final double lagrangianBetaDistributionBeta;
	public final double flipLagrangianDistributionWhenFeasabilityRateAbove;
	public final double flipAcceptanceProbWhenFeasabilityRateAbove;
	/**
	 * Boxed, so it may be null, although the factory default is 300.
	 */
	public final Integer revertToOptimalAfterNumUpdates;
	/**
	 * Unmodifiable to holders of the configuration, but it is a view over the factory's map rather
	 * than a copy.
	 */
	public final Map<FeatureMutationType, Double> mutationTypeProbs;
	
	/**
	 * Stores each argument unchanged with no validation. Most parameters are adjacent doubles, so
	 * passing them in the wrong order still compiles. create() is the one caller shown, and its
	 * argument list must follow this order exactly.
	 */
	public EvolutionarySegmenterConfiguration(double eta0, double eta1, double tau0, double tau1, 
			double stoppingTemperature, double initialLagrangianNeighborhoodSize, double defaultCoolingFactor, 
			boolean mutateLambdaWhenConstraintSatisfied, int stopAfterNTemperaturesWithoutChange, 
			int maxTemperatureChanges, Integer numIterationsPerTemperature, double initialLagrangianMultiplier, 
			double mutateInFeatureSpaceProb, Double initalTemperature, boolean useSoftmax, double lowTempVal, 
			double lagrangianBetaDistributionAlpha, double lagrangianBetaDistributionBeta, 
			double flipLagrangianDistributionWhenFeasabilityRateAbove, 
			double flipAcceptanceProbWhenFeasabilityRateAbove, Integer revertToOptimalAfterNumUpdates, 
			Map<FeatureMutationType, Double> mutationTypeProbs) {
		this.eta0 = eta0;
		this.eta1 = eta1;
		this.tau0 = tau0;
		this.tau1 = tau1;
		this.stoppingTemperature = stoppingTemperature;
		this.initialLagrangianNeighborhoodSize = initialLagrangianNeighborhoodSize;
		this.defaultCoolingFactor = defaultCoolingFactor;
		this.mutateLambdaWhenConstraintSatisfied = mutateLambdaWhenConstraintSatisfied;
		this.stopAfterNTemperaturesWithoutChange = stopAfterNTemperaturesWithoutChange;
		this.numIterationsPerTemperature = numIterationsPerTemperature;
		this.maxTemperatureChanges = maxTemperatureChanges;
		this.initialLagrangianMultiplier = initialLagrangianMultiplier;
		this.mutateInFeatureSpaceProb = mutateInFeatureSpaceProb;
		this.initalTemperature = initalTemperature;
		this.useSoftmax = useSoftmax;
		this.lowTempVal = lowTempVal;
		this.lagrangianBetaDistributionAlpha = lagrangianBetaDistributionAlpha;
		this.lagrangianBetaDistributionBeta = lagrangianBetaDistributionBeta;
		this.flipLagrangianDistributionWhenFeasabilityRateAbove = flipLagrangianDistributionWhenFeasabilityRateAbove;
		this.flipAcceptanceProbWhenFeasabilityRateAbove = flipAcceptanceProbWhenFeasabilityRateAbove;
		this.revertToOptimalAfterNumUpdates = revertToOptimalAfterNumUpdates;
		this.mutationTypeProbs = mutationTypeProbs;
	}
	
	
	/**
	 * Builder of EvolutionarySegmenterConfiguration for setting up configurations and features more conveniently.
	 *
	 */
	public static class EvolutionarySegmenterConfigurationFactory {
		// parameters with good defaults come first: 
		public double eta0 = 1.25;
		public double eta1 = 0.8;
		public double tau0 = 1;
		public double tau1 = 0.01;
		public double stoppingTemperature = 1e-5;
		public double initialLagrangianNeighborhoodSize = 0.05;
		public double defaultCoolingFactor = 0.8;
		public boolean mutateLambdaWhenConstraintSatisfied = false;
		public int stopAfterNTemperaturesWithoutChange = 500;
		/**
		 * Defaults to the largest int value, the loosest bound an int can hold.
		 */
		public int maxTemperatureChanges = Integer.MAX_VALUE;
		public double initialLagrangianMultiplier = 0.;
		public double mutateInFeatureSpaceProb = 0.95;
		public boolean useSoftmax = true;
		public double lowTempVal = 1e-10;
		public double lagrangianBetaDistributionAlpha = 1.0;
		public double lagrangianBetaDistributionBeta = 1.0;
		public double flipLagrangianDistributionWhenFeasabilityRateAbove = 1.;
		public double flipAcceptanceProbWhenFeasabilityRateAbove = 1.;
		/**
		 * Null by default, and passed through to the configuration as null.
		 */
		public Integer numIterationsPerTemperature = null;
		public Double initalTemperature = null;
		public Integer revertToOptimalAfterNumUpdates =  300;
		/**
		 * EnumMap keyed by FeatureMutationType; put entries here before create(). The same
		 * instance is reused by every create() call on this factory.
		 */
		public Map<FeatureMutationType, Double> mutationTypeProbs = 
				new EnumMap<FeatureMutationType, Double>(FeatureMutationType.class);
		
		public EvolutionarySegmenterConfigurationFactory() {
		}
		
		/**
		 * @return a configuration with ready-to-use parameters.
		 */
		public EvolutionarySegmenterConfiguration create() {
			
			// With an empty map, the configuration ends up with the single entry
			// {SAMPLE_SUB_SEGMENTATION=1.0}. A map that already has entries, even ones whose
			// probabilities do not sum to 1, is passed on untouched. This put writes into the
			// factory's map, so the default entry stays for later calls.
			if(mutationTypeProbs.size() == 0)	// no updates added
				mutationTypeProbs.put(FeatureMutationType.SAMPLE_SUB_SEGMENTATION, 1.);
			
			
			// The arguments mirror the constructor's parameter order. The map is wrapped rather
			// than copied, so all configurations from this factory share its entries.
			return new EvolutionarySegmenterConfiguration(eta0, eta1, tau0, tau1, stoppingTemperature,
					initialLagrangianNeighborhoodSize, defaultCoolingFactor, mutateLambdaWhenConstraintSatisfied,
					stopAfterNTemperaturesWithoutChange, maxTemperatureChanges, numIterationsPerTemperature,
					initialLagrangianMultiplier, mutateInFeatureSpaceProb, initalTemperature, useSoftmax,
					lowTempVal, lagrangianBetaDistributionAlpha, lagrangianBetaDistributionBeta, 
					flipLagrangianDistributionWhenFeasabilityRateAbove,
					flipAcceptanceProbWhenFeasabilityRateAbove, revertToOptimalAfterNumUpdates,
					Collections.unmodifiableMap(mutationTypeProbs));
		}
	}
}
