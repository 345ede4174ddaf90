package view;

import actions.ActionResource;
import actions.CustomAction;

import datamodels.ContentTypes;
import datamodels.MetaProject;
import datamodels.Progress;
import datamodels.Project;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;

import properties.Defaults;
import properties.StyleProperties;

import view.generalpurpose.MultiLineTableCellRenderer;

/**
 * LectureTable displays the contents of LectureTableModel in a JTable.
 * 
 *
 */


//TODO: check col and row as they are called here
public class LectureTable extends JTable {

	/**
	 * The variable controls the serialization of the class.
	 */
	private static final long serialVersionUID = 1L;	

	
	/**
	 * An object of CellActionMatrix can maps from (row, column) coordinates to an action.
	 */
	private CellActionMatrix cellActionMatrix = new CellActionMatrix();

	
	/**
	 * The model of the table, we need a local reference to avoid explicit casting.
	 */
	private LectureTableModel lectureTableModel;
	
	
	private Map<ActionResource, CustomAction> supportedActions;
	
	
	/**
	 * Creates a new LectureTable with the passed model.
	 * @param tableModel the model of the table (consisting of headers, splits, work segments).
	 * @param supportedActions the actions offered in the popup menu of a row
	 */
	public LectureTable( LectureTableModel tableModel, Map<ActionResource, CustomAction> supportedActions ) {
		
		super(tableModel);
		
		this.supportedActions = supportedActions;
		
		this.lectureTableModel = tableModel;
		this.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		this.setRowSelectionAllowed(true);
		this.setColumnSelectionAllowed(false);
		
		// Zero spacing lets the separator and selection borders meet across cells without gaps.
		this.setIntercellSpacing( new Dimension(0,0) );
		
		// initializing the columns
		TableColumn column = null;
		for (int i = 0; i < this.getColumnCount() ; i++) {
			column = this.getColumnModel().getColumn(i);
			
			if (i == 0) {
				column.setMinWidth(100);
				// Evaluates to 150, the same as the maximum width.
				column.setPreferredWidth(   (3 * (150/3))   );
				column.setMaxWidth(150);
				
			} else if (i == 1) {
				column.setMinWidth(100);
				column.setPreferredWidth(200);
				
			} else if (i == 2) {
				column.setMinWidth(50);
				column.setPreferredWidth(100);
				column.setMaxWidth(100);
				
			} else {
				
				// make toggle buttons as small as possible
				int buttonWidth = 30;
				
				column.setMinWidth(buttonWidth);
				column.setPreferredWidth(buttonWidth);
				column.setMaxWidth(buttonWidth);
			}
			
		}
		
		
		//setup the renderer
		setDefaultRenderer(Object.class, new CustomCellRenderer() );

		MyMouseListener myMouseListener = this.new MyMouseListener();
		this.addMouseListener( myMouseListener );
		
	}

	
	/**
	 * The actual cell renderer for some text, allowing us to have an aligned table
	 * 
	 *
	 */
	public class CustomCellRenderer extends MultiLineTableCellRenderer {
		
