/*
 * Models the natural log of the labels with a wrapped cost model. The prior and the training
 * labels are logged on the way in, and predictFeatures exponentiates the results. predictMuSigma2
 * returns the log-domain mean and variance unchanged, and meanFromMu and cdf map them back to the
 * original scale.
 */
package regression;

import java.io.File;

/**
 * GPR cost model applied to ln(y)
 */
public class LogGPCostModel implements MuSigma2CostModel {
	
	private MuSigma2CostModel baseModel;

	public LogGPCostModel(MuSigma2CostModel baseModel, GPPrior prior) {
		this.baseModel = baseModel;
		this.setPrior(prior);
	}

	public void setPrior(GPPrior prior) {
		this.baseModel.setPrior(new LogPrior(prior));
	}

	public void train(double[][] trainingFeatures, double[][] trainingLabels) {
		this.baseModel.train(trainingFeatures, logLabels(trainingLabels));
	}

	public double[] predictFeatures(double[][] feats) {
		double[] logPreds = this.baseModel.predictFeatures(feats);
		return expLabels(logPreds);
	}

	public MuSigma2Prediction predictMuSigma2(double[][] feats) {
		MuSigma2Prediction featVarPred = this.baseModel.predictMuSigma2(feats);
		return featVarPred;
	}

	private double[][] logLabels(double[][] labels) {
		double[][] ret = new double[labels.length][1];
		for(int i = 0; i < labels.length; ++i) {
			// A non-positive label gives NaN or negative infinity from Math.log.
			ret[i][0] = Math.log(labels[i][0]);
		}

		return ret;
	}

	private double[] expLabels(double[] labels) {
		double[] ret = new double[labels.length];
		for(int i = 0; i < labels.length; ++i) {
			ret[i] = Math.exp(labels[i]);
		}

		return ret;
	}


	private static class LogPrior implements GPPrior {

		private GPPrior basePrior;

		public LogPrior(GPPrior basePrior) {
			this.basePrior = basePrior;
		}

		public double prior(double[] features) {
			// The base prior must be positive for its log to be finite.
			return Math.log(this.basePrior.prior(features));
		}

	}

	@Override
	public void saveModelToFile(File file) {
		this.baseModel.saveModelToFile(file);
	}

	@Override
	public void loadModel(File precomputedModelFile) {
		this.baseModel.loadModel(precomputedModelFile);
	}
	/**
	 * returns P(X < x) given ln(X) is a GP.
	 */
	@Override
	public double cdf(double x, double mu, double sigma2) {
		if(x<=0) {
			return 0;
		} else {
			// Standardises ln(x) and asks the base model for a standard normal cdf. For example, x
			// = e², mu 1 and sigma2 4 give the value 0.5.
			return this.baseModel.cdf((Math.log(x)-mu)/Math.sqrt(sigma2), 0, 1);
		}
	}

	@Override
	public double meanFromMu(double mu) {
		return Math.exp(mu);
	}


}
