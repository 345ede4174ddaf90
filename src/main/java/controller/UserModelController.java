/*
 * Learns a per-user cost model from pairs of annotation time and feature vector, keeping every
 * pair as a text line in the profile folder and the trained model as a binary file there. New
 * pairs collect in the pending lists until updateUserModel moves them to the integrated lists,
 * trims them to the newest maxNumTrainingSamples, retrains, saves the model and writes a marker
 * line. On startup the constructor replays the examples file, using those markers to split the
 * lines into integrated and pending, and then retrains once.
 */
package controller;

import datamodels.UserProfile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;

import properties.FeatureProperties;

import regression.CostModel;
import regression.GPCostModel;
import regression.GPLinearPrior;
import regression.LogGPCostModel;
import regression.SquaredExponentialKernel;

public class UserModelController {

	
	private LogGPCostModel costModel;
	/**
	 * Pending holds examples recorded since the last retrain and integrated holds examples already
	 * used for training; each label list stays index-aligned with its feature list.
	 */
	private List<Double> pendingLabels; 
	private List<Double> integratedLabels; 
	private List<double[]> pendingFeatures; 
	private List<double[]> integratedFeatures;
	
	/**
	 * True while updateUserModel runs; exposed through isUpdating.
	 */
	private boolean updating;
	
	private final File examplesFile;
	private final File modelFile;
	
	/**
	 * Written as its own line after each retrain; when loading with a model file, each occurrence
	 * moves everything read so far into the integrated lists.
	 */
	private final String modelRetrainedIndicator = "MODEL RETRAINED";
	
	/**
	 * Cap on the training set; the oldest samples beyond it are dropped on each retrain.
	 */
	private int maxNumTrainingSamples = 700;
	
	
	public static final String UM_EXAMPLES_DEFAULT_FILENAME = "umExamples.txt";
	public static final String UM_MODEL_DEFAULT_FILENAME = "uModel.bin";
	
	
	public UserModelController(UserProfile userProfile, boolean ignoreExistingUMFiles) {
		pendingLabels = new LinkedList<Double>();
		integratedLabels = new LinkedList<Double>();
		pendingFeatures = new LinkedList<double[]>();
		integratedFeatures = new LinkedList<double[]>();

		// The prior falls back to {2, 1, 0, 0}; element 0 becomes GPLinearPrior's scalar argument
		// and elements 1 to 3 form its array, so a stored prior needs at least four entries.
		double[] prior = (double[])userProfile.getProperty(FeatureProperties.COST_MODEL_PRIOR, new double[]{2, 1, 0, 0});
		costModel = new LogGPCostModel(new GPCostModel(new SquaredExponentialKernel(1, 1), 10), new GPLinearPrior(new double[]{prior[1], prior[2], prior[3]}, prior[0]));
		
		modelFile = new File(userProfile.getProfileFolder(), UM_MODEL_DEFAULT_FILENAME );
		examplesFile = new File(userProfile.getProfileFolder(), UM_EXAMPLES_DEFAULT_FILENAME );
		
		// With ignoreExistingUMFiles set, or without an examples file, nothing is read and the
		// model stays untrained.
		if (examplesFile.exists() && !ignoreExistingUMFiles) {
			try {
				if (modelFile.exists() ) {
					System.out.println("initializing user model from given example- and model files");
					initializeUserModel(examplesFile, modelFile);
				}
				else {
					System.out.println("initializing user model from given model file");
					initializeUserModel(examplesFile, null);
				}
			} catch (IOException e) {
				// A read failure leaves any examples parsed before it in the pending lists,
				// untrained.
				e.printStackTrace();
			}	
		}
		
		else {
			System.out.println("initializing empty user model");
		}
	}
	
	
	
