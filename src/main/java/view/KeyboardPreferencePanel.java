/*
 * A modal dialog that lists every keyboard shortcut from the given groups in a four-column table
 * (enabled flag, action name, primary and alternative keystroke) and lets the user rebind them.
 * Each shortcut is wrapped in a temporary pair, and every edit, whether a key press in the shared
 * editor field, the check box or a table write, changes only the copy. Ok writes all copies back
 * into the original pairs, hides the dialog and notifies listeners; Cancel only hides and
 * notifies. Restore defaults rebuilds the copies from the groups' defaults while putting the live
 * values back.
 */
package view;

import actions.ActionResource;
import actions.CustomAction;

import io.KeyboardShortcutGroup;
import io.KeystrokeToString;
import io.ShortcutActionPair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * This panel shows a simple table view which allows the user to
 * edit all the available keyboard shortcuts.
 * Note that changes you make in the table aren't directly applied to the
 * keyboard shortcuts.
 * In order to confirm your changes,
 * press the "Ok" button. The confirmed changes will be applied to the
 * keyboard shortcuts instantly.
 * Pressing the "Cancel" button will issue a KeyboardPreferencesClosedListener.canceled
 * event to all attached listeners and discard all changes you made while this panel is open.
 *
 */
public class KeyboardPreferencePanel extends JDialog {


    private static final long serialVersionUID = 1L;
    
    
    private final JButton btnOkay = new JButton();
    private final JButton btnCancel = new JButton();

    private final JButton btnDefaults = new JButton();

    /**
     * Table whose editors and renderers read the copies in shortcuts directly instead of trusting
     * the value the model passes in.
     */
    private final MyTable shortcutTable = new MyTable();

    /**
     * Working copies, one per shortcut, in group order then pair order; row index i of the table
     * is element i of this list. The list object itself is never replaced, only cleared and
     * refilled, so the static reference handed to ShortcutEditorField stays valid.
     */
    private final List<TemporaryShortcutActionPair> shortcuts = new LinkedList<TemporaryShortcutActionPair>();
    /**
     * Replaced by each fillTableModel call; the table keeps whichever instance was set in
     * createComponents, which still reads this panel's shortcuts list.
     */
    private MyTableModel tableModel;

    
    /**
     * Notified in insertion order when Ok or Cancel runs; duplicates are not filtered.
     */
    private List<KeyboardPreferencesClosedListener> listeners;
    /**
     * Kept so Restore defaults can snapshot, reset and re-read the same groups the dialog was
     * built from.
     */
    private List<KeyboardShortcutGroup> shortcutGroups;

    private ConfirmAction confirmAction;

    private CancelAction cancelAction;

    private RestoreDefaultsAction restoreDefaultsAction;

    /**
     * Builds the copies, the table and the buttons, in that order, then sets column widths,
     * position and the mouse redirect. The dialog is modal, so showing it blocks the caller until
     * Ok or Cancel hides it.
     */
    public KeyboardPreferencePanel(JFrame owner, final List<KeyboardShortcutGroup> shortcutGroups) {
        super(owner, GUILabels.instance().label(GUILabels.Constants.CONFIGURE_SHORTCUTS), true);

        // Static, so the editor field shared by all panels reads the list of whichever panel was
        // constructed last.
        ShortcutEditorField.shortcuts = this.shortcuts;

        this.listeners = new LinkedList<KeyboardPreferencePanel.KeyboardPreferencesClosedListener>();

        this.confirmAction = new ConfirmAction();
        this.cancelAction = new CancelAction();
        this.restoreDefaultsAction = new RestoreDefaultsAction();

        this.shortcutGroups = shortcutGroups;
        // Must run before createComponents, which installs tableModel on the table; the column
        // widths below also need the model's four columns to exist.
        fillTableModel(shortcutGroups);

        createComponents();

        this.shortcutTable.getColumnModel().getColumn(0).setPreferredWidth(50);
        this.shortcutTable.getColumnModel().getColumn(0).setMaxWidth(50);
        this.shortcutTable.getColumnModel().getColumn(1).setMinWidth(100);
        this.shortcutTable.getColumnModel().getColumn(2).setPreferredWidth(50);
        this.shortcutTable.getColumnModel().getColumn(3).setPreferredWidth(50);
        
        
        // Places the dialog a quarter of the owner's size inward from its corner, e.g. owner at
        // (100, 100) sized 800x600 gives (300, 250). With no owner the default location is kept.
        if (owner!= null) {
        Dimension parentSize = owner.getSize();
        Point p = owner.getLocation();
        setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
        }

        this.shortcutTable.addMouseListener(new MouseListener() {

            @Override
            public void mouseReleased(MouseEvent arg0) {

            }

            @Override
            public void mousePressed(MouseEvent arg0) {
                // The action-name column is not editable, so a press there starts editing the
                // primary keystroke of the same row and moves focus into the editor so the next
                // key press is captured.
                if (shortcutTable.getSelectedColumn() == 1) {
                    shortcutTable.editAndFocusCellAt(shortcutTable.getSelectedRow(), 2);
                }

            }

            @Override
            public void mouseExited(MouseEvent arg0) {

            }

            @Override
            public void mouseEntered(MouseEvent arg0) {

            }

            @Override
            public void mouseClicked(MouseEvent arg0) {

            }
        });
    }

