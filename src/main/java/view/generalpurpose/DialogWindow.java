package view.generalpurpose;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.Document;

import view.GUILabels;

/**
 * A modal form dialog, built by {@link Factory}: an error line (empty unless the factory has an
 * error message), one row per {@link DialogItem} and the buttons named "OK" and "Cancel".
 * <p>
 * Exactly one of the listener's callbacks runs, once, on the event thread: OK confirms once every
 * enabled item that is not optional is filled in, Cancel and closing the window cancel. The
 * dialog is disposed before the callback runs; item values stay readable afterwards.
 */
public class DialogWindow extends JDialog {
	private static final long serialVersionUID = 1L;

	private final List<DialogItem<?>> items;
	private final List<ConditionalFieldEnabler> conditionalFieldEnablers;
	private final DialogListener listener;
	private final JLabel errorLabel = new JLabel();
	/**
	 * Set once by finish(), so the listener runs only once. The deferred show in Factory.create
	 * also checks it, so a dialog closed before it appears is never shown.
	 */
	private boolean finished = false;

	public interface DialogListener {
		public void dialogConfirmed(DialogWindow source);
		public void dialogCanceled(DialogWindow source);
	}

	/**
	 * Enables or disables the item with id getFieldId(). It is asked again after every value change.
	 */
	public interface ConditionalFieldEnabler {
		public boolean isEnabled(DialogWindow sender);
		public String getFieldId();
	}

	public static class Factory {
		public JFrame parentFrame;
		public String title;
		public String errorMessage;
		public DialogListener listener;
		public List<DialogItem<?>> dialogItems = new LinkedList<DialogItem<?>>();
		public List<ConditionalFieldEnabler> conditionalFieldEnablers = new LinkedList<ConditionalFieldEnabler>();

