/*
 * Wraps a Gaussian process regressor as a cost model that learns labels as offsets from a prior
 * mean function. Training subtracts the prior at each sample, and every prediction adds it back.
 * Before training, predictions are the prior alone, with a noise-level variance. The model is
 * stored as the regressor's inverse covariance matrix, and a ".bkp" copy serves as the fallback
 * when loading.
 */
package regression;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.linear.MatrixUtils;

/**
 * GPR cost model
 */
public class GPCostModel implements MuSigma2CostModel {

	/**
	 * A zero prior, so labels pass through unchanged until setPrior replaces it.
	 */
	private GPPrior prior = new GPPrior() {
		public double prior(double[] features) {
			return 0d;
		}
	};

	GaussianProcessRegressor gpr = null;

	/**
	 * Default is a squared exponential kernel with length scale 1.25 and noise variance 0.1.
	 */
	public GPCostModel() {
		this(new SquaredExponentialKernel(1d, 1.25), 1e-1);
	}

	public GPCostModel(Kernel kernel, double sigmaSq) {
		gpr = new GaussianProcessRegressor(kernel, sigmaSq);
	}

	public void setPrior(GPPrior prior) {
		this.prior = prior;
	}

	public void train(double[][] trainingFeatures, double[][] trainingLabels) {
		// An empty feature array returns without refitting, which leaves any earlier fit in place.
		if(trainingFeatures.length==0 || trainingFeatures[0].length==0) {
			return;
		}
		double[][] priorAdjustedLabels = addPriorToLabels(trainingFeatures, trainingLabels, prior, -1);
		gpr.setTrainingSamples(MatrixUtils.createRealMatrix(trainingFeatures), MatrixUtils.createRealMatrix(priorAdjustedLabels));
	}

	public double[] predictFeatures(double[][] feats) {
		double[] mean;
		if(!gpr.hasBeenTrained()) {
			// When untrained, the residual is zero for each of the feats[0].length sample columns,
			// so only the prior is returned.
			mean = new double[feats[0].length];
		} else {
			mean = gpr.predict(MatrixUtils.createRealMatrix(feats)).mean.toArray();
		}
		
		double[] priorAdjustedLabels = addPriorToLabels(feats, mean, prior, 1);
		return priorAdjustedLabels;
	}

	public MuSigma2Prediction predictMuSigma2(double[][] feats) {
		MuSigma2Prediction costVarPred = new MuSigma2Prediction();
		if (!gpr.hasBeenTrained()) {
			costVarPred.mu = new double[feats[0].length];
			costVarPred.sigma2 = new double[feats[0].length][feats[0].length];
			// Every entry, including the off-diagonal ones, is set to the noise variance.
			for(int i = 0; i < feats[0].length; ++i) {
				Arrays.fill(costVarPred.sigma2[i], gpr.getSigmaN2());
			}
		} else {
			Prediction grpRes = gpr.predictWithVariances(MatrixUtils.createRealMatrix(feats));
			costVarPred.mu = grpRes.mean.toArray();
			costVarPred.sigma2 = grpRes.variance.getData();
		}

		// Only mu gets the prior added back; sigma2 is left as predicted.
		double[] priorAdjustedLabels = addPriorToLabels(feats, costVarPred.mu, prior, 1);
		costVarPred.mu = priorAdjustedLabels;
		
		return costVarPred;
	}
	
	/**
	 * Sample i's feature vector is column i, gathered across the feature rows. The multiplier is
	 * -1 to strip the prior before training and +1 to restore it after prediction. For example,
	 * label 5 with prior 3 trains on 2, and a predicted residual of 2 comes back as 5.
	 */
	private double[][] addPriorToLabels(double[][] trainingFeatures, double[][] trainingLabels, GPPrior prior, double multiplier) {
		double[][] ret = new double[trainingLabels.length][1];
		for(int i = 0; i < trainingLabels.length; ++i) {
			double[] features = new double[trainingFeatures.length];
			for(int j = 0; j < trainingFeatures.length; ++j) {
				features[j] = trainingFeatures[j][i];
			}
			
			ret[i][0] = trainingLabels[i][0] + multiplier * prior.prior(features);
		}
		
		return ret;
	}
	
