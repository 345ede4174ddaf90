package view.generalpurpose;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import view.GUILabels;
import view.MainWindow;

public class CheckboxDialog<T> extends JDialog {
	private static final long serialVersionUID = 1L;
	
	private List<T> items;
	private JCheckBox[] checkBoxArray; 
	
	private final JButton btnOk = new JButton(GUILabels.instance().label(GUILabels.Constants.OKAY));
	private final JButton btnCancel = new JButton(GUILabels.instance().label(GUILabels.Constants.CANCEL));
	
	
	public interface ChecklistDialogListener<T> {
		public void dialogConfirmed(List<T> checkedItems);
		public void dialogAborted();
	}
	
	
	/**
	 * A modal dialog for displaying a checklist of items (can be any object that can be converted into a string, but most commonly Strings themselves) and returning the checked items if okay is clicked.
	 * 
	 * @param title
	 * @param description a description of the list of items
	 * @param items a list of objects to turn into the checklist
	 * @param listener the class that will supply results for this checklist
	 */
	public CheckboxDialog(String title, String description, List<T> items, final ChecklistDialogListener<T> listener) {
		super(MainWindow.instance(), title, true);
		this.items = items;
		
		this.setLayout(new BorderLayout());

		if (description != null) {
			JPanel topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));

			topPanel.add(new JLabel(description));
			topPanel.add(new JSeparator(SwingConstants.HORIZONTAL));

			this.add(topPanel, BorderLayout.NORTH);
		}

		// Each item gets a checkbox at the same index, so a selected box maps straight back to
		// items.get(i).
		CheckBoxList<JCheckBox> list = new CheckBoxList<JCheckBox>();
		checkBoxArray = new JCheckBox[items.size()];
		for (int i = 0; i < items.size(); i++)
			checkBoxArray[i] = new JCheckBox(items.get(i).toString());
		
		list.setListData(checkBoxArray);
		this.add(list, BorderLayout.CENTER);
		
		JPanel btnPanel = new JPanel();
		btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.X_AXIS));
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				List<T> confirmedItems = new LinkedList<T>();
				for (int i = 0; i < checkBoxArray.length; i++)
					if (checkBoxArray[i].isSelected())
						confirmedItems.add(CheckboxDialog.this.items.get(i));
				
				// The listener runs before the dialog is hidden; since the dialog is modal, code
				// after setVisible(true) continues only once it closes.
				listener.dialogConfirmed(confirmedItems);
				CheckboxDialog.this.setVisible(false);
			}
		});
		btnPanel.add(btnOk);
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				listener.dialogAborted();
				CheckboxDialog.this.setVisible(false);
			}
		});
		btnPanel.add(btnCancel);
		
		this.add(btnPanel, BorderLayout.SOUTH);
	}
}
