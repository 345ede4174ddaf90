/*
 * Asks the user for a time budget, in seconds, inside a shared WaitDialog while a Pareto curve of
 * corrected errors against time is computed in the background, and plots that curve once it
 * arrives. promptForBudget posts the prompt panel to the Swing event thread, starts the
 * computation with a listener, then polls its own fields every 10 ms. The Ok button and cancel
 * action write the budget and cancel flag, and the listener writes the curve or failure reason.
 * The curve goes to BudgetPromptPanel.showParetoFront, which adds a scatter plot colored by
 * efficiency. Once a budget is entered the computation is interrupted and the dialog returns to a
 * plain wait message.
 */
package controller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import properties.Defaults;
import properties.GUILogicProperties;

import segmentation.PenalizedDPSegmenter;

import view.generalpurpose.WaitDialog;

/**
 * Controller to display the Pareto curve to the user to let him choose the
 * time budget.
 * Shows the wait dialog appropriately while the curve is computed.
 * 
 *
 */
public class BudgetChoiceController {
	/**
	 * Chosen budget in seconds; null means the user has not confirmed yet and keeps the polling
	 * loop in promptForBudget running.
	 */
	private Double budget;
	/**
	 * Curve points delivered by the computation listener; stays null until the curve is ready.
	 */
	private List<PenalizedDPSegmenter.IterationStatistic> utilityCostValues;
	/**
	 * Non-null once the curve computation reports failure; the polling loop then throws
	 * ParetoFailedException with it.
	 */
	private String paretoFailedReason;
	/**
	 * Created on the event thread; the polling loop waits for it to be non-null before handing it
	 * the curve.
	 */
	private BudgetPromptPanel budgetPromptPanel;
	private boolean budgetPromptCanceled = false;
	private static Dimension waitDimension = WaitDialog.defaultDimension;
	/**
	 * Dialog size while the curve is still being computed, read from Defaults with a 400 by 200
	 * fallback; a configured value that is not an integer string makes Integer.valueOf throw when
	 * the class is initialized.
	 */
	private static Dimension computingGraphDimension = new Dimension(
			Integer.valueOf(Defaults.instance.getProperty(GUILogicProperties.BUDGET_CHOOSER_PREP_WIDTH, 400).toString()),
			Integer.valueOf(Defaults.instance.getProperty(GUILogicProperties.BUDGET_CHOOSER_PREP_HEIGHT, 200).toString())
	);
	/**
	 * Larger dialog size used once the plot is shown, with a 500 by 400 fallback.
	 */
	private static Dimension showingGraphDimension = new Dimension(
			Integer.valueOf(Defaults.instance.getProperty(GUILogicProperties.BUDGET_CHOOSER_WITH_GRAPH_WIDTH, 500).toString()),
			Integer.valueOf(Defaults.instance.getProperty(GUILogicProperties.BUDGET_CHOOSER_WITH_GRAPH_HEIGHT, 400).toString())
	);
	