    /**
     * Discards all existing copies, including unsaved edits, and makes fresh copies of each
     * group's current pairs, then creates a new model.
     */
    private void fillTableModel(List<KeyboardShortcutGroup> shortcutGroups) {
        this.shortcuts.clear();

        for (KeyboardShortcutGroup group : shortcutGroups) {
            for (ShortcutActionPair pair : group.getAvailableShortcutActionPairs()) {
                this.shortcuts.add(new TemporaryShortcutActionPair(pair));
            }
        }
        this.tableModel = new MyTableModel();
    }

    private void createComponents() {

        setLayout(new BorderLayout());

        // The table builds its column model from this model, which is why the width settings in
        // the constructor come after this call.
        this.shortcutTable.setModel(this.tableModel);

        JScrollPane scrollPane = new JScrollPane(this.shortcutTable);
        add(scrollPane, BorderLayout.CENTER);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));

        this.btnDefaults.setAction(this.restoreDefaultsAction);
        buttonsPanel.add(this.btnDefaults);

        this.btnCancel.setAction(this.cancelAction);
        buttonsPanel.add(this.btnCancel);

        this.btnOkay.setAction(this.confirmAction);
        buttonsPanel.add(this.btnOkay);

        add(buttonsPanel, BorderLayout.SOUTH);

    }

    /**
     * JTable that routes both keystroke columns to one editor and draws all cells with fixed
     * colours.
     */
    private class MyTable extends JTable {

        private static final long serialVersionUID = 1L;
        private ShortcutCellEditor shortcutCellEditor;

        public MyTable() {
            super();
            this.shortcutCellEditor = new ShortcutCellEditor();
            // Rows are sized to the shared editor field so a cell does not change height when
            // editing starts.
            this.rowHeight = ShortcutEditorField.instance.getPreferredSize().height;
            setRowSelectionAllowed(false);
        }

        /**
         * editCellAt fetches the shortcut editor through getTableCellEditorComponent, which points
         * component at the shared field, so the focus request reaches the field that was just
         * installed.
         */
        public void editAndFocusCellAt(int row, int column) {
            editCellAt(row, column);
            shortcutCellEditor.component.requestFocus();
        }

        /**
         * Columns 2 and 3 share one editor instance; columns 0 and 1 get the table's default
         * editor for their column class.
         */
        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            if (column != 2 && column != 3) {
                return super.getCellEditor(row, column);
            } else {
                return this.shortcutCellEditor;
            }
        }

        @Override
        public TableCellRenderer getCellRenderer(final int row, final int column) {
            // The default renderer is fetched once per call and wrapped, so the check-box renderer
            // for column 0 and the label renderer for the others are kept.
            final TableCellRenderer parentRenderer = super.getCellRenderer(row, column);

            return new TableCellRenderer() {

                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    // The passed value is replaced by the copy's current field, so the cell always
                    // shows the copy even if the model and view disagree.
                    switch (column) {

                    case 0:
                        value = shortcuts.get(row).copyPair.isEnabled();
                        break;
                    case 1:
                        value = shortcuts.get(row).copyPair.getAction();
                        break;
                    case 2:
                        value = shortcuts.get(row).copyPair.getPrimaryKeyStroke();
                        break;
                    case 3:
                        value = shortcuts.get(row).copyPair.getAlternativeKeyStroke();
                        break;
                    }
                    Component component = parentRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                    // Forcing white background, black foreground and no border keeps focused or
                    // selected cells looking the same as others; keystroke columns show readable
                    // text instead of the KeyStroke's own string form.
                    if (component instanceof DefaultTableCellRenderer) {
                        if (column == 1) {
                            ((DefaultTableCellRenderer) component).setText(shortcuts.get(row).copyPair.getAction().getName());
                        } else if (column == 2) {
                            ((DefaultTableCellRenderer) component).setText(KeystrokeToString.keyStrokeToString(shortcuts.get(row).copyPair.getPrimaryKeyStroke()));
                        } else if (column == 3) {
                            ((DefaultTableCellRenderer) component).setText(KeystrokeToString.keyStrokeToString(shortcuts.get(row).copyPair.getAlternativeKeyStroke()));
                        }
                        ((DefaultTableCellRenderer) component).setBorder(BorderFactory.createEmptyBorder());
                        ((DefaultTableCellRenderer) component).setBackground(Color.white);
                        ((DefaultTableCellRenderer) component).setForeground(Color.black);
                    } else if (component instanceof JCheckBox) {
                        ((JCheckBox) component).setBorder(BorderFactory.createEmptyBorder());
                        ((JCheckBox) component).setSelected(shortcuts.get(row).copyPair.isEnabled());
                    }

                    return component;
                }
            };
        }
    }

    /**
     * Table editor for both keystroke columns; it hands out the single static ShortcutEditorField
     * after pointing it at the edited cell.
     */
    private class ShortcutCellEditor extends AbstractCellEditor implements TableCellEditor {

		private static final long serialVersionUID = 1L;
		private ShortcutEditorField component = new ShortcutEditorField();

        /**
         * When editing stops, JTable writes this value back through setValueAt, which stores the
         * same keystroke the key listener already wrote into the copy.
         */
        public Object getCellEditorValue() {
            return component.getKeyStroke();
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // Replaces the field created at construction with the shared instance, so there is
            // only one live editor component at a time.
            component = ShortcutEditorField.prepareEditor(row, column);

            return component;
        }
    }

    /**
     * Read-only text field that turns the next non-modifier key press into a KeyStroke for the
     * cell set by prepareEditor, writing it straight into the row's copy.
     */
    static class ShortcutEditorField extends JTextField {

		private static final long serialVersionUID = 1L;
		/**
		 * Single editor shared by every table and cell; its row, column and keyStroke describe the
		 * cell currently being edited.
		 */
		private final static ShortcutEditorField instance = new ShortcutEditorField();
        static List<TemporaryShortcutActionPair> shortcuts;
        KeyStroke keyStroke;
        int row;
        int column;

        public KeyStroke getKeyStroke() {
            return this.keyStroke;
        }

        public ShortcutEditorField() {
            super();
            // Not editable, so typed characters never reach the document; text only changes
            // through setText.
            setEditable(false);
            setBackground(UIManager.getColor("List.selectionBackground"));
            setForeground(UIManager.getColor("List.selectionForeground"));

            addKeyListener(new KeyListener() {

                public void keyPressed(KeyEvent event) {
                    // Presses of modifier keys alone are skipped, so holding Ctrl before pressing
                    // S records Ctrl+S rather than just Ctrl.
                    if (!KeystrokeToString.isModifierKeyCode(event.getKeyCode())) {
                        keyStroke = KeyStroke.getKeyStroke(event.getKeyCode(), event.getModifiers());

                        if (column == 2) {
                            // Escape toggles: plain Escape on a cell with no binding or another
                            // binding stores Escape, and a second plain Escape on that cell stores
                            // null, leaving it unbound. Escape with any modifier is always stored
                            // as is.
                            if (event.getKeyCode() == KeyEvent.VK_ESCAPE && event.getModifiers() == 0 && shortcuts.get(row).copyPair.hasPrimaryKeyStroke() && shortcuts.get(row).copyPair.getPrimaryKeyStroke().getKeyCode() == KeyEvent.VK_ESCAPE && shortcuts.get(row).copyPair.getPrimaryKeyStroke().getModifiers() == 0) {
                                // pressing plain Escape on a cell already bound to Escape clears it
                                keyStroke = null;
                            }
                            // The copy is updated at once, before the editor stops, so the
                            // renderer shows the new key even if the edit is never committed.
                            shortcuts.get(row).copyPair.setPrimaryKeyStroke(keyStroke);
                        } else if (column == 3) {
                            if (event.getKeyCode() == KeyEvent.VK_ESCAPE && event.getModifiers() == 0 && shortcuts.get(row).copyPair.hasAlternativeKeyStroke() && shortcuts.get(row).copyPair.getAlternativeKeyStroke().getKeyCode() == KeyEvent.VK_ESCAPE && shortcuts.get(row).copyPair.getAlternativeKeyStroke().getModifiers() == 0) {
                                // pressing plain Escape on a cell already bound to Escape clears it
                                keyStroke = null;
                            }

                            shortcuts.get(row).copyPair.setAlternativeKeyStroke(keyStroke);
                        }
                        // The text comes from the key event, not from keyStroke, so it shows the
                        // pressed key even when the binding was just cleared.
                        String text = KeystrokeToString.keyEventToString(event);
                        setText(text);
                    }
                }

                public void keyReleased(KeyEvent arg0) {

                }

                public void keyTyped(KeyEvent arg0) {

                }
            });

            // Each text change selects the whole text, so the field always shows its content as
            // one highlighted block.
            getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void removeUpdate(DocumentEvent e) {
                    selectAll();
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    selectAll();

                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    selectAll();
                }
            });

        }

        /**
         * Points the shared field at a cell and loads that cell's current keystroke and text. Any
         * column other than 2 is treated as the alternative column.
         */
        public static ShortcutEditorField prepareEditor(int row, int column) {
            KeyStroke keyStroke;

            if (column == 2)
                keyStroke = shortcuts.get(row).copyPair.getPrimaryKeyStroke();
            else
                keyStroke = shortcuts.get(row).copyPair.getAlternativeKeyStroke();

            instance.row = row;
            instance.column = column;
            instance.keyStroke = keyStroke;
            instance.setText(KeystrokeToString.keyStrokeToString(keyStroke));
            return ShortcutEditorField.instance;
        }
    }

    /**
     * Four-column model whose rows are read live from the outer panel's shortcuts list, so
     * refilling that list changes what every instance reports.
     */
    private class MyTableModel implements TableModel {

        private List<TableModelListener> listeners;

        public MyTableModel() {
            super();
            this.listeners = new LinkedList<TableModelListener>();
        }

        /**
         * An event built from the source alone marks the whole table as changed, so listeners
         * redraw all rows.
         */
        private void fireContentsChanged() {
            for (TableModelListener l : this.listeners) {
                l.tableChanged(new TableModelEvent(this));
            }
        }

        public void addTableModelListener(TableModelListener l) {
            this.listeners.add(l);

        }

        /**
         * Boolean for column 0 makes JTable use its check-box renderer and editor there.
         */
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case 0:
                return Boolean.class;
            case 1:
                return String.class;
            default:
                return Object.class;
            }
        }

        public int getColumnCount() {
            return 4;
        }

        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
            case 0:
                return "Active";
            case 1:
                return "Action";
            case 2:
                return "Keyboard shortcut";
            case 3:
                return "Alternative shortcut";
            default:
                return null;
            }
        }

        public int getRowCount() {
            return KeyboardPreferencePanel.this.shortcuts.size();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            Object returnValue;
            switch (columnIndex) {
            case 0:
                returnValue = (shortcuts.get(rowIndex)).copyPair.isEnabled();
                break;
            case 1:
                returnValue = (shortcuts.get(rowIndex)).copyPair.getAction().getName();
                break;
            case 2:
                returnValue = (shortcuts.get(rowIndex)).copyPair.getPrimaryKeyStroke();
                break;
            case 3:
                returnValue = (shortcuts.get(rowIndex)).copyPair.getAlternativeKeyStroke();
                break;
            default:
                returnValue = null;
            }
            return returnValue;
        }

        /**
         * Only the action name is read-only; the enabled flag and both keystrokes can be edited.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            switch (columnIndex) {
            case 0:
                return true;
            case 1:
                return false;
            case 2:
                return true;
            case 3:
                return true;
            default:
                return false;
            }
        }

        public void removeTableModelListener(TableModelListener l) {
            this.listeners.remove(l);

        }

        /**
         * Writes go to the copy only; a null value clears a keystroke, and column 1 is ignored.
         */
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 2)
                shortcuts.get(rowIndex).copyPair.setPrimaryKeyStroke((KeyStroke) aValue);
            else if (columnIndex == 3)
                shortcuts.get(rowIndex).copyPair.setAlternativeKeyStroke((KeyStroke) aValue);
            else if (columnIndex == 0)
                shortcuts.get(rowIndex).copyPair.setEnabled((Boolean) aValue);
        }

    }

    /**
     * Pairs a live shortcut with a detached copy so edits can be applied all at once or dropped.
     */
    static class TemporaryShortcutActionPair {

        private ShortcutActionPair originalPair;
        ShortcutActionPair copyPair;

        private TemporaryShortcutActionPair(ShortcutActionPair originalPair) {
            super();
            this.originalPair = originalPair;
            // The copy starts with the same action, keystrokes and enabled flag as the original.
            this.copyPair = new ShortcutActionPair(originalPair.getPrimaryKeyStroke(), originalPair.getAlternativeKeyStroke(), originalPair.getAction(), originalPair.isEnabled());
        }

        /**
         * Writes all four fields of the copy onto the original, overwriting whatever the original
         * held.
         */
        private void applyChangesToOriginalPair() {
            this.originalPair.setAction(this.copyPair.getAction());
            this.originalPair.setPrimaryKeyStroke(this.copyPair.getPrimaryKeyStroke());
            this.originalPair.setAlternativeKeyStroke(this.copyPair.getAlternativeKeyStroke());
            this.originalPair.setEnabled(this.copyPair.isEnabled());
        }
    }

    /**
     * Ok: applies every copy to its original, then hides the dialog, then tells listeners, so
     * listeners already see the new bindings.
     */
    private class ConfirmAction extends CustomAction {
        
		private static final long serialVersionUID = 1L;

		public ConfirmAction() {
            setResources(ActionResource.CONFIRM_SHORTCUT_CONFIG);
        }

        @Override
        protected void performCustomAction(ActionEvent arg0) {
            for (TemporaryShortcutActionPair pair : shortcuts) {
                pair.applyChangesToOriginalPair();
            }
            setVisible(false);
            for (KeyboardPreferencesClosedListener listener : KeyboardPreferencePanel.this.listeners) {
                listener.confirmed();
            }
        }

    }

    /**
     * Cancel: hides and notifies without touching the originals; the copies keep their edits until
     * the list is refilled.
     */
    private class CancelAction extends CustomAction {

		private static final long serialVersionUID = 1L;

		public CancelAction() {
            setResources(ActionResource.CANCEL_SHORTCUT_CONFIG);
        }

        @Override
        protected void performCustomAction(ActionEvent arg0) {
            setVisible(false);

            for (KeyboardPreferencesClosedListener listener : KeyboardPreferencePanel.this.listeners) {
                listener.canceled();
            }

        }

    }

    /**
     * Restore defaults: makes the table show default bindings while the live shortcuts keep their
     * current values.
     */
    private class RestoreDefaultsAction extends CustomAction {

		private static final long serialVersionUID = 1L;

		public RestoreDefaultsAction() {
            setResources(ActionResource.SHORTCUT_CONFIG_RESTORE_DEFAULTS);
        }

        @Override
        protected void performCustomAction(ActionEvent arg0) {
            shortcutTable.clearSelection();
            // The live values are kept aside and put back once the copies hold the defaults, so
            // only Ok applies them.
            final List<TemporaryShortcutActionPair> previous = new LinkedList<TemporaryShortcutActionPair>();
            // Snapshot of the live values, taken before the groups are reset.
            for (KeyboardShortcutGroup group : shortcutGroups) {
                for (ShortcutActionPair pair : group.getAvailableShortcutActionPairs()) {
                    previous.add(new TemporaryShortcutActionPair(pair));
                }
            }
            for (final KeyboardShortcutGroup shortcutGroup : shortcutGroups) {
                shortcutGroup.restoreDefaultShortcuts();
            }
            // Copies now hold the defaults; any table edits made before this press are dropped.
            fillTableModel(shortcutGroups);
            // Writes the snapshot back, so the originals end up as they were before the press.
            for (TemporaryShortcutActionPair pair : previous) {
                pair.applyChangesToOriginalPair();
            }
            tableModel.fireContentsChanged();
            // The table's model reads the refilled list, so a repaint is enough to show the new
            // copies.
            shortcutTable.repaint();
            // Reloads the shared editor from the cell it last pointed at, so an open editor shows
            // that cell's default.
            ShortcutEditorField.prepareEditor(ShortcutEditorField.instance.row, ShortcutEditorField.instance.column);
        }

    }

    /**
     * Listeners are only called when Ok or Cancel is pressed.
     */
    public void addKeyboardPreferencesClosedListener(KeyboardPreferencesClosedListener listener) {
        this.listeners.add(listener);
    }

    /**
     * confirmed runs after changes are applied and the dialog hidden; canceled runs after hiding,
     * with the originals unchanged.
     */
    public interface KeyboardPreferencesClosedListener {
        public void confirmed();

        public void canceled();
    }
}