		/**
		 * On the event thread this shows the dialog and returns once it is closed. From any other
		 * thread the dialog is built on the event thread, shown later, and returned at once.
		 */
		public DialogWindow create() {
			// A modal dialog's setVisible(true) blocks until the dialog is disposed. On the event
			// thread it is called right here, and the listener has run by the time create returns.
			if (SwingUtilities.isEventDispatchThread()) {
				DialogWindow dialog = new DialogWindow(this);
				dialog.setVisible(true);
				return dialog;
			}
			// A one-element array lets the Runnable hand the dialog back to the calling thread.
			final DialogWindow[] dialog = new DialogWindow[1];
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						dialog[0] = new DialogWindow(Factory.this);
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				// Interruption, or an exception thrown while building the dialog, reaches the
				// caller unchecked.
				throw new RuntimeException(e);
			}
			// Deferred with invokeLater rather than invokeAndWait, because showing a modal dialog
			// blocks until it closes.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// the dialog may have been closed through the returned reference already
					if (!dialog[0].finished)
						dialog[0].setVisible(true);
				}
			});
			return dialog[0];
		}
	}

	private DialogWindow(Factory factory) {
		super(factory.parentFrame, factory.title, true);
		// Copies, so adding to the factory's lists later does not change this dialog.
		items = new ArrayList<DialogItem<?>>(factory.dialogItems);
		conditionalFieldEnablers = new ArrayList<ConditionalFieldEnabler>(factory.conditionalFieldEnablers);
		listener = factory.listener;

		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(new EmptyBorder(10, 10, 0, 10));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		// Row 0 holds the error line across both columns; item rows start at 1.
		c.gridy = 0;
		c.gridwidth = 2;
		errorLabel.setForeground(Color.RED);
		errorLabel.setText(factory.errorMessage);
		form.add(errorLabel, c);
		c.gridwidth = 1;
		for (DialogItem<?> item : items) {
			// Lets the item's value changes re-run this dialog's enablers.
			item.dialog = this;
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			c.weighty = 0;
			JLabel label = new JLabel(item.label);
			label.setToolTipText(item.tooltip);
			form.add(label, c);
			c.gridx = 1;
			c.weightx = 1;
			// only a multi-line field takes extra height when the dialog grows
			if (item instanceof DialogMultiline) {
				c.fill = GridBagConstraints.BOTH;
				c.weighty = 1;
			}
			JComponent editor = item.getEditor();
			editor.setToolTipText(item.tooltip);
			form.add(editor, c);
			// Reset after adding the editor, so a note row and the next item fill horizontally
			// only.
			c.fill = GridBagConstraints.HORIZONTAL;
			// The note gets its own row below the editor, in column 1.
			if (item.note != null) {
				c.gridy++;
				c.weighty = 0;
				form.add(new JLabel(item.note), c);
			}
		}

		JButton okButton = new JButton(GUILabels.instance().label(GUILabels.Constants.OKAY));
		okButton.setName("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
		JButton cancelButton = new JButton(GUILabels.instance().label(GUILabels.Constants.CANCEL));
		cancelButton.setName("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				finish(false);
			}
		});
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		setLayout(new BorderLayout());
		add(form, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		// Enter presses OK.
		getRootPane().setDefaultButton(okButton);
		// Closing the window goes through finish(false), so the cancel callback runs instead of
		// the window just hiding.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				finish(false);
			}
		});
		// Enabled states are set before pack and before the first show.
		updateEnabledFields();
		pack();
		setLocationRelativeTo(factory.parentFrame);
	}

	/**
	 * Returns the item with the given id, or null if the dialog has none.
	 */
	public DialogItem<?> getItem(String id) {
		for (DialogItem<?> item : items)
			if (item.id.equals(id))
				return item;
		return null;
	}

	private void updateEnabledFields() {
		// Each enabler's field id must name an item of this dialog; getItem gives null for any
		// other id, and this call then fails.
		for (ConditionalFieldEnabler enabler : conditionalFieldEnablers)
			getItem(enabler.getFieldId()).setEnabled(enabler.isEnabled(this));
	}

	/**
	 * Confirms only if every enabled, non-optional item is filled in; otherwise the error line
	 * asks for it and the dialog stays open.
	 */
	private void confirm() {
		// Re-evaluated so the check below uses the current enabled states.
		updateEnabledFields();
		for (DialogItem<?> item : items) {
			if (!item.optional && item.enabled && !item.isFilled()) {
				errorLabel.setText("Please fill in all required fields.");
				// Re-packed so the longer error text fits.
				pack();
				return;
			}
		}
		finish(true);
	}

	private void finish(boolean confirmed) {
		if (finished)
			return;
		// Set before dispose and the callback, so a later OK, Cancel or close returns at the check
		// above.
		finished = true;
		dispose();
		// With no listener the dialog just closes.
		if (listener == null)
			return;
		if (confirmed)
			listener.dialogConfirmed(this);
		else
			listener.dialogCanceled(this);
	}

	/**
	 * One row of the dialog, identified by its id. Each item owns its input component, so values
	 * can be set before the dialog is created and read after it is closed.
	 */
	public abstract static class DialogItem<T> {
		private final String label;
		private final String id;
		private boolean optional = false;
		private boolean enabled = true;
		private String tooltip = null;
		private String note = null;
		private DialogWindow dialog = null;

		protected DialogItem(String label, String id) {
			this.label = label;
			this.id = id;
		}

		public abstract T getValue();

		public abstract void setValue(T value);

		/** The component placed in the dialog. */
		abstract JComponent getEditor();

		abstract void setEditorEnabled(boolean enabled);

		/**
		 * A disabled item still returns its value, but need not be filled in.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
			setEditorEnabled(enabled);
		}

		/** An optional item may be left empty. */
		public void setOptional(boolean optional) {
			this.optional = optional;
		}

		/** Tooltip of the label and the input component; may be HTML. */
		public void setTooltip(String tooltip) {
			this.tooltip = tooltip;
		}

		/** A line of text shown below the input component. */
		public void setNote(String note) {
			this.note = note;
		}

		boolean isFilled() {
			// Whitespace-only text counts as empty. A DialogBoolean is always filled, since its
			// value is never null and prints as "true" or "false".
			return getValue() != null && !getValue().toString().trim().isEmpty();
		}

		void valueChanged() {
			// Null until the item is placed in a dialog, so values set beforehand trigger no
			// enabler update.
			if (dialog != null)
				dialog.updateEnabledFields();
		}

		void listenTo(Document document) {
			// All three kinds of document change re-run the enablers.
			document.addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					valueChanged();
				}

				public void removeUpdate(DocumentEvent e) {
					valueChanged();
				}

				public void changedUpdate(DocumentEvent e) {
					valueChanged();
				}
			});
		}
	}

	/** A single-line text field; its value is never null (empty text gives ""). */
	public static class DialogString extends DialogItem<String> {
		final JTextField field;

		public DialogString(String label, String id) {
			this(label, id, new JTextField(20));
		}

		DialogString(String label, String id, JTextField field) {
			super(label, id);
			this.field = field;
			listenTo(field.getDocument());
		}

		@Override
		public String getValue() {
			return field.getText();
		}

		@Override
		public void setValue(String value) {
			field.setText(value);
		}

		@Override
		JComponent getEditor() {
			return field;
		}

		@Override
		void setEditorEnabled(boolean enabled) {
			field.setEnabled(enabled);
		}
	}

	public static class DialogPassword extends DialogString {
		public DialogPassword(String label, String id) {
			// Shares DialogString's field handling; only reading the value differs.
			super(label, id, new JPasswordField(20));
		}

		@Override
		public String getValue() {
			// Reads through getPassword, as JPasswordField provides it in place of getText.
			return new String(((JPasswordField) field).getPassword());
		}
	}

	/** A text area; its value is never null (empty text gives ""). */
	public static class DialogMultiline extends DialogItem<String> {
		private final JTextArea area = new JTextArea(5, 30);
		private final JScrollPane scrollPane = new JScrollPane(area);

		public DialogMultiline(String label, String id) {
			super(label, id);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			listenTo(area.getDocument());
		}

		@Override
		public String getValue() {
			return area.getText();
		}

		@Override
		public void setValue(String value) {
			area.setText(value);
		}

		@Override
		JComponent getEditor() {
			return scrollPane;
		}

		@Override
		void setEditorEnabled(boolean enabled) {
			// Only the text area is disabled; the scroll pane around it stays usable.
			area.setEnabled(enabled);
		}
	}

	public static class DialogBoolean extends DialogItem<Boolean> {
		private final JCheckBox checkBox = new JCheckBox();

		public DialogBoolean(String label, String id) {
			super(label, id);
			checkBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					valueChanged();
				}
			});
		}

		@Override
		public Boolean getValue() {
			return checkBox.isSelected();
		}

		@Override
		public void setValue(Boolean value) {
			// The value must not be null: it is unboxed.
			checkBox.setSelected(value);
		}

		@Override
		JComponent getEditor() {
			return checkBox;
		}

		@Override
		void setEditorEnabled(boolean enabled) {
			checkBox.setEnabled(enabled);
		}
	}

	/**
	 * A path field with a button that opens a file chooser. Its value is null while the field is
	 * empty.
	 */
	public static class DialogFile extends DialogItem<File> {
		private final JTextField field = new JTextField(20);
		private final JButton browseButton = new JButton("...");
		private final JPanel panel = new JPanel(new BorderLayout());

		/**
		 * @param extensionsAndDescriptions pairs of extension (with the leading dot) and
		 *            description, e.g. {".wav", ".wav audio file"}; the chooser gets one filter per
		 *            pair, the first one selected
		 */
		public DialogFile(String label, String id, final String[] extensionsAndDescriptions) {
			super(label, id);
			listenTo(field.getDocument());
			browseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Starts at the current value. With an empty field the value is null, and the
					// chooser opens in its default directory.
					JFileChooser chooser = new JFileChooser(getValue());
					// Steps over pairs; an odd last entry is ignored. For example, four entries
					// give filters at i = 0 and i = 2.
					for (int i = 0; i + 1 < extensionsAndDescriptions.length; i += 2) {
						FileNameExtensionFilter filter = new FileNameExtensionFilter(
								extensionsAndDescriptions[i + 1], extensionsAndDescriptions[i].substring(1));
						chooser.addChoosableFileFilter(filter);
						if (i == 0)
							chooser.setFileFilter(filter);
					}
					if (chooser.showOpenDialog(browseButton) == JFileChooser.APPROVE_OPTION)
						setValue(chooser.getSelectedFile());
				}
			});
			panel.add(field, BorderLayout.CENTER);
			panel.add(browseButton, BorderLayout.EAST);
		}

		@Override
		public File getValue() {
			if (field.getText().isEmpty())
				return null;
			return new File(field.getText());
		}

		@Override
		public void setValue(File value) {
			// Null clears the field, which getValue reads back as null.
			field.setText(value == null ? "" : value.getPath());
		}

		@Override
		JComponent getEditor() {
			return panel;
		}

		@Override
		void setEditorEnabled(boolean enabled) {
			field.setEnabled(enabled);
			browseButton.setEnabled(enabled);
		}
	}

	/** A drop-down list of options; the value is the chosen option, the first one by default. */
	public static class DialogMultiOption extends DialogItem<String> {
		private final JComboBox<String> comboBox;

		public DialogMultiOption(String label, String id, String[] options) {
			super(label, id);
			comboBox = new JComboBox<String>(options);
			comboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Fires on every selection change, including one made through setValue.
					valueChanged();
				}
			});
		}

		@Override
		public String getValue() {
			return (String) comboBox.getSelectedItem();
		}

		@Override
		public void setValue(String value) {
			// On this non-editable combo box, a value that is not one of the options leaves the
			// selection unchanged.
			comboBox.setSelectedItem(value);
		}

		@Override
		JComponent getEditor() {
			return comboBox;
		}

		@Override
		void setEditorEnabled(boolean enabled) {
			comboBox.setEnabled(enabled);
		}
	}
}
