package view.transcription;

import actions.ActionResource;
import actions.ActiveActionMap;
import actions.CustomAction;
import actions.ShortcutEnabledComponent;

import controller.TranscriptionController;

import io.ShortcutActionPair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import properties.Defaults;
import properties.GUILogicProperties;

import view.MainWindow;
import view.generalpurpose.SilentScrollBar;
import view.generalpurpose.StatusBar;
import view.models.VisibleAreaListener;
import view.models.VisibleAreaModel;

/**
 * Implements the segmentation view
 */
public class TranscriptionPanel extends GenericTranscriptionPanel implements ShortcutEnabledComponent
{	
	private static final long serialVersionUID = 1L;

	// The whole panel can be split into the following parts:
	//
	//   - compulsory:
	//   - the main panel
	//   - the center panel
	//   - the transcription panel
	//   - the info panel
	private final JPanel mainPanel=new JPanel(); //contains everything
	private final JPanel centerPanel=new JPanel(); //contains the info and transcription panel containers
	private final JPanel transcriptionPanel=new JPanel(); //contains the segment list and the scrollbar
	private final JLabel instructionLabel=new JLabel(); //the label that shows the usage messages above the toolbar

	//   - optional:
	//   - the toolbar (visible for the default GUI mode)
	//   - the status bar
	//   - the waveform (optional, null if not configured)
	private StatusBar statusBar;
	private TranscriptionToolBar transcriptionToolBar=null;
	private TranscriptionInfoPanel infoPanel=null;
	private Map<ActionResource,CustomAction> actionMap=new HashMap<>();
    private JSplitPane splitPane;
	private double defaultExpandedInfoWidthProportion=0.7;
	private SegmentListPanel segmentsListPanel=null;
	private WaveForm waveForm=null;

	//   - the scrollbar to handle zoom out view
	private final SilentScrollBar scrollBar=new SilentScrollBar(JScrollBar.VERTICAL,0,(Integer)Defaults.instance.getProperty(GUILogicProperties.X_RESOLUTION),0,(Integer)Defaults.instance.getProperty(GUILogicProperties.SCROLL_SLIDER_RESOLUTION));
	//the observer
	private final MyVisibleAreaListener visibleAreaListener;
	private VisibleAreaModel visibleAreaModel=null;
	
	private TranscriptionPanel()
	{
		mainPanel.addMouseWheelListener(TranscriptionController.instance()); //mouse wheel listener for zooming in and out
		visibleAreaListener=new MyVisibleAreaListener();
	}
	
	public void setInfoPanelVisible(boolean value)
	{
		infoPanel.setVisible(value);
	}
	
	public boolean infoPanelIsVisible()
	{
		return infoPanel.isVisible();
	}
	
	public void setToolBarVisible(boolean value)
	{
		transcriptionToolBar.setVisible(value);
	}
	
	public boolean toolBarIsVisible()
	{
		return transcriptionToolBar.isVisible();
	}
	
	private void buildAndShowPanel(boolean expandInfoPanel)
	{
		//set the main constraint
		this.setLayout(new BorderLayout());
		this.add(mainPanel,BorderLayout.CENTER);
		this.add(statusBar,BorderLayout.SOUTH);
		
		//set the layout of the main panel
		mainPanel.setLayout(new BorderLayout());
		JPanel toolbarInstructionPanel=new JPanel(new BorderLayout());
		toolbarInstructionPanel.add(this.transcriptionToolBar,BorderLayout.CENTER);
		toolbarInstructionPanel.add(instructionLabel,BorderLayout.SOUTH);
		mainPanel.add(toolbarInstructionPanel,BorderLayout.NORTH);
		mainPanel.add(centerPanel,BorderLayout.CENTER);
		
		//set the layout of the center panel
		centerPanel.setLayout(new BorderLayout());
		// The transcription side keeps at least 400 pixels, while the info panel may shrink to
		// nothing, which lets the divider collapse it completely.
		transcriptionPanel.setMinimumSize(new Dimension(400,1));
		infoPanel.setMinimumSize(new Dimension(0,0));
		splitPane=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,transcriptionPanel,infoPanel);
		splitPane.setOneTouchExpandable(false);
		splitPane.setContinuousLayout(true);
		// Must run after splitPane is created, because expandInfoPanel dereferences it.
		expandInfoPanel(expandInfoPanel);
		centerPanel.add(splitPane,BorderLayout.CENTER);
		
