/*
 * Shows a modal dialog with a centred wait message that blocks its owner until hidden. Closing the
 * window by its close box does nothing, so only code or the optional cancel button can dismiss it.
 * A cancel button can be added once with a callback, and later calls only swap the callback. An
 * optional interactive panel takes the centre and pushes the message to the top.
 */
package view.generalpurpose;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import view.GUILabels;
import view.MainWindow;

/**
 * Shows a dialog with a wait message. The dialog is modal,
 * i.e. the rest of the GUI can't be used while it is shown.
 * Size and location are preset.
 *
 */

public class WaitDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;
	
	public interface WaitDialogCanceledAction {
		public void canceled();
	}
	
	private WaitDialogCanceledAction cancelAction;
	private JLabel waitLabel;
	private JPanel interactivePanel = null;
	private JPanel btnPanel = null;
	private JButton cancelButton = null;
		
	public WaitDialog(JFrame owner, String text) {
		super(owner, /*modal:*/true);
		setLayout(new BorderLayout());
		waitLabel = new JLabel(text, JLabel.CENTER);
		add(waitLabel, BorderLayout.CENTER);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setSize(defaultDimension);
		setLocationRelativeTo(MainWindow.instance());
	}
	
	public void setSizeAndLocation(Dimension dimension) {
		setSize(dimension);
		setLocationRelativeTo(MainWindow.instance());
	}
	
	public void addCancelButtonWithAction(WaitDialogCanceledAction action) {
		// The button and its panel are built only on the first call. A second call just replaces
		// the action that the existing listener invokes, so no duplicate button appears.
		if(this.cancelAction == null){
			this.cancelAction = action;
			this.cancelButton = 
					new JButton(GUILabels.instance().label(GUILabels.Constants.CANCEL));
			this.cancelButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelButton.setText(GUILabels.instance().label(GUILabels.Constants.CANCELING));
					// The button is relabelled, disabled and repainted before the callback runs.
					// Afterwards the dialog is hidden and the button is re-enabled, so it works
					// again if the dialog is shown later.
					cancelButton.setEnabled(false);
					repaint();
					cancelAction.canceled();
					setVisible(false);
					cancelButton.setEnabled(true);
				}
			});
			this.btnPanel = new JPanel();
			btnPanel.add(cancelButton);
			add(btnPanel, BorderLayout.SOUTH);
		} else {
			this.cancelAction = action;
		}
		
	}
	
	public void removeCancelButton(){
		if(this.cancelButton != null && this.btnPanel != null){
			this.btnPanel.remove(this.cancelButton);
		}
	}
	
	public void setText(String text) {
		waitLabel.setText(text);
	}
	
	public void setInteractivePanel(JPanel wdPanel){
		// The label is always removed and re-added so it can move between CENTER and NORTH.
		// Passing null restores the plain message-only layout.
		remove(waitLabel);
		if(interactivePanel != null){
			remove(interactivePanel);
		}
		interactivePanel = wdPanel;
		if(wdPanel == null){
			add(waitLabel, BorderLayout.CENTER);
		} else {
			add(waitLabel, BorderLayout.NORTH);		
			add(interactivePanel, BorderLayout.CENTER);		
		}
	}
	
	public static final Dimension defaultDimension = new Dimension(300,75); 
}