	private void initializeUserModel(File examplesFile, File modelFile) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(examplesFile));
		String line;
		while ((line = br.readLine()) != null) {
			// Without a model file, markers are not honoured: the marker line falls through to
			// parsing, where its non-numeric first token is discarded, so every example stays
			// pending until the final update.
			if (line.trim().equals(modelRetrainedIndicator) && modelFile != null ) {
				integratedFeatures.addAll(pendingFeatures);
				pendingFeatures.clear();
				integratedLabels.addAll(pendingLabels); 
				pendingLabels.clear();
			}
			else {
				String[] spl = line.split("\\s");
				try {
					// A line needs a label plus at least one feature, e.g. "12.5 0.3 1.0" gives
					// label 12.5 and features {0.3, 1.0}; blank lines give one token and are
					// skipped.
					if (spl.length > 1) {
						Double label = Double.valueOf(spl[0]);
						double[] feats = new double[spl.length -1];
						for (int i = 0; i < spl.length -1; i++) {
							feats[i] = Double.valueOf(spl[i+1]);
						}
						pendingLabels.add(label);
						pendingFeatures.add(feats);
					}
				} catch (NumberFormatException e) {
				}
			}
		}
		br.close();
		if (modelFile != null) {
			costModel.loadModel(modelFile);
		}
		// Retrains on all loaded examples even when a saved model was loaded.
		updateUserModel();
	}

	public void addPendingSegment(Double annotationTime, double[] features) {
		pendingLabels.add(annotationTime);
		pendingFeatures.add(features);
		// Each example is appended to disk immediately, so it survives a restart before the next
		// retrain.
		extendUserModelDataOnDisk(annotationTime, features);
	}
	
	private void extendUserModelDataOnDisk(Double annotationTime, double[] features) {
		StringBuilder sb = new StringBuilder();
		// The label is followed by each feature, separated by single spaces, matching the
		// whitespace split in initializeUserModel.
		sb.append(annotationTime.toString());
		for (int i = 0; i < features.length; i++) {
			sb.append(" ");
			sb.append(Double.valueOf(features[i]).toString());
		}
		appendLineToExamplesFile(sb.toString());
	}
	
	private void appendLineToExamplesFile(String line) {
		try {
			// Opens in append mode for every line; a write failure is only printed, and the
			// in-memory example is kept.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(examplesFile, true)));
		    out.println(line);
		    out.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized, so concurrent calls retrain one after another.
	 */
	public synchronized void updateUserModel() {
		updating = true;
		System.out.println("previously integratedFeatures:"+integratedFeatures.size());
		integratedFeatures.addAll(pendingFeatures);
		pendingFeatures.clear();
		integratedLabels.addAll(pendingLabels); 
		pendingLabels.clear();
		
		// drop the oldest samples so that at most maxNumTrainingSamples remain
		boolean trimmed = integratedLabels.size() > maxNumTrainingSamples;
		if (trimmed) {
			// Example: with 705 examples and a cap of 700, the five oldest are removed from both
			// lists.
			while (integratedLabels.size() > maxNumTrainingSamples) {
				integratedFeatures.remove(0);
				integratedLabels.remove(0);
			}
		}
		
		double[][] integratedLabels2DArr = GPCostModel.listToArrayTranspose(integratedLabels);
		double[][] integratedFeatures2DArr = GPCostModel.arrListToArrayTranspose(integratedFeatures);
		
		costModel.train(integratedFeatures2DArr, integratedLabels2DArr);
		costModel.saveModelToFile(modelFile);
		
		// rewrite the examples file with only the retained samples
		if (trimmed) {
			// After a trim, the file is rebuilt from the retained examples only, which also
			// removes all earlier markers.
			examplesFile.delete();
			for (int i = 0; i < integratedLabels.size(); i++) {
				extendUserModelDataOnDisk(integratedLabels.get(i), integratedFeatures.get(i));
			}
		}
		// The leading newline writes a blank line before the marker, and the loader skips that
		// blank line.
		appendLineToExamplesFile("\n"+modelRetrainedIndicator);
		updating = false;
	}
	
	public CostModel getCostModel() {
		return costModel;
	}
	
	public int numPendingSamples() {
		return pendingLabels.size();
	}
	
	public boolean isUpdating() {
		return updating;
	}
}
