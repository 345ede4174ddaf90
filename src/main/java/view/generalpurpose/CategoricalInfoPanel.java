/*
 * Shows text for named categories as a vertical column of sections, each headed by a toggle button
 * and, when open, a scroll pane holding a read-only text pane. Callers add or replace text through
 * setInfoForCategoryLater, which runs on the Swing event thread and stores a CategoryInfo in both
 * a name map and an ordered list. A new category triggers a rebuild. Each rebuild creates fresh
 * panels but reuses every category's button and text pane, so their listeners and content carry
 * over. Open sections share the available height through each scroll pane's own size calculation.
 */
package view.generalpurpose;

import controller.TranscriptionController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Transient;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import properties.Defaults;
import properties.StringProperties;

import view.MainWindow;

/**
 * Panel that shows text for several named categories, each in a section that can be expanded or collapsed.
 */
public class CategoricalInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Lookup by category name; holds the same CategoryInfo objects as contentList, so both must be
	 * updated together.
	 */
	private Map<String, CategoryInfo> contentMap = new HashMap<String, CategoryInfo>();
	/**
	 * Display order of the sections, which is the order categories were first added.
	 */
	private List<CategoryInfo> contentList = new LinkedList<CategoryInfo>();
	
	
	
	/**
	 * Creates a new CategoricalInfoPanel with default settings.
	 */
	public CategoricalInfoPanel() {
		this.setLayout(new BorderLayout());
	}
	
	
	
	/**
	 * Creates an example CategoricalInfoPanel and puts it on a window for inspection.
	 * 
	 * @param args unused
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		CategoricalInfoPanel panel = new CategoricalInfoPanel();
		panel.setInfoForCategoryLater("asdfjas;fd sdlfkj <strong>sdf</strong> sd fsd fds fs df sd fsd fsdfsdf sdf sdf sdf sdf sdfsdfs", "cat", true);
		frame.add(panel);
		frame.setSize(400, 300);
		frame.setVisible(true);
	}
	
	/**
	 * Clears the panel and lays out one section per category from contentList. It must run after
	 * any category is added, removed or toggled, because the section panels are never updated in
	 * place.
	 */
	private void rebuildInfoPanel() {
		this.removeAll();
		
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
		
		for (final CategoryInfo info : this.contentList) {
			JPanel categoryPanel = new JPanel();
			categoryPanel.setLayout(new BorderLayout());
			if (info.isExpanded) {
				// The button text shows the state: " < " for an open section, " > " for a closed
				// one.
				info.expandButton.setText(" < " + info.category);
				categoryPanel.add(info.expandButton, BorderLayout.PAGE_START);
				
				// Each open scroll pane computes its height from the shared contentList, so its
				// size depends on how many sections are open at layout time.
				JScrollPane sPane = new JScrollPane() {
					private static final long serialVersionUID = 1L;

					@Override
					@Transient
					public Dimension getMinimumSize() {
						// Zero width with the preferred height keeps the vertical box layout from
						// shrinking the section below its computed height.
						return new Dimension(0, this.getPreferredSize().height);
					}

					@Override
					@Transient
					public Dimension getPreferredSize() {
						// The outer branch builds this pane only for open entries, so numExpanded
						// below is at least one when it is used as a divisor.
						if (info.isExpanded) {
							int numExpanded = 0;
							for (CategoryInfo otherInfo : contentList) if (otherInfo.isExpanded) numExpanded++;
							
							int heightPx;
							// The height budget comes from the segment list panel; if any step of
							// that chain yields null, a fixed 500 px is used instead, as in the
							// demo main.
							try {
								heightPx = TranscriptionController.instance().getTranscriptionPanel().getSegmentListPanel().getHeight();
							} catch (NullPointerException e) {
								heightPx = 500;
							}
							// Example: with 500 px, 20 px buttons, three categories and two of
							// them open, the goal is (500 - 60) / 2 = 220 px per open section.
							int avgGoalHeight = (heightPx - (int)info.expandButton.getPreferredSize().getHeight() * contentList.size()) / numExpanded;
							int leeway = 0;
							int numUnderAverage = 0;
							// Sections whose text needs less than the goal, allowing 5 px of
							// padding, give their unused height to the others; with the 220 px
							// goal, a 100 px text frees 120 px.
							for (CategoryInfo otherInfo : contentList)
								if (otherInfo.isExpanded && otherInfo.textPane.getPreferredSize().getHeight() + (1*5) < avgGoalHeight) {
									leeway += (avgGoalHeight - otherInfo.textPane.getPreferredSize().getHeight());
									numUnderAverage++;
								}
							// The freed height is split among the sections that need more; in the
							// example the one remaining section gets 220 + 120 = 340 px.
							if (numUnderAverage < numExpanded)
								avgGoalHeight += leeway / (numExpanded - numUnderAverage);
							
							// A section takes its text height plus 5 px, capped at the goal: the
							// 100 px text gets 105 px, and a 400 px text gets min(405, 340) = 340
							// px and scrolls.
							return new Dimension((int)(super.getPreferredSize().getWidth()), (int)Math.min(info.textPane.getPreferredSize().getHeight() + (1*5), avgGoalHeight));
						}
						return new Dimension(0, 0);
					}
				
				
				};
				sPane.setViewportView(info.textPane);
				sPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
				categoryPanel.add(sPane, BorderLayout.CENTER);
			} else {
				categoryPanel.setLayout(new BorderLayout());
				
				info.expandButton.setText(" > " + info.category);
				categoryPanel.add(info.expandButton, BorderLayout.PAGE_START);
			}
			topPanel.add(categoryPanel);
		}
		
		// Placed at NORTH so the column keeps its preferred height instead of stretching to fill
		// the panel.
		this.add(topPanel, BorderLayout.NORTH);
		this.revalidate();
		this.repaint();
		this.setVisible(true);
	}
	
	/**
	 * Replaces the information text for the given category with the given text.
	 * If no info panel exists for that category, and one is created, initiallyExpanded will
	 * determine whether that panel is expanded or not.
	 * 
	 * @param infoText
	 * @param category
	 * @param initiallyExpanded
	 */
	public void setInfoForCategoryLater(final String infoText, final String category, final boolean initiallyExpanded) {
		// The work is queued on the event thread, so the map, list and components are touched only
		// there, and the change appears after this call returns.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// For an existing category only the text is replaced. Its open state is kept and
				// initiallyExpanded is ignored. No rebuild is needed because the same text pane
				// stays in the layout.
				if (contentMap.containsKey(category)) {
					CategoryInfo info = contentMap.get(category);
					setContentTypeToMatchText(infoText, info.textPane);
					setPaneText(info, infoText);
				} else {
					CategoryInfo info = new CategoryInfo(category);
					contentMap.put(category, info);
					contentList.add(info);

					// The content type is set before the text, since changing it gives the pane a
					// new document and would discard text inserted earlier.
					setContentTypeToMatchText(infoText, info.textPane);
					setPaneText(info, infoText);
					// Set before the rebuild so the new section is laid out open or closed from
					// the start.
					info.isExpanded = initiallyExpanded;

					rebuildInfoPanel();
				}
			}
		});
	}

	public static final String LINE_BREAK_ATTRIBUTE_NAME = "line_break_attribute";

	private void setPaneText(CategoryInfo info, String infoText) {
		// Plain text replaces the existing document, and <strong>...</strong>
		// runs become bold red. Text starting with <html> goes to the HTML renderer instead.
		if (!contentIsHtml(infoText)) {
			info.textPane.setText("");
			boolean currentlyStrongEmph = false;
			int curIndex = 0;
			StyledDocument doc = info.textPane.getStyledDocument();
			Style style = info.textPane.addStyle("I'm a Style", null);

			// Alternates between plain and emphasized runs, searching from the current position
			// for the next opening or closing tag. For "a <strong>b</strong> c" the runs are "a "
			// plain, then "b" bold, then " c" plain.
			while (true) {
				int searchPos;
				if (currentlyStrongEmph)
					searchPos = infoText.indexOf("</strong>", curIndex);
				else
					searchPos = infoText.indexOf("<strong>", curIndex);

				// With no further tag, the rest of the text forms the last run and the loop ends
				// below.
				if (searchPos == -1) searchPos = infoText.length();

				String curString = infoText.substring(curIndex, searchPos);
				// Every run after the first begins with the tag that ended the previous search, so
				// that tag is stripped before insertion.
				if (curString.startsWith("<strong>"))
					curString = curString.substring("<strong>".length());
				else if (curString.startsWith("</strong>"))
					curString = curString.substring("</strong>".length());
				
				if (currentlyStrongEmph) {
					StyleConstants.setForeground(style, new Color(204, 0, 0));
					StyleConstants.setBold(style, true);
					try {
						doc.insertString(doc.getLength(), curString, style);
					} catch (BadLocationException e) {
					}
				} else {
					StyleConstants.setForeground(style, Color.black);
					StyleConstants.setBold(style, false);
					try {
						doc.insertString(doc.getLength(), curString, style);
					} catch (BadLocationException e) {
					}
				}

				// The state flips after every run, so an unclosed <strong> makes the rest of the
				// text bold.
				currentlyStrongEmph = !currentlyStrongEmph;
				if (searchPos == infoText.length())
					break;
				else
					curIndex = searchPos;
			}
		} else {
			info.textPane.setText(infoText);
		}
		// Scrolls the view back to the top of the new text.
		info.textPane.setCaretPosition(0);
	}

	private void setContentTypeToMatchText(String infoText, JTextPane editorPane) {
		if (contentIsHtml(infoText)) {
			editorPane.setContentType("text/html");
		} else {
			editorPane.setContentType("text/plain");
			// Plain panes get a fixed preferred height of 300 px, and that is the text height the
			// section size calculation works with.
			editorPane.setPreferredSize(new Dimension(10, 300));
		}
	}

	private boolean contentIsHtml(String text) {
		// Text counts as HTML only when it starts with <html>, in any letter case and with no
		// leading whitespace.
		return (text.toLowerCase().startsWith("<html>"));
	}
	

	
	/**
	 * State for one category: its name, its header button, whether it is open, and the text pane
	 * shown while it is open.
	 */
	private class CategoryInfo {
		private String category;
		
		private JButton expandButton = new JButton();
		private boolean isExpanded = false;
		
		private JTextPane textPane = new JTextPane();
		
		
		public CategoryInfo(final String category) {
			this.category = category;
			
			this.expandButton.setBorderPainted(false);
			this.expandButton.setHorizontalAlignment(SwingConstants.LEFT);
			this.expandButton.setText("> " + category);
			this.expandButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Toggles and rebuilds. The one-pixel width change to the main window then
					// makes the window lay out again; it is skipped when there is no main window.
					isExpanded = !isExpanded;
					rebuildInfoPanel();	
					
					// The demo window (main) has no main window to relayout.
					if (MainWindow.instance() == null) {
						return;
					}
					if (isExpanded) {
						MainWindow.instance().setSize(MainWindow.instance().getSize().width+1,MainWindow.instance().getSize().height);
					}else {
						MainWindow.instance().setSize(MainWindow.instance().getSize().width-1,MainWindow.instance().getSize().height);
					}
				}
			});
			// The 15 px maximum height keeps the vertical box layout from stretching the header
			// button.
			this.expandButton.setMaximumSize(new Dimension(1000, 15));
			this.expandButton.setFocusable(false);
			
			this.textPane.setEditable(false);
			this.textPane.setFocusable(false);
			this.textPane.setBorder(BorderFactory.createEmptyBorder());
		}
	}



	/**
	 * Removes the given category from the CategoricalInfoPanel.
	 * 
	 * @param category
	 */
	public void removeCategory(String category) {
		// Unknown categories are ignored.
		if (contentMap.containsKey(category)) {
			CategoryInfo info = contentMap.get(category);
			// The components are children of nested panels, so the sections are rebuilt
			// after the category is dropped.
			remove(info.expandButton);
			remove(info.textPane);
			contentMap.remove(category);
			contentList.remove(info);
			rebuildInfoPanel();
		}
	}
	
	/**
	 * Sets the expand status for the given category.  No change will be made if the category does not exist.
	 * This method is the same as clicking on a category's expand button.
	 * 
	 * @param category
	 * @param doExpand true if the category panel should be expanded; false otherwise
	 */
	public void expandCategory(String category, boolean doExpand) {
		if (contentMap.containsKey(category)) {
			contentMap.get(category).isExpanded = doExpand;
		}
		
		// Like the button listener, this rebuilds and shifts the main window width by one pixel;
		// both steps run even when the category is unknown.
		rebuildInfoPanel();
		if(doExpand)
		{
			MainWindow.instance().setSize(MainWindow.instance().getSize().width+1,MainWindow.instance().getSize().height);

		}else {
			MainWindow.instance().setSize(MainWindow.instance().getSize().width-1,MainWindow.instance().getSize().height);
		}
	}


	public boolean hasCategory(StringProperties categoryLabel) {
		// Converts the property label to its default string value and looks up that name, so the
		// category must have been added under that same string.
		return contentMap.containsKey(Defaults.instance.getProperty(categoryLabel).toString());
	}

}