	private double[] addPriorToLabels(double[][] trainingFeatures, double[] trainingLabels, GPPrior prior, double multiplier) {
		double[] ret = new double[trainingLabels.length];
		for(int i = 0; i < trainingLabels.length; ++i) {
			double[] features = new double[trainingFeatures.length];
			for(int j = 0; j < trainingFeatures.length; ++j) {
				features[j] = trainingFeatures[j][i];
			}
			
			ret[i] = trainingLabels[i] + multiplier * prior.prior(features);
		}
		
		return ret;
	}
	
	public void saveModelToFile(File file) {
		// Writes to the ".bkp" sibling first and then copies it over the target, so a failed write
		// leaves the target's old contents. Copy errors are only printed.
		File bkpFile = new File(file.getAbsolutePath() + ".bkp");
		gpr.saveInvCovMatToFile(bkpFile);
		try {
			FileUtils.copyFile(bkpFile, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void loadModel(File file) {
		try {
			// Any IOException, including a missing file, falls back to the ".bkp" file. If that
			// also fails, the trace is printed and the previous matrix stays.
			gpr.loadInvCovMatFromFile(file);
		} catch (FileNotFoundException e) {
			try {				
				gpr.loadInvCovMatFromFile(new File(file.getAbsolutePath() + ".bkp"));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			try {
				gpr.loadInvCovMatFromFile(new File(file.getAbsolutePath() + ".bkp"));
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

	}

	
	/**
	 * Turns n values into an n×1 column, the label shape that train expects.
	 */
	public static double[][] listToArrayTranspose(List<Double> list) {
		double[][] ret = new double[list.size()][1];
		int i = 0;
		for(double d:list) {
			ret[i][0] = d;
			i++;
		}
		
		return ret;
	}
	
	/**
	 * Turns n vectors of length d into a d×n array with one sample per column. The list must not
	 * be empty.
	 */
	public static double[][] arrListToArrayTranspose(List<double[]> arrList) {
		double[][] ret = new double[arrList.get(0).length][arrList.size()];
		int i = 0;
		for(double[] da:arrList) {
			for(int j = 0; j < ret.length; ++j) {
				ret[j][i] = da[j];
			}
			i++;
		}
		
		return ret;
	}


	@Override
	public double meanFromMu(double mu) {
		return mu;
	}


	/**
	 * Gives the probability that the actual value is less than x
	 */
	public double cdf(double x, double mean, double variance) {
		if (Double.isNaN(x)) {
			throw new IllegalArgumentException();
		}

		return Phi(x, mean, Math.sqrt(variance));
	}

	// return phi(x) = standard Gaussian pdf
	private static double phi(double x) {
		return Math.exp(-x*x / 2) / Math.sqrt(2 * Math.PI);
	}

	// return Phi(z) = standard Gaussian cdf using Taylor approximation
	private static double Phi(double z) {
		// Beyond ±8 the cdf is returned as exactly 0 or 1.
		if (z < -8.0) return 0.0;
		if (z >  8.0) return 1.0;
		// Sums the series z + z³/3 + z⁵/15 + … until a term no longer changes the double sum, then
		// scales by the pdf and adds one half. At z = 0 the result is 0.5.
		double sum = 0.0, term = z;
		for (int i = 3; sum + term != sum; i += 2) {
			sum  = sum + term;
			term = term * z * z / i;
		}
		return .5 + sum * phi(z);
	}

	/**
	 * return Phi(z, mu, sigma) = Gaussian cdf with mean mu and stddev sigma
	 * @param mu The mean
	 * @param sigma The std. dev.
	 */
	private static double Phi(double z, double mu, double sigma) {
		return Phi((z - mu) / sigma);
	}


}