	/**
	 * Blocks until a budget is entered, the dialog is canceled or the curve computation fails, and
	 * returns the budget in seconds. It must run off the Swing event thread, because the panel
	 * creation and the Ok button that sets budget both need that thread, which this loop would
	 * otherwise occupy. suggestTimeBudgetSec only chooses the initial text and heading of the
	 * prompt.
	 */
	public Double promptForBudget(final PersonalizedUpdateController personalizedUpdateController, final WaitDialog wd,
			Double suggestTimeBudgetSec)
			throws ParetoFailedException, DialogCanceledException {
		// Clears state left by a previous prompt so that an earlier result cannot end this call's
		// loop at once.
		budget = null;
		utilityCostValues = null;
		paretoFailedReason = null;
		budgetPromptCanceled = false;
		
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				budgetPromptPanel = new BudgetPromptPanel(new BudgetSelectionListener() {
					@Override
					public void budgetSelected(double seconds) {
						budget = seconds;
					}
				}, wd, suggestTimeBudgetSec);
				 wd.setInteractivePanel(budgetPromptPanel);
				 wd.setSizeAndLocation(computingGraphDimension);
				 // Canceling only raises the flag; the polling loop turns it into
				 // DialogCanceledException.
				 wd.addCancelButtonWithAction(new WaitDialog.WaitDialogCanceledAction() {
					@Override
					public void canceled() {
						budgetPromptCanceled = true;
					}
				 });
				 wd.revalidate();
			}
		});
		
		// The computation reports back through this listener, whose callbacks only store results;
		// all reactions happen in the polling loop below.
		personalizedUpdateController.computeParetoCurveLater(new PersonalizedUpdateController.ParetoCurveReadyListener() {
			
			@Override
			public void paretoCurveReady(List<PenalizedDPSegmenter.IterationStatistic> utilityCostValues) {
				BudgetChoiceController.this.utilityCostValues = utilityCostValues;
			}
			
			@Override
			public void paretoCurveComputationFailed(String reason) {
				paretoFailedReason  = reason;
			}
		});
		
		
		// Ensures the plot is added only once even though the loop keeps seeing a non-null curve
		// on later passes.
		boolean utilityCostValuesVisualized = false;
		while(budget == null) {
			// Failure is checked before cancellation, so if both are set the caller gets
			// ParetoFailedException; a budget set in the meantime ends the loop before either
			// check.
			if(paretoFailedReason != null)
				throw new ParetoFailedException(paretoFailedReason);
			if(budgetPromptCanceled)
				throw new DialogCanceledException();
			if(budgetPromptPanel != null && !utilityCostValuesVisualized && utilityCostValues != null) {
				// This call and the resize below run on the Swing event thread through
				// invokeLater.
				final BudgetPromptPanel panel = budgetPromptPanel;
				final List<PenalizedDPSegmenter.IterationStatistic> values = utilityCostValues;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						panel.showParetoFront(values);
						wd.setSizeAndLocation(showingGraphDimension);
					}
				});
				utilityCostValuesVisualized = true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		
		// The budget is fixed now, so a curve computation that is still running is stopped.
		personalizedUpdateController.interruptParetoCurveComputation();
		
		// Returns the shared dialog to its plain waiting state, dropping the prompt panel and the
		// cancel button added at the start.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				wd.setText("Please wait...");
				wd.setSizeAndLocation(waitDimension);
				wd.setInteractivePanel(null);
				wd.removeCancelButton();
				wd.revalidate();
			}
		});
		
		return budget;
	}
	
	/**
	 * Carries the reason string passed to paretoCurveComputationFailed so the caller can show it.
	 */
	public static class ParetoFailedException extends Exception {
		private static final long serialVersionUID = 1L;
		private String reason;
		
		public ParetoFailedException(String reason) {
			this.reason = reason;
		}
		
		public String getReason() {
			return reason;
		}
	}
	
	public static class DialogCanceledException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Prompt panel with a text field and Ok button on top and, in the center, first a waiting
	 * label and later the plot.
	 */
	static class BudgetPromptPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Decides whether Ok is enabled: whole minutes such as 12, decimal minutes such as 12.5,
		 * or minutes and seconds such as 12:05, with seconds 00 to 59.
		 */
		Pattern timeInputPattern = Pattern.compile("^[0-9]+(\\.[0-9]+$|:[0-5][0-9]|$)");
		/**
		 * Captures minutes and seconds of the m:ss form for the conversion to seconds.
		 */
		Pattern timeSecInputPattern = Pattern.compile("^([0-9]+):([0-5][0-9])$");
		JLabel lblWait = null;
		
		public BudgetPromptPanel(final BudgetSelectionListener listener, WaitDialog wd, final Double suggestTimeBudget) {
			setLayout(new BorderLayout());
			JPanel inputPanel = new JPanel();
			final JTextField txtField = new JTextField(7);
			// A null suggestion means an initial budget with a 30 minute default; otherwise the
			// suggestion in seconds is shown as m:ss for adjustment.
			if(suggestTimeBudget == null) {
				txtField.setText("30:00");
				wd.setText("Set your initial time budget (minutes)");
			} else {
				if(suggestTimeBudget <= 0) {
					txtField.setText("0:00");
				} else {
					// Example: 125.7 seconds gives minutes (int)(125.7 / 60) = 2 and seconds 125 %
					// 60 = 5, padded to "2:05".
					String minStr = String.valueOf((int) (suggestTimeBudget / 60));
					String secStr = String.valueOf(suggestTimeBudget.intValue() % 60);
					if(secStr.length()==1)
						secStr = "0" + secStr;
					txtField.setText(minStr + ":" + secStr);
				}
				wd.setText("Adjust your remaining time budget (minutes)");
			}
			txtField.setHorizontalAlignment(JTextField.CENTER);
			final JButton btnOk = new JButton("Ok");
			lblWait = new JLabel("Computing trade-off curve, please wait...");
			lblWait.setForeground(Color.RED);
			lblWait.setHorizontalAlignment(JLabel.CENTER);
			wd.setSize(computingGraphDimension);
			// Converts the text to seconds: "2:30" matches m:ss and yields 2 * 60 + 30 = 150,
			// while "1.5" falls through and yields 1.5 * 60 = 90.
			btnOk.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Matcher timeSecInputMatcher = timeSecInputPattern.matcher(txtField.getText());
					if(timeSecInputMatcher.matches())
						listener.budgetSelected(Double.valueOf(timeSecInputMatcher.group(1))*60 + Double.valueOf(timeSecInputMatcher.group(2)));
					else
						listener.budgetSelected(Double.valueOf(txtField.getText()) * 60);
				}
			});
			// Re-validates on every edit so Ok is disabled while the text is not a valid time.
			txtField.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void removeUpdate(DocumentEvent e) {
					validateContents();
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					validateContents();
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
					validateContents();
				}
				private void validateContents() {
					Matcher timeInputMatcher = timeInputPattern.matcher(txtField.getText());
					btnOk.setEnabled(timeInputMatcher.matches());
				}			
			});
			inputPanel.add(txtField);
			inputPanel.add(btnOk);
			add(inputPanel, BorderLayout.NORTH);
			
			add(lblWait, BorderLayout.CENTER);
		}
		
		/**
		 * Replaces the waiting label with the plot component; revalidate makes the layout pick up
		 * the swap.
		 */
		public void showParetoFront(final List<PenalizedDPSegmenter.IterationStatistic> utilityCostValues) {
			if(lblWait != null) {
				remove(lblWait);
				lblWait = null;
			}
			add(new JComponent() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void paintComponent(Graphics g) {
					double maxUtility = 0;
					double maxCost = 0;
					double minEfficiency = Double.MAX_VALUE;
					double maxEfficiency = 0;
					double maxNumCorrections;
					int maxNumWords = 0;
					
					// Profits are rescaled to percent of the largest profit, so the best point
					// sits at 100 on the y axis.
					ArrayList<PenalizedDPSegmenter.IterationStatistic> percentUtilityCostValues = new ArrayList<PenalizedDPSegmenter.IterationStatistic>();
					for(PenalizedDPSegmenter.IterationStatistic stat : utilityCostValues) {
						maxUtility = Math.max(maxUtility, stat.profit);
						maxNumWords = Math.max(maxNumWords, stat.numTranscribedWords);
					}
					for(PenalizedDPSegmenter.IterationStatistic stat : utilityCostValues) {
						PenalizedDPSegmenter.IterationStatistic it = new PenalizedDPSegmenter.IterationStatistic(stat.profit * 100 / maxUtility, stat.cost, stat.lambda);
						it.numTranscribedWords = stat.numTranscribedWords;
						percentUtilityCostValues.add(it);
					}

					
					// Keeps the raw largest profit before maxUtility is reused for percentages; it
					// feeds the corrections count on the 100 % label.
					maxNumCorrections = maxUtility;
					maxUtility = 0;
					for(PenalizedDPSegmenter.IterationStatistic stat : percentUtilityCostValues) {
						maxUtility = Math.max(maxUtility, stat.profit);
						maxCost = Math.max(maxCost, stat.cost / 60);
						if(stat.cost > 0) {
							// Efficiency is profit / cost / 60, taken only over points with
							// positive cost to avoid division by zero; its range is used to
							// normalize point colors.
							minEfficiency = Math.min(minEfficiency, stat.profit/stat.cost/60);
							maxEfficiency = Math.max(maxEfficiency, stat.profit/stat.cost/60);
						}
					}
					
					// The last label of each axis serves as that axis's maximum, so coordinates
					// are scaled to a round value rather than the raw data maximum.
					double[] costLabels = getLabels(maxCost);
					double[] utilityLabels = getLabels(maxUtility);
					double maxCostLabel = costLabels[costLabels.length-1];
					double maxUtilityLabel = utilityLabels[utilityLabels.length-1];
					
					Graphics2D graphics2D = (Graphics2D)g;
					int width = getWidth();
					int height = getHeight();
					// Leaves room for one line of text plus padding on each side of the plot area.
					int margin = graphics2D.getFontMetrics().getHeight() + 18;

					for(PenalizedDPSegmenter.IterationStatistic stat : percentUtilityCostValues) {
						// Points with essentially zero cost are not drawn, in line with their
						// exclusion from the efficiency range.
						if(stat.cost < 0.00001)
							continue;
						// Normalizes efficiency to 0 for the least and 1 for the most efficient
						// point.
						float efficiencyScore = (float) ((stat.profit/stat.cost/60 - minEfficiency) / (maxEfficiency - minEfficiency));
						graphics2D.setPaint(colorForScore(efficiencyScore));

						// Dot of 6 pixels centered on the point, hence the offset of 3 on both
						// axes.
						java.awt.geom.Ellipse2D.Double ellipse = new java.awt.geom.Ellipse2D.Double(getXCoordinate(stat.cost / 60, maxCostLabel, width, margin) - 3,
								getYCoordinate(stat.profit, maxUtilityLabel, height, margin) - 3, 6, 6);
						graphics2D.fill(ellipse);
					}

					// Draw the coordinate system
					graphics2D.setColor(Color.black);
					// Draw the vertical axis
					graphics2D.draw(new Line2D.Double(getXCoordinate(0, maxCostLabel, width, margin), getYCoordinate(0, maxUtilityLabel, height, margin), 
						getXCoordinate(0, maxCostLabel, width, margin), getYCoordinate(maxUtilityLabel, maxUtilityLabel, height, margin)));
					// Draw the horizontal axis
					graphics2D.draw(new Line2D.Double(getXCoordinate(0, maxCostLabel, width, margin), getYCoordinate(0, maxUtilityLabel, height, margin), 
						getXCoordinate(maxCostLabel, maxCostLabel, width, margin), getYCoordinate(0, maxUtilityLabel, height, margin)));

					graphics2D.setColor(Color.DARK_GRAY);
					graphics2D.setPaint(Color.DARK_GRAY);

					// Draw vertical axis description
					graphics2D.drawString("Corrected errors", getXCoordinate(0, maxCostLabel, width, margin) - graphics2D.getFontMetrics().getHeight(),
							getYCoordinate(maxUtilityLabel, maxUtilityLabel, height, margin) - graphics2D.getFontMetrics().getHeight());

					// Draw horizontal axis description
					graphics2D.drawString("Time [min]", getXCoordinate(maxCostLabel/2, maxCostLabel, width, margin) 
							- graphics2D.getFontMetrics().stringWidth("Time [min]")/2, getYCoordinate(0, maxUtilityLabel, height, margin) + graphics2D.getFontMetrics().getHeight() + 2);

					// Draw axis markers labels
					int markerLabelYPos = getYCoordinate(0, maxUtilityLabel, height, margin) - 7;
					for(double xMarker : costLabels) {
						// Mini test to ensure the markers do not have exhaustive description e.g. "2.6999999 min"
						String xMarkerString;
						// Values above 1 are truncated, so 2.5 is labeled 2, while values up to 1
						// keep their fraction, such as 0.3.
						if(xMarker > 1)
							xMarkerString = String.valueOf((int)xMarker);
						else
							xMarkerString = String.valueOf(xMarker);
						graphics2D.drawString(xMarkerString, getXCoordinate(xMarker, maxCostLabel, width, margin) - graphics2D.getFontMetrics().stringWidth(xMarkerString)/2,
								markerLabelYPos);
					}
					for(double yMarker : utilityLabels) {
						String yMarkerString;
						if(yMarker > 1)
							yMarkerString = String.valueOf((int)yMarker);
						else
							yMarkerString = String.valueOf(yMarker);
						yMarkerString = yMarkerString + " %";
						// Only a label at 100 percent gets the corrections count, which is the raw
						// largest profit.
						if(yMarker > 99.9 && yMarker < 100.01)
							yMarkerString = yMarkerString + " (~" + (int)maxNumCorrections + " corrections)";
							
						graphics2D.drawString(yMarkerString,
							getXCoordinate(0, maxCostLabel, width, margin) + 10,
							getYCoordinate(yMarker, maxUtilityLabel, height, margin) + graphics2D.getFontMetrics().getHeight()/2);
					}

					// Draw markers dots along the axes
					graphics2D.setPaint(Color.black);
					for(double costLabel : costLabels) {
						java.awt.geom.Ellipse2D.Double ellipse = new java.awt.geom.Ellipse2D.Double(getXCoordinate(costLabel, maxCostLabel, width, margin) - 3,
								getYCoordinate(0, maxUtilityLabel, height, margin) - 3, 6, 6);
						graphics2D.fill(ellipse);
					}
					for(double utilityLabel : utilityLabels) {
						java.awt.geom.Ellipse2D.Double ellipse = new java.awt.geom.Ellipse2D.Double(getXCoordinate(0, maxCostLabel, width, margin) - 3,
								getYCoordinate(utilityLabel, maxUtilityLabel, height, margin) - 3, 6, 6);
						graphics2D.fill(ellipse);
					}
					java.awt.geom.Ellipse2D.Double ellipse = new java.awt.geom.Ellipse2D.Double(getXCoordinate(0, maxCostLabel, width, margin) - 3,
							getYCoordinate(0, maxUtilityLabel, height, margin) - 3, 6, 6);
					graphics2D.fill(ellipse);

					// Draw efficiency legend
					int legendYBottom = markerLabelYPos - graphics2D.getFontMetrics().getHeight() - 10;
					int legendYTop = legendYBottom - 10;
					// The gradient spans the right 30 percent of the cost axis.
					int legendXLeft = getXCoordinate(0.7 * maxCostLabel, maxCostLabel, width, margin);
					int legendXRight = getXCoordinate(maxCostLabel, maxCostLabel, width, margin);
					for(int i = legendXLeft; i <= legendXRight; i++) {
						// Score falls from 1 at the left edge to 0 at the right, so the green end
						// is the one labeled best.
						graphics2D.setColor(colorForScore(1.0 - (double) (i - legendXLeft)/(legendXRight - legendXLeft)));
						graphics2D.draw(new Line2D.Double(i, legendYBottom, i, legendYTop));
					}
					graphics2D.setColor(Color.darkGray);
					graphics2D.drawString("Efficiency", (legendXLeft+legendXRight)/2 -
							graphics2D.getFontMetrics().stringWidth("Efficiency")/2, legendYTop - graphics2D.getFontMetrics().getDescent() - graphics2D.getFontMetrics().getLeading() - graphics2D.getFontMetrics().getHeight());
					graphics2D.drawString("best", legendXLeft-graphics2D.getFontMetrics().stringWidth("best")/2,
							legendYTop - graphics2D.getFontMetrics().getDescent() - graphics2D.getFontMetrics().getLeading());
					graphics2D.drawString("worst", legendXRight-graphics2D.getFontMetrics().stringWidth("worst")/2,
							legendYTop - graphics2D.getFontMetrics().getDescent() - graphics2D.getFontMetrics().getLeading());
				}
			}, BorderLayout.CENTER);
			revalidate();
		}
		
		/**
		 * Maps a score in 0..1 from red to green; the square root pushes middle scores toward
		 * green, e.g. 0.25 gives red and green both 0.5.
		 */
		final Color colorForScore(double score) {
			return new Color(1-(float)Math.pow(score, 0.5), (float)Math.pow(score, 0.5), 0);
		}
		/**
		 * Maps 0..maxX linearly onto margin..width - margin; with width 500, margin 30 and x equal
		 * to maxX the result is 470.
		 */
		final int getXCoordinate(double x, double maxX, int width, int margin) {
			return (int) ((width - 2 * margin)*x / maxX + margin);
		}
		/**
		 * Same mapping for y but flipped, since screen y grows downward: y = 0 lands at height -
		 * margin and y = maxY at margin.
		 */
		final int getYCoordinate(double y, double maxY, int height, int margin) {
			return (int) (height - (height - 2 * margin)*y / maxY - margin);
		}
		/**
		 * Picks round axis labels for a positive maxVal from its order of magnitude. For 37,
		 * numDigits is 1 and firstDigit and firstTwoDigits are both 37, giving 10, 20, 30, 40; for
		 * 12 both are 12, giving 3, 6, 9, 12, 15; for 100, numDigits is 2 and firstTwoDigits is
		 * 10, giving 25, 50, 75, 100.
		 */
		final double[] getLabels(double maxVal) {
			int numDigits = (int)Math.floor(Math.log10(maxVal));
			int firstDigit = (int)Math.floor(maxVal / Math.pow(10, numDigits-1));
			int firstTwoDigits = (int)Math.floor((maxVal + Math.pow(10, numDigits-3)) / Math.pow(10, numDigits-1));
			if(firstTwoDigits == 10)
				return new double[] {0.25*Math.pow(10, numDigits), 0.5*Math.pow(10, numDigits), 0.75*Math.pow(10, numDigits), Math.pow(10, numDigits)};
			if(firstTwoDigits < 15)
				return new double[] {0.3*Math.pow(10, numDigits), 0.6*Math.pow(10, numDigits), 0.9*Math.pow(10, numDigits), 1.2*Math.pow(10, numDigits), 1.5*Math.pow(10, numDigits)};
			if(firstTwoDigits >= 15 && firstDigit < 20)
				return new double[] {0.5*Math.pow(10, numDigits), Math.pow(10, numDigits), 1.5*Math.pow(10, numDigits), 2*Math.pow(10, numDigits)};
			if(firstDigit >= 20 && firstDigit < 40)
				return new double[] {Math.pow(10, numDigits), 2*Math.pow(10, numDigits), 3*Math.pow(10, numDigits), 4*Math.pow(10, numDigits)};
			if(firstDigit >= 40 && firstDigit < 60)
				return new double[] {2*Math.pow(10, numDigits), 4*Math.pow(10, numDigits), 6*Math.pow(10, numDigits)};
			if(firstDigit >= 60 && firstDigit < 80)
				return new double[] {2*Math.pow(10, numDigits), 4*Math.pow(10, numDigits), 6*Math.pow(10, numDigits), 8*Math.pow(10, numDigits)};
			return new double[] {2*Math.pow(10, numDigits), 4*Math.pow(10, numDigits), 6*Math.pow(10, numDigits), 8*Math.pow(10, numDigits), 10*Math.pow(10, numDigits)};
		}
	}
	
	/**
	 * Callback through which the prompt panel reports the budget, already converted to seconds.
	 */
	interface BudgetSelectionListener {
		void budgetSelected(double seconds);
	}
}