		/**
		 * This variable controls the serialization of the class.
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, 
				boolean isSelected, boolean hasFocus, int row, int column) {


			//update cellActionMatrix
			if ( value instanceof CustomAction) {
				// The matrix is filled as a side effect of painting, so a cell only becomes
				// clickable after it has been rendered at least once.
				cellActionMatrix.setActionAtIndex(row, column, (CustomAction) value);
				
			} else {
				// Clearing non-action cells stops a stale action firing after rows shift and a
				// cell now holds other content.
				cellActionMatrix.removeActionAtIndex(row, column);
			}

			
			if (value instanceof String)
				return super.getTableCellRendererComponent(table, (String) value, isSelected, hasFocus, row, column );

			if (value instanceof Progress) 
				return ProgressBarCellRenderer2.getTableCellRendererComponent(table, (Progress) value, isSelected, hasFocus, row, column);
			
			if (value instanceof LectureTableModel.Header) {
				// Coloring table headers
				// add "size=\"+1\"" to make heading font larger
				String toRender = new StringBuilder()
						.append("<html><i><font color=\"gray\" size=\"+1\" face=\"")
						.append( (String) Defaults.instance.getProperty(StyleProperties.HTML_FONT_FACE) )
						.append("\">")
						.append( ((LectureTableModel.Header) value).getTitle() )
						.append("</font></i></html>")
						.toString();
				// Headers are drawn as never selected or focused so they keep their own styling.
				return super.getTableCellRendererComponent(table, toRender , false, false, row, column);
			}
			
			if (value instanceof LectureTableModel.SeparatorMarker)
				return SeparatorCellRenderer.instance;
			
			
			if (value instanceof LectureTableModel.NonSelectableCellMarker)
				return NonSelectableCellRenderer.getTableCellRendererComponent(
						((LectureTableModel.NonSelectableCellMarker) value).getValue() );
			
			if (value instanceof CustomAction) {
				
				boolean enabled = true;
				// Only an explicit Boolean.FALSE disables the button; a missing "Enabled" value
				// counts as enabled.
				if (((CustomAction) value).getValue("Enabled") == Boolean.FALSE)
					enabled = false;
				
				return CustomActionCellRenderer.getTableCellRendererComponent(table, (CustomAction) value, 
						isSelected, hasFocus, enabled, row, column);
			}

			
			// Fallback for any other type; a null value would throw here.
			return super.getTableCellRendererComponent(table, value.toString(), isSelected, hasFocus, row, column);

		}
		
		
	}
	
	
	/**
	 * Renders a separation line between segment groups.
	 * 
	 *
	 */
	public static class SeparatorCellRenderer extends JPanel {

		/**
		 * This variable controls the serialization of the class.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * One shared component draws every separator cell; JTable only paints renderer output, so
		 * sharing is enough.
		 */
		private static final SeparatorCellRenderer instance = new SeparatorCellRenderer();
		