		// set the Transcription panel section (center of centerPanel)
		transcriptionPanel.setLayout(new BorderLayout());
		transcriptionPanel.add(this.segmentsListPanel,BorderLayout.CENTER);
		if(waveForm!=null)
			transcriptionPanel.add(waveForm,BorderLayout.WEST);
		JPanel naviPanel=new JPanel();
		naviPanel.setLayout(new BoxLayout(naviPanel,BoxLayout.PAGE_AXIS));
		scrollBar.addAdjustmentListener(TranscriptionController.instance().adjustmentListener());
		// The BorderLayout constraint has no effect here because naviPanel uses a BoxLayout.
		naviPanel.add(scrollBar,BorderLayout.EAST);
		transcriptionPanel.add(naviPanel,BorderLayout.EAST);
		
		//set the frame and show
		this.setSize(600,400);
		this.setVisible(true);
		// Runs after the whole tree is built and shown, so it reaches every child; components
		// added later keep their default focus and TAB handling.
		disableTabTraversalAndFocusabilityRecursively(this);
	}
	
    private void disableTabTraversalAndFocusabilityRecursively(Component component)
    {
    	/* Disabling everything tab-related by default.
    	 * Enabling them only if one wants a JTextField to be editable and reachable, not popped-up with key typing
    	 * and needs TAB to switch back to possible TABable Compontents before.
    	 */
    	component.setFocusTraversalKeysEnabled(false); //TAB or its key combinations
        // Editable text components keep focus so they can still be typed into; everything else,
        // including non-editable text, loses it.
        if (!(component instanceof JTextComponent && ((JTextComponent) component).isEditable())) 
            component.setFocusable(false); //Not focusable, since it gets only needed on TAB-switch (previous case)
        if (component instanceof Container)
        {
            for (Component comp : ((Container) component).getComponents())
            	disableTabTraversalAndFocusabilityRecursively(comp);
        }
    }
    
	// ----------------------------------- INTERFACE METHODS ------------------------------------------------------
	
	public void setActionsFromMap(ActiveActionMap actionMap)
	{
		// The local map is a copy, so later changes to the passed map do not show here until this
		// is called again.
		this.actionMap.clear();
		for(Map.Entry<ActionResource,CustomAction> actionEntry:actionMap.entrySet())
			this.actionMap.put(actionEntry.getKey(),actionEntry.getValue());
		transcriptionToolBar.setActionsFromMap(actionMap);
	}
	
	public boolean isInfoPanelExpanded()
	{
		// Collapsed means the divider sits at the full window width (see expandInfoPanel);
		// anything at or below 95% of that width counts as expanded, so small drags do not flip
		// the result.
		if(splitPane.getDividerLocation()<=0.95*MainWindow.instance().getSize().width)
			return true;
		else
			return false;
	}
	
	public void expandInfoPanel(boolean value)
	{
		// The divider position is taken from the main window's current width, not this panel's, so
		// calling this before the window has a size puts the divider at 0. With a width of 1000
		// and the default 0.7, the divider goes to 700.
		if(value)
			splitPane.setDividerLocation((int)(MainWindow.instance().getSize().width*defaultExpandedInfoWidthProportion));
		else
			splitPane.setDividerLocation((int)(MainWindow.instance().getSize().width*1.0));
	}

	public void updateScrollbar(int value,int extent)
	{
		// The value is set without notifying adjustment listeners, so a model-driven update does
		// not echo back to the controller as a user scroll.
		scrollBar.silentlySetValue(value);
		scrollBar.getModel().setExtent(extent);
		// Paging moves 95% of the visible extent, leaving a small overlap; a unit step is 20%. For
		// an extent of 100, that is 95 and 20.
		scrollBar.setBlockIncrement((int)(extent*0.95));
		scrollBar.setUnitIncrement((int)(extent*0.2));
	}
	
	public JScrollBar getScrollbar()
	{
		return scrollBar;
	}
	
	public SegmentListPanel getSegmentListPanel()
	{
		return segmentsListPanel;
	}
	
	// ------------------------------------- VISIBLE AREA UPDATE --------------------------------------------------
	
	private void setVisibleArea(double visiblePos,double visibleExtent)
	{
		// The model reports position and extent as fractions that are scaled to slider units here.
		// With a resolution of 1000, a position of 0.25 and an extent of 0.1 become 250 and 100.
		updateScrollbar(
				(int)(visiblePos*(Integer)Defaults.instance.getProperty(GUILogicProperties.SCROLL_SLIDER_RESOLUTION)),
				(int)(visibleExtent*(Integer)Defaults.instance.getProperty(GUILogicProperties.SCROLL_SLIDER_RESOLUTION)));
	}
	
	/**
	 * Detaches the listener from the old model before attaching it to the new one, so a replaced
	 * model stops driving the scrollbar. Null is allowed and simply leaves the panel unobserved.
	 */
	private void setVisibleAreaModel(VisibleAreaModel newVisibleAreaModel)
	{
		if(visibleAreaModel!=null)
			visibleAreaModel.removeListener(visibleAreaListener);
		visibleAreaModel=newVisibleAreaModel;
		if(newVisibleAreaModel!=null)
			newVisibleAreaModel.addListener(visibleAreaListener);
	}
	
	// -------------------------------------------- FACTORY -------------------------------------------------------
	
	public static class Factory
	{
		//configurable properties
		public TranscriptionToolBar toolBar=null;
		public TranscriptionInfoPanel infoPanel=null;
		public SegmentListPanel segmentsListPanel=null;
		public StatusBar statusBar=null;
		public WaveForm waveForm=null;
		public VisibleAreaModel visibleAreaModel=null;
		public boolean expandInfoPanel=true;
		public double defaultExpandedInfoWidthProportion=0.7;
		public String instruction=null;
		
		public TranscriptionPanel createTranscriptionPanel()
		{
			// Every panel field must be set before buildAndShowPanel. The toolbar, info panel,
			// status bar and segment list panel are used without null checks, so all of them are
			// required; only the waveform is optional.
			TranscriptionPanel transcriptionPanel=new TranscriptionPanel();
			//set the configurable properties
			transcriptionPanel.transcriptionToolBar=toolBar;
			transcriptionPanel.statusBar=statusBar;
			transcriptionPanel.infoPanel=infoPanel;
			transcriptionPanel.segmentsListPanel=segmentsListPanel;
			transcriptionPanel.waveForm=waveForm;
			transcriptionPanel.defaultExpandedInfoWidthProportion=defaultExpandedInfoWidthProportion;
			transcriptionPanel.instructionLabel.setHorizontalAlignment(SwingConstants.CENTER);
			// A null instruction is shown as the text "null".
			transcriptionPanel.instructionLabel.setText("<html><center><font color=\"blue\">"+instruction+"</font></center></html>");
			transcriptionPanel.buildAndShowPanel(expandInfoPanel);
			// Set after building, so the scrollbar exists when the first model notification
			// arrives.
			transcriptionPanel.setVisibleAreaModel(visibleAreaModel);
			return transcriptionPanel;
		}
	}
	
	//------------------------ VISIBLE AREA LISTENER ---------------------------------
	private class MyVisibleAreaListener implements VisibleAreaListener
	{
		@Override
		public void visibleAreaChanged(VisibleAreaModel source)
		{
			setVisibleArea(source.getVisiblePos(),source.getVisibleExtent());
		}
	}

	public void setWaveFormVisible(boolean b) {
		if(waveForm!=null)
		{
			waveForm.setVisible(b);	
		}
	}


	 // ---------------- implements ShortcutEnabledComponent
	
	  @Override
	  public void activateShortcutIfApplicable(ShortcutActionPair shortcut, Map<ActionResource, CustomAction> actionMap)
	  {
		// can nothing do here, just do nothing
	  }

	  @Override
	  public void deactivateShortcutForAction(ShortcutActionPair shortcut)
	  {
		// can nothing do here, just do nothing
	  }
		  
	  @Override
	  public ShortcutSupport supportForShortcutAction(ActionResource actionResource)
	  {
		  return (actionMap.containsKey(actionResource)? ShortcutSupport.SUPPORTED:ShortcutSupport.UNSUPPORTED);
	  }

	  @Override
	  public void executeShortcutActionIfApplicable(KeyEvent keyEvent, ActionResource actionResource)
	  {
		  // Only actions registered through setActionsFromMap run; other resources are ignored.
		  // The ActionEvent uses the key event as its source and the resource name as its command.
		  if(actionMap.containsKey(actionResource))
		  	actionMap.get(actionResource).actionPerformed(new ActionEvent(keyEvent, keyEvent.getID(), actionResource.toString()));
	  }
}