		public SeparatorCellRenderer() {
			super();
			this.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.black));
			this.setBackground( (Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR) );
			//note: if we don't limit the height, it will expand with more selected cells
			this.setMaximumSize(new Dimension(3, 3));
		}		
	}

	
	/**
	 * Renders a non selectable cell.
	 * 
	 *
	 */
	public static class NonSelectableCellRenderer extends JLabel {

		/**
		 * This variable controls the serialization of the class.
		 */
		private static final long serialVersionUID = 1L;

		
		private static NonSelectableCellRenderer instance = new NonSelectableCellRenderer();
		
		public NonSelectableCellRenderer() {
			super();
			this.setBackground( (Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR) );

		}

		/**
		 * Returns the shared label with its text replaced, so the result is only valid until the
		 * next call.
		 */
		public static Component getTableCellRendererComponent(String value) {
			instance.setText( value );
			return instance;
		}
	}

	
	/**
	 * Renders a CustomAction as a button in a cell, using a shared instance.
	 */
	public static class CustomActionCellRenderer extends JButton {

		
		/**
		 * This variable controls the serialization of the class.
		 */
		private static final long serialVersionUID = 1L;

		private static final CustomActionCellRenderer instance = new CustomActionCellRenderer();
		
		private CustomActionCellRenderer() {
			super();
	        setOpaque(true);
		}


		private static JComponent getTableCellRendererComponent(JTable table,
				CustomAction action, boolean isSelected, boolean hasFocus, boolean activeButton,
				int row, int col) {

			// Every property is reset on each call because the shared button keeps what the
			// previous cell set.
			instance.setEnabled(activeButton);
			instance.setIcon( action.getResources().getIcon24() );
			instance.setVerticalAlignment(SwingConstants.TOP);
			instance.setToolTipText( action.getResources().getToolTipText() );
			
			if (isSelected) {
				instance.setBackground((Color) Defaults.instance.getProperty(StyleProperties.HIGHLIGHT_SEGMENT_BACKGROUND_COLOR));
				instance.setBorder( BorderFactory.createMatteBorder(1, 0, 1, 0, (Color) Defaults.instance.getProperty(StyleProperties.BORDER_CORRECT_COLOR)) );
				
			} else {
				instance.setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR));
				instance.setBorder( new EmptyBorder(1, 0, 1, 0) );
			}
			
			instance.setFont(table.getFont());

			// Focus colors are applied last so they override the selection background.
			if (hasFocus && table.isCellEditable(row, col)) {
				instance.setForeground(UIManager.getColor("Table.focusCellForeground"));
				instance.setBackground(UIManager.getColor("Table.focusCellBackground"));
			}

			return instance;
		}

	}
	
	
	
	/**
	 * A cell renderer that renders a progress bar with the specified progress.
	 */
	public static class ProgressBarCellRenderer2 extends  JPanel {


		/**
		 * This variable controls the serialization of the class.
		 */
		private static final long serialVersionUID = 1L;
		
		private static ProgressBarCellRenderer2 instance = new ProgressBarCellRenderer2();
		private JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL);

		public ProgressBarCellRenderer2() {
			progressBar.setStringPainted(true);
			this.add(progressBar);
		}
		

		private static JComponent getTableCellRendererComponent(JTable table,
				Progress progress, boolean isSelected, boolean hasFocus, int row, int col) {

			instance.setEnabled( true );
			
			instance.progressBar.setMinimum(0);
			instance.progressBar.setMaximum(100);
			
			// the percentage to show
			int percent;
			// percentage values below 1% will be shown as 1% (not 0%)
			if (progress.getProgressPercent() > 0 && progress.getProgressPercent() <= 1) {
				percent = 1;
			} else {
				percent = (int) progress.getProgressPercent();
			}
			
			instance.progressBar.setValue( percent );
			instance.progressBar.setString(percent + "%");

			if (isSelected) {
				instance.setBackground((Color) Defaults.instance.getProperty(StyleProperties.HIGHLIGHT_SEGMENT_BACKGROUND_COLOR));
				instance.setBorder( BorderFactory.createMatteBorder(1, 0, 1, 0, (Color) Defaults.instance.getProperty(StyleProperties.BORDER_CORRECT_COLOR)) );
				
			} else {
				instance.setBackground((Color) Defaults.instance.getProperty(StyleProperties.SEGMENT_BACKGROUND_COLOR));
				instance.setBorder( new EmptyBorder(1, 0, 1, 0) );
			}
			
			instance.setFont( table.getFont() );

			if (hasFocus && table.isCellEditable(row, col)) {
				instance.setForeground(UIManager.getColor("Table.focusCellForeground"));
				instance.setBackground(UIManager.getColor("Table.focusCellBackground"));
			}

			return instance;
		}
	}
	/**
	 * Popup menu and mouse hover listener for the context buttons of the LectureTable.
	 */
	private class MyMouseListener implements MouseListener {

		
		/**
		 * Stores the default ToolTip initial delay setting of the System to reset
		 * the delay when the mouse leaves the table.
		 */
		private int defaultInitialDelay = ToolTipManager.sharedInstance().getInitialDelay();

		@Override
		public void mouseClicked(MouseEvent e) {

		}

		@Override
		public void mousePressed(MouseEvent e) {
			
			int row = rowAtPoint( e.getPoint() );
			int col = columnAtPoint( e.getPoint() );
			
			// only enabled CustomActions are triggered
			if ( cellActionMatrix.hasActionAtIndex(row, col)
					&& cellActionMatrix.getActionAtIndex(row, col).getValue("Enabled") != Boolean.FALSE ) {

				Rectangle rect = getCellRect(row, col, false);

				// trigger the action only if the click hit the button area at the top of the cell
				if (  ( cellActionMatrix.hasActionAtIndex(row, col) ) &&
						(e.getPoint().y - rect.y ) <= 24)
					
					cellActionMatrix.getActionAtIndex(row, col).actionPerformed(new ActionEvent( e.getSource(), e.getID(),
									cellActionMatrix.getActionAtIndex(row, col).toString() ) );
			}
				
			// Popup checks run on both press and release because platforms differ in which event
			// is the popup trigger.
			maybeShowPopup(e);
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			// remember the current delay so it can be restored on exit
			defaultInitialDelay = ToolTipManager.sharedInstance().getInitialDelay();
			
			// Zero delay shows button tooltips at once while the mouse is over the table.
			ToolTipManager.sharedInstance().setInitialDelay( 0 );
		}

		@Override
		public void mouseExited(MouseEvent e) {
			ToolTipManager.sharedInstance().setInitialDelay( defaultInitialDelay );
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			
			maybeShowPopup(e);
			
		}
		
		
		/** A Helper method for mousePressed and mouseReleased to check whether this event was a popup trigger. */
		private void maybeShowPopup(MouseEvent e) {
			
			if ( e.isPopupTrigger() ) {
				
				// rowAtPoint gives -1 below the last row; the code does not guard against that
				// value.
				int row = rowAtPoint( e.getPoint() );
				
				// if the current row is not included in the selected rows,
				// set it to the only selected row
				if ( !isRowSelected(row) ) {
					// A right-click on an unselected row moves the single selection there, so the
					// popup acts on that row.
					setRowSelectionInterval(row, row);
				}
				
				JPopupMenu popup = popupForRow( row );
				if (popup != null)
					popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}
		
	}
	
	
	private JPopupMenu popupForRow(int row) {
		// Only exact Project rows get a menu; subclasses and other row values return null and no
		// popup is shown.
		if ( lectureTableModel.getRowValue(row).getClass() == Project.class ) {
			 JPopupMenu menu = new JPopupMenu();
			 
			 menu.add( supportedActions.get( ActionResource.SHOW_STATISTICS ) );

			 // The project type picks the export entries; any other type gets only the statistics
			 // entry.
			 if ( ContentTypes.WORD_SEGMENTATION.equals( ((Project) lectureTableModel.getRowValue(row)).getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE,null)) ) {
				 menu.add(supportedActions.get( ActionResource.EXPORT_KYTEA ));
			 }  else if ( ContentTypes.TRANSCRIPTION.equals( ((Project) lectureTableModel.getRowValue(row)).getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE,null)) ) {
				 menu.add(supportedActions.get(ActionResource.EXPORT_TRANSCRIPTION_TEXT));
				 menu.add(supportedActions.get(ActionResource.EXPORT_TRANSCRIPTION_SRT));
				 
			 }
			
			return menu;
		}
		else
			return null;
	}
	

	
	/**
	 * Maps an action to a pair of row/columns indices
	 * 
	 *
	 */
	private class CellActionMatrix {

		/**
		 * Keyed by row then column; inner maps are created on demand and never removed, even when
		 * empty.
		 */
		private Map<Integer, Map<Integer, CustomAction> > cellActions = new HashMap< Integer , Map<Integer, CustomAction> >();
		
		/**
		 * Returns True if there is an action at the passed table index.
		 *
		 * @param row the row index to look at.
		 * @param col the column index to look at.
		 */
		public boolean hasActionAtIndex( int row, int col ) {
			if ( cellActions.containsKey(row) && cellActions.get(row).containsKey(col) )
				return true;
			else
				return false;
		}	
		
		/**
		 * Call only after hasActionAtIndex; a row with no entry makes this throw.
		 */
		public CustomAction getActionAtIndex( int row, int col ) {
			return cellActions.get(row).get(col);
		}
		
		public void setActionAtIndex( int row, int col, CustomAction action ) {
			
			// Passing null removes the entry rather than storing null.
			if (action == null)
				removeActionAtIndex( row,  col );
			
			else {
				if ( cellActions.containsKey(row) == false )
					cellActions.put(row, new HashMap<Integer, CustomAction>() );
				
				cellActions.get(row).put(col, action);
			}
			
		}
		
		public void removeActionAtIndex( int row, int col ) {
			if ( this.hasActionAtIndex( row, col) )
				cellActions.get(row).remove(col);
		}
	}	


}
