/*
 * Runs the top-level Swing flow of the application. runApplication loads the startup user profile
 * and builds the lecture selection panel and main window; after that, the nested action classes
 * and public methods switch between the lecture selection, enrollment and transcription cards.
 * Each screen change ends in enableActions, which keeps four toggled actions in step with the
 * visible card. Downloads, archive imports, exports and uploads all read the userProfile and
 * lectureAccess fields that runApplication sets, so runApplication must run before any of them.
 * Long work is either polled on the calling thread, queued on the single-threaded MAIN_EXECUTOR,
 * or handed to a task object whose "progress" events drive a ProgressMonitor.
 */
package controller;

import actions.ActionResource;
import actions.ActiveActionMap;
import actions.CustomAction;
import actions.CustomActionController;

import datamodels.Project;
import datamodels.UserProfile;

import exception.AbortedException;

import io.PostFile;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import beldato.Connection;
import beldato.DownloadTask;
import beldato.LectureAccess;
import beldato.Task;
import beldato.UploadTask;

import org.json.simple.parser.JSONParser;

import properties.Defaults;
import properties.FeatureProperties;
import properties.GUILogicProperties;
import properties.PropertiesCollection;
import properties.StringProperties;

import selrovel.RTTranscriptionController;

import view.EnrollmentPanel;
import view.GUILabels;
import view.LectureSelectionPanel;
import view.MainWindow;
import view.generalpurpose.CheckboxDialog;
import view.generalpurpose.DialogWindow;
import view.generalpurpose.WaitDialog;
import view.transcription.GenericTranscriptionPanel;

/**
 * Controller class handling top-level GUI elements
 */
public class MainController extends CustomActionController
{
    JSONParser parser = new JSONParser();

    /**
     * Set by the first runApplication call. A later call reuses the existing lecture selection
     * panel and leaves the enrollment and transcription panel fields as they are.
     */
    private boolean mainWindowCreated = false;

    /**
     * These panels are handed to MainWindow.create. The enrollment and transcription panels start
     * as null and are filled in when OpenEnrollmentAction, openTranscription or
     * openRTTranscription load them.
     */
    private LectureSelectionPanel pnlLectureSelection;
    private EnrollmentPanel pnlEnrollment;
    private GenericTranscriptionPanel pnlTranscription;

    /**
     * Created with the controller. OpenEnrollmentAction calls its startup and
     * CloseEnrollmentAction its prepareClosing, so the same instance serves every enrollment
     * session.
     */
    private EnrollmentController enrollmentController = new EnrollmentController();

    /**
     * Filled in the constructor with this controller's supported actions. It is then passed to
     * MainWindow.create and to the startup of both transcription controllers, so all of them work
     * on the same map.
     */
    private ActiveActionMap activeActions = new ActiveActionMap();
    /**
     * Enrollment directory taken from the user profile in runApplication. OpenEnrollmentAction
     * creates it with mkdir, which makes only the last path element.
     */
    private File enrDir;
    /**
     * Both fields are set in runApplication and read by every download, import, export and upload
     * method below. Before runApplication has run they are still null.
     */
    private LectureAccess lectureAccess;
    private UserProfile userProfile;
    
    /**
     * A single worker thread, so the runnables submitted by the download-by-id and archive-import
     * dialogs run one at a time, in submission order, off the thread that confirmed the dialog.
     * Threads from the default Executors factory are not daemons, so once started this thread
     * keeps the JVM alive. QuitApplicationAction ends the process with System.exit.
     */
    public final static java.util.concurrent.Executor MAIN_EXECUTOR = Executors.newSingleThreadExecutor();
    
    /**
     * Created eagerly when the class initializes. The constructor, and with it the shutdown hook
     * registration, therefore runs once per JVM.
     */
    private static MainController instance = new MainController();
    
    /**
     * Private constructor, so instance() is the only way to reach the controller.
     */
    private MainController()
    {
        // Instance field initializers run before a constructor body. This includes the action
        // fields declared near the end of the class, so the map from getSupportedActions holds the
        // six action objects and not nulls.
        this.activeActions.putAll(this.getSupportedActions());
        
        // The hook runs when the JVM shuts down, including after System.exit in
        // QuitApplicationAction. It consults only TranscriptionController.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run()
            {
                if (TranscriptionController.instance().isLoaded())
                    try
                    {
                        System.out.print("saving before close.. ");
                        // The save is blocking, so it finishes before the hook returns. Its
                        // checked exceptions are printed to standard error and do not stop the
                        // shutdown.
                        TranscriptionController.instance().getProject().saveChangesBlocking();
                        System.out.println("done.");
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                    catch (ParserConfigurationException e1)
                    {
                        e1.printStackTrace();
                    }
                    catch (TransformerException e)
                    {
                        e.printStackTrace();
                    }
            }
        });
    }
    
    /**
     * Returns the single eagerly created controller.
     */
    public static MainController instance()
    {
        return instance;
    }

    /**
     * The main entry point for the application logic
     */
    public void runApplication()
    {
        // The font size comes from the FONT_SIZE default, falling back to "12", and its string
        // form is parsed as an int. A property of "14" gives a plain 14-point "Sans" font; a
        // non-numeric value throws NumberFormatException before anything else starts. The font is
        // installed before any window or panel below is built.
        setUIFont(new javax.swing.plaf.FontUIResource(
                "Sans",Font.PLAIN,Integer.valueOf(
                Defaults.instance.getProperty(GUILogicProperties.FONT_SIZE,"12").toString()).intValue()));

        // The startup profile decides the enrollment directory and the LectureAccess used by every
        // later download and upload. Its full name and email are printed to the console.
        this.userProfile = StartupProfileController.determineStartupProfileId();
        // this is the main start point
        System.out.println("user: "+this.userProfile.getAttribute(UserProfile.ProfileAttributes.FULL_NAME)+
                " / "+this.userProfile.getAttribute(UserProfile.ProfileAttributes.EMAIL));

        this.enrDir = this.userProfile.getEnrollmentDir();
        this.lectureAccess = new LectureAccess(userProfile);

        // Prevents a second lecture selection panel from being built when runApplication is called
        // again. The profile, enrollment directory and lecture access above are replaced on every
        // call regardless.
        if (!this.mainWindowCreated)
        {
            this.pnlLectureSelection = new LectureSelectionPanel(this.lectureAccess, this.userProfile);
            this.pnlEnrollment = null;
            this.pnlTranscription = null;

            this.mainWindowCreated = true;
        }

        // The window receives the shared action map, the same objects that enableActions switches
        // on and off.
        MainWindow.create(
                this.pnlLectureSelection, this.pnlEnrollment, this.pnlTranscription, activeActions);

        // Initial state: of the four toggled actions only opening enrollment is enabled.
        this.enableActions(true, false, false, false);
    }
    
    /**
     * Walks every key in the UIManager defaults and replaces each value that is a FontUIResource
     * with f. Entries of other types and null values are left alone. Components built after this
     * call pick up the replaced defaults.
     */
    private static void setUIFont(FontUIResource f)
    {
        java.util.Enumeration<Object> keys = UIManager.getDefaults().keys();

        while (keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);

            if (value != null && value instanceof FontUIResource)
                UIManager.put(key, f);
        }
    }
    
    
    /**
     * Opens enrollment in the prepared directory and shows its card. The enable pattern (false,
     * true, false, false) leaves close enrollment as the only toggled action enabled, so
     * enrollment cannot be opened twice.
     */
    public class OpenEnrollmentAction extends CustomAction
    {
        static final int MNEMONIC_KEY = KeyEvent.VK_E;
        private static final long serialVersionUID = 1L;
        @Override
        protected void performCustomAction(ActionEvent e)
        {
            // mkdir returns false without an exception when the directory already exists. The
            // result is ignored, and startup receives the directory either way.
            MainController.this.enrDir.mkdir();
            // The panel returned by startup replaces any earlier one and is handed to the window
            // below.
            MainController.this.pnlEnrollment  = MainController.this.enrollmentController.startup(MainController.this.enrDir);

            MainWindow.instance().setEnrollmentPanel(MainController.this.pnlEnrollment);
            MainWindow.instance().switchToPanel("Card for enrollment", MainController.this.pnlEnrollment);
            MainWindow.instance().switchToPanel("Card for enrollment");

            MainController.this.enableActions(false, true, false, false);
        }
    }

    /**
     * Asks the enrollment controller to prepare closing, returns to the lecture selection card and
     * restores the initial action state. The enrollment panel field is not cleared; the next
     * OpenEnrollmentAction overwrites it.
     */
    public class CloseEnrollmentAction extends CustomAction
    {
        static final int MNEMONIC_KEY = KeyEvent.VK_R;
        private static final long serialVersionUID = 1L;
        @Override
        protected void performCustomAction(ActionEvent e)
        {
            MainController.this.enrollmentController.prepareClosing();

            MainWindow.instance().switchToPanel("Card to choose project, etc");

            MainController.this.enableActions(true, false, false, false);
        }
    }

    /**
     * Closes whichever transcription controller holds a project, checking the real-time controller
     * first, so a non-null RT project wins even if the standard controller is also loaded. It then
     * returns to lecture selection, refreshes the progress info and rebuilds the menu. If close
     * throws AbortedException none of these steps run, so the transcription card and its actions
     * stay as they were.
     */
    public class CloseTranscriptionAction extends CustomAction
    {
        static final int MNEMONIC_KEY = KeyEvent.VK_D;
        private static final long serialVersionUID = 1L;
        @Override
        protected void performCustomAction(ActionEvent e)
        {
            try
            {
                if (RTTranscriptionController.instance().getProject() != null)
                    RTTranscriptionController.instance().close();
                else
                    TranscriptionController.instance().close();
                MainWindow.instance().switchToPanel("Card to choose project, etc");
                MainController.this.pnlLectureSelection.updateLectureProgressInfo();
                MainWindow.instance().menuBarController.rebuildMenu();

                MainController.this.enableActions(true, false, false, false);
            }
            catch (AbortedException e1) {}
        }
    }

    /**
     * Opens a project in the standard transcription controller and shows its panel, retrying when
     * the user points to a new audio file. The WaitDialog is queued for display on the event
     * thread. startup is followed by polling startupFinished every 50 ms on the calling thread,
     * which stays blocked until loading ends. Every failure type ends in cleanupAfterFailedOpen.
     * The locate-audio branch uses invokeAndWait, which throws an Error on the event dispatch
     * thread, so that branch needs this method to run on another thread.
     */
    public void openTranscription(final Project project)
    {
        final WaitDialog wd = new WaitDialog(MainWindow.instance(), GUILabels.instance().label(GUILabels.Constants.LOADING_DATA));
        SwingUtilities.invokeLater(new Runnable(){
			@Override public void run() {
				wd.setVisible(true);
			}});
        
        // Set to true only in the locate-audio branch after the user approves a file. The loop
        // then runs startup again with the new audio path.
        boolean tryAgain = false;

        do
        {
            try
            {
                TranscriptionController.instance().startup(this.userProfile, project, activeActions, wd);
                // Reset as soon as startup returns without throwing.
                tryAgain = false;

                // Busy-waits in 50 ms steps. An interrupt only cuts one sleep short, and the
                // polling goes on.
                while (!TranscriptionController.instance().startupFinished())
                    try { Thread.sleep(50); } catch (InterruptedException e1) {}

                this.pnlTranscription = TranscriptionController.instance().getTranscriptionPanel();
                // A null panel ends the method after an error message. The finally block below
                // still hides the wait dialog on this return.
                if (this.pnlTranscription == null)
                {
                    javax.swing.JOptionPane.showMessageDialog(MainWindow.instance(), "Error while loading!", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

            	// The panel is registered with the window at once; the card switch and menu
            	// rebuild are queued for the event thread.
            	MainWindow.instance().setTranscriptionPanel(pnlTranscription);
            	SwingUtilities.invokeLater(new Runnable(){
            		
        			@Override public void run() {
                        MainWindow.instance().switchToPanel("Card for shadow speaking", pnlTranscription);
            			MainWindow.instance().menuBarController.rebuildMenu();
        			}});
            	
                // Transcription state: opening enrollment, closing the transcription and the terms
                // list are enabled, and closing enrollment is not.
                MainController.this.enableActions(true, false, true, true);
            }
            catch (AudioFileNotFound e)
            {
                try
                {
                    wd.setVisible(false);
                    
                    // showOptionDialog returns the index of the pressed button. options[0] is
                    // "Cancel", so Cancel yields 0, which equals JOptionPane.YES_OPTION; "Locate
                    // audio..." yields 1 and takes the else branch.
                    Object[] options = {"Cancel", "Locate audio..."};
                    int n = JOptionPane.showOptionDialog(MainWindow.instance(),
                            "Error: audio file could not be found: "+project.getAudioResource().getSpeechAudio().getAudioFile().getAbsolutePath(),
                            "Audio file not found",
                            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                            null, options, options[0]);

                    if (n == JOptionPane.YES_OPTION)
                    {
                        TranscriptionController.instance().cleanupAfterFailedOpen();
                    }
                    else
                    {
                        JFileChooser fc = new JFileChooser();

                        // A one-element array lets the anonymous Runnable, which can only capture
                        // effectively final locals, hand the chooser result back. invokeAndWait
                        // returns only after the modal chooser closes, so the value is set before
                        // it is read.
                        final int[] returnVal = new int[1];
                        try
                        {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override public void run() {
                                    returnVal[0] = fc.showOpenDialog(MainWindow.instance());
                                }});
                        }
                        catch (InvocationTargetException e3) { TranscriptionController.instance().cleanupAfterFailedOpen(); }
                        catch (InterruptedException e3) { TranscriptionController.instance().cleanupAfterFailedOpen(); }

                        if (returnVal[0] == JFileChooser.APPROVE_OPTION)
                        {
                            // The failed attempt is cleaned up before the wave file name is
                            // changed and the loop repeats.
                            TranscriptionController.instance().cleanupAfterFailedOpen();
                            project.getAudioResource().setWaveFileName(fc.getSelectedFile().getAbsolutePath());
                            tryAgain = true;

                            // Queues showing the wait dialog again for the retry. The finally
                            // block below hides it directly at the end of this iteration.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    wd.setVisible(true);
                                }});
                        }
                        else
                        {
                            TranscriptionController.instance().cleanupAfterFailedOpen();
                        }
                    }
                }
                catch (AbortedException e3){}
            }
            catch (SilentRuntimeError e)
            {
                // SilentRuntimeError is cleaned up without any message to the user.
                try { TranscriptionController.instance().cleanupAfterFailedOpen(); }
                catch (AbortedException e3) {}
            }
            catch (IOException e)
            {
                JOptionPane.showMessageDialog(MainWindow.instance(), "Error loading file: "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();

                try { TranscriptionController.instance().cleanupAfterFailedOpen(); }
                catch (AbortedException e3) {}
            }
            catch (BudgetChoiceController.DialogCanceledException e)
            {
                // A canceled budget dialog is treated like a silent failure: cleanup, no message.
                try { TranscriptionController.instance().cleanupAfterFailedOpen(); }
                catch (AbortedException e2) {}
            }
            catch (Exception e)
            {
                // Catch-all for any other exception. Its message is shown and its stack trace
                // printed before cleanup.
                JOptionPane.showMessageDialog(MainWindow.instance(), "Error: "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();

                try { TranscriptionController.instance().cleanupAfterFailedOpen(); }
                catch (AbortedException e3) {}
            }
            finally
            {
                // Runs after every attempt, including the early return for a null panel.
                wd.setVisible(false);
            }
        }
        while (tryAgain);
    }
    
    /**
     * Same flow as openTranscription, run against RTTranscriptionController. In the locate-audio
     * branch an approved file is applied and retried directly; cleanupAfterFailedOpen is called
     * only on the other outcomes.
     */
    public void openRTTranscription(final Project project)
    {
        final WaitDialog wd = new WaitDialog(MainWindow.instance(), GUILabels.instance().label(GUILabels.Constants.LOADING_DATA));
        SwingUtilities.invokeLater(new Runnable(){
			@Override public void run() {
				wd.setVisible(true);
			}});
        
        boolean tryAgain = false;

        do
        {
            try
            {
                // startup receives the profile, the shared action map and the wait dialog, the
                // same arguments as in the standard controller.
                RTTranscriptionController.instance().startup(this.userProfile, project, activeActions, wd);
                tryAgain = false;

                // Same 50 ms polling as in openTranscription; the caller stays blocked until
                // startupFinished is true.
                while (!RTTranscriptionController.instance().startupFinished())
                    try { Thread.sleep(50); } catch (InterruptedException e1) {}

                this.pnlTranscription = RTTranscriptionController.instance().getTranscriptionPanel();
                if (this.pnlTranscription == null)
                {
                    javax.swing.JOptionPane.showMessageDialog(MainWindow.instance(), "Error while loading!", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

            	MainWindow.instance().setTranscriptionPanel(pnlTranscription);
            	SwingUtilities.invokeLater(new Runnable(){
            		
        			@Override public void run() {
                        MainWindow.instance().switchToPanel("Card for shadow speaking", pnlTranscription);
            			MainWindow.instance().menuBarController.rebuildMenu();
        			}});
            	
                MainController.this.enableActions(true, false, true, true);
            }
            catch (AudioFileNotFound e)
            {
                try
                {
                    wd.setVisible(false);
                    
                    Object[] options = {"Cancel", "Locate audio..."};
                    int n = JOptionPane.showOptionDialog(MainWindow.instance(),
                            "Error: audio file could not be found: "+project.getAudioResource().getSpeechAudio().getAudioFile().getAbsolutePath(),
                            "Audio file not found",
                            JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                            null, options, options[0]);

                    // Index 0 is "Cancel" here as well, equal to YES_OPTION.
                    if (n == JOptionPane.YES_OPTION)
                    {
                        RTTranscriptionController.instance().cleanupAfterFailedOpen();
                    }
                    else
                    {
                        JFileChooser fc = new JFileChooser();

                        final int[] returnVal = new int[1];
                        try
                        {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override public void run() {
                                    returnVal[0] = fc.showOpenDialog(MainWindow.instance());
                                }});
                        }
                        catch (InvocationTargetException e3) { RTTranscriptionController.instance().cleanupAfterFailedOpen(); }
                        catch (InterruptedException e3) { RTTranscriptionController.instance().cleanupAfterFailedOpen(); }

                        if (returnVal[0] == JFileChooser.APPROVE_OPTION)
                        {
                            project.getAudioResource().setWaveFileName(fc.getSelectedFile().getAbsolutePath());
                            tryAgain = true;

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    wd.setVisible(true);
                                }});
                        }
                        else
                        {
                            RTTranscriptionController.instance().cleanupAfterFailedOpen();
                        }
                    }
                }
                catch (AbortedException e3){}
            }
            catch (SilentRuntimeError e)
            {
                try { RTTranscriptionController.instance().cleanupAfterFailedOpen(); }
                catch (AbortedException e3) {}
            }
            catch (IOException e)
            {
                JOptionPane.showMessageDialog(MainWindow.instance(), "Error loading file: "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();

                try { RTTranscriptionController.instance().cleanupAfterFailedOpen(); }
                catch (AbortedException e3) {}
            }
            catch (BudgetChoiceController.DialogCanceledException e)
            {
                try { RTTranscriptionController.instance().cleanupAfterFailedOpen(); }
                catch (AbortedException e2) {}
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(MainWindow.instance(), "Error: "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();

                try { RTTranscriptionController.instance().cleanupAfterFailedOpen(); }
                catch (AbortedException e3) {}
            }
            finally
            {
                wd.setVisible(false);
            }
        }
        while (tryAgain);
    }

    /**
     * Fetches the tasks this profile is authorized for and lets the user pick which ones to
     * download. The database call runs on the calling thread between queuing the wait dialog and
     * hiding it. An empty list shows an info message, and a list that needs a software update
     * leads only to the update prompt. Otherwise a checkbox dialog lists the tasks, and confirming
     * starts a DownloadTask with both trailing flags true. Connection and authorization errors
     * show a message; a canceled prompt and other exceptions only hide the dialog.
     */
    public void downloadQueue(final LectureSelectionPanel callingLectureSelectionPanel)
    {
        final WaitDialog wd = new WaitDialog(MainWindow.instance(), GUILabels.instance()
        		.label(GUILabels.Constants.CONNECTING));
        
        try
        {
        	SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                	wd.setVisible(true);
        	}});
        	
            // check if there are extra tasks available
            final List<Task> tasks = MainController.this.lectureAccess.loadAuthorizedTasksFromDb();
            
            // The show above was only queued with invokeLater. A 100 ms sleep comes before the
            // direct hide here and in each catch block below.
            try { Thread.sleep(100); } catch (InterruptedException e1) { }
            wd.setVisible(false);

            if (tasks.size() == 0)
            {
                javax.swing.JOptionPane.showMessageDialog(MainWindow.instance(),
                        "There are no tasks available at the moment. Please try again later.",
                        "No tasks available", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
            	// When VersionController reports that these tasks require an update, no download
            	// is offered. The user is only prompted to update, and aborting that prompt is
            	// ignored.
            	if (VersionController.updateRequired(tasks))
            	{
            		try
					{
						VersionController.promptSoftwarUpdateIfNecessary(tasks);
					}
					catch (VersionController.DialogAbortedException e1) {}
            	}
            	else
                {
	                // Every loaded task becomes a checkbox. Only the confirmed items reach the
	                // DownloadTask, and aborting the dialog does nothing.
	                CheckboxDialog<Task> dia = new CheckboxDialog<>(
	                		GUILabels.instance().label(GUILabels.Constants.NEW_TASKS),
	                		GUILabels.instance().label(GUILabels.Constants.NEW_TASKS_DESCRIPTION),
	                		tasks, new CheckboxDialog.ChecklistDialogListener<Task>()
	                {
	                    @Override
	                    public void dialogConfirmed(List<Task> confirmedItems)
	                    {
	                    	// The monitor's range is 0 to 100, and the task's progress values are
	                    	// fed to it directly. With both popup delays at 0 it does not wait
	                    	// before appearing, and a setProgress value at or above 100 closes it.
	                    	final ProgressMonitor progressMonitor = new ProgressMonitor(MainWindow.instance(),
	                    			"Downloading the selected\ntasks." +
	                    			"\nThis may take a while.",
	                			"", 0, 100);
	                    	progressMonitor.setMillisToDecideToPopup(0);
	                    	progressMonitor.setMillisToPopup(0);
	                    	progressMonitor.setProgress(0);
	                        // Both trailing flags are true here. In downloadTaskByIdQuietly the
	                        // same positions are passed as requestExecution and downloadAudio.
	                        final DownloadTask downloadTask = new DownloadTask(
	                        		MainController.this.lectureAccess,
	                        		confirmedItems, callingLectureSelectionPanel, true, true);
	                        
	                        downloadTask.execute();

	                        downloadTask.addPropertyChangeListener(new PropertyChangeListener() {
	                            public void propertyChange(PropertyChangeEvent evt) {
	                                // Only "progress" events are handled. Each one updates the bar
	                                // and the note and then checks for cancellation or completion.
	                                // On cancel the task gets cancel(true) and
	                                // lectureAccess.cancelDownloadAndInitializeTasks is called; on
	                                // completion the calling panel refreshes its lecture info.
	                                // Either outcome beeps.
	                                if ("progress" == evt.getPropertyName()) {
	                                    int progress = (Integer) evt.getNewValue();
	                                    progressMonitor.setProgress(progress);
	                                    progressMonitor.setNote(downloadTask.getNote());
	                                    if (progressMonitor.isCanceled() || downloadTask.isDone())
	                                    {
	                                        Toolkit.getDefaultToolkit().beep();
	                                        if (progressMonitor.isCanceled())
	                                        {
	                                            downloadTask.cancel(true);
	                                            MainController.this.lectureAccess.cancelDownloadAndInitializeTasks();
	                                            System.out.println("Task canceled.\n");
	                                        }
	                                        else
	                                        {
	                                            System.out.println("Task completed.\n");
	                                            callingLectureSelectionPanel.updateLectureInfo();
	                                        }
	                                    }
	                                }
	                            }
	                        });
	                    }
	
	                    @Override
	                    public void dialogAborted()
	                    {
	                    }
	                });
	                
	                // Places the dialog a quarter of the parent's width and height in from its
	                // top-left corner. A window at (100, 50) sized 1200×800 puts the 400×400
	                // dialog at (400, 250).
	                Dimension parentSize = MainWindow.instance().getSize();
	        		Point p = MainWindow.instance().getLocation();
	        		dia.setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
	        		dia.setSize(400, 400);
	                
	                dia.setVisible(true);
                }
            }
        }
        catch (Connection.ConnectionException e1) {
        	try { Thread.sleep(100); } catch (InterruptedException e) { }
			wd.setVisible(false);
        	e1.printStackTrace();
            JOptionPane.showMessageDialog(MainWindow.instance(), "Connection error", "Error", JOptionPane.ERROR_MESSAGE);
        }
        catch (Connection.UnauthorizedException e1) {
        	try { Thread.sleep(100); } catch (InterruptedException e) { }
			wd.setVisible(false);
        	e1.printStackTrace();
            JOptionPane.showMessageDialog(MainWindow.instance(), "Error: invalid username or password", "Error", JOptionPane.ERROR_MESSAGE);
        }
        catch (LectureAccess.PromptCanceledException e1)
        {
        	// A canceled LectureAccess prompt only hides the wait dialog, with no message or stack
        	// trace.
        	try { Thread.sleep(100); } catch (InterruptedException e) { }
			wd.setVisible(false);
		}
        catch (Exception e1) {
        	try { Thread.sleep(100); } catch (InterruptedException e) { }
			wd.setVisible(false);
        	e1.printStackTrace();
        }
    }

    /**
     * Lets the user download specific tasks by id, skipping the checkbox step. The wait dialog is
     * queued and then hidden after 100 ms, before the input dialog appears. The input dialog
     * collects whitespace-separated task ids and a download-audio flag that defaults to true. On
     * confirmation the lookup and download run on MAIN_EXECUTOR, with requestExecution false and
     * the chosen audio flag.
     */
    public void downloadTaskByIdQuietly(final LectureSelectionPanel callingLectureSelectionPanel)
    {
        // show waiting dialog
    	final WaitDialog wd = new WaitDialog(MainWindow.instance(), GUILabels.instance()
        		.label(GUILabels.Constants.CONNECTING));
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
            	wd.setVisible(true);
            }});
        
        try { Thread.sleep(100); } catch (InterruptedException e1) { }
        wd.setVisible(false);

        DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
        DialogWindow.DialogMultiline ml = new DialogWindow.DialogMultiline(
        		GUILabels.instance().label(GUILabels.Constants.TASK_ID), "taskid");
        dialogFactory.dialogItems.add(ml);
        DialogWindow.DialogBoolean db = new DialogWindow.DialogBoolean("Download audio", "download_audio");
        db.setValue(true);
        dialogFactory.dialogItems.add(db);
        dialogFactory.parentFrame = MainWindow.instance();
        dialogFactory.title = "Quietly download one or several tasks by id";
        // On confirmation, the parsing, the database lookup and the task creation are submitted to
        // MAIN_EXECUTOR. They run on its worker thread, behind any earlier by-id or archive job
        // still queued.
        dialogFactory.listener = new DialogWindow.DialogListener(){
        	@Override
        	public void dialogConfirmed(final DialogWindow source)
        	{
            	MAIN_EXECUTOR.execute(new Runnable () {
            		@Override
            		public void run () {

		            	final List<Integer> taskIds = new LinkedList<>();
		            	// Splits on each single whitespace character and parses every token with
		            	// Integer.valueOf, so "12 34\n56" gives [12, 34, 56]. Every token must be
		            	// a decimal int.
		            	for (String s : source.getItem("taskid").getValue().toString().split("\\s"))
		            		taskIds.add(Integer.valueOf(s));
		
		            	try
		                {    
		                    // check if there are extra tasks available
		                    final List<Task> tasks = MainController.this.lectureAccess.loadTasksWithIDsFromDb(taskIds);
		
		                    // The progress monitor and the download below are skipped when the
		                    // list is empty or an update was prompted, because these branches
		                    // return.
		                    if (tasks.size() == 0)
		                    {
		                        javax.swing.JOptionPane.showMessageDialog(MainWindow.instance(),
		                                "There are no tasks available.",
		                                "No tasks available", javax.swing.JOptionPane.INFORMATION_MESSAGE);
		                        return;
		                    }
		                    else if (VersionController.updateRequired(tasks))
		                    {
		                    	try
		                    	{
		                    		VersionController.promptSoftwarUpdateIfNecessary(tasks);
		                    	}
		                    	catch (VersionController.DialogAbortedException e1) {}
		                    	return;
		                    }

		                    final ProgressMonitor progressMonitor = new ProgressMonitor(MainWindow.instance(),
		                    		"Downloading the selected\ntasks." +
		                    		"\nThis may take a while.",
		                    		"", 0, 100);
		                    progressMonitor.setMillisToDecideToPopup(0);
		                    progressMonitor.setMillisToPopup(0);
		                    progressMonitor.setProgress(0);

		                    // The boolean item is read back by its key "download_audio" and cast
		                    // to DialogBoolean.
		                    boolean downloadAudio = ((DialogWindow.DialogBoolean) source.getItem("download_audio")).getValue();
		                    // False here, whereas the checkbox-driven downloadQueue passes true in
		                    // this position.
		                    boolean requestExecution = false;
		                    final DownloadTask downloadTask = new DownloadTask(
		                    		MainController.this.lectureAccess, tasks, callingLectureSelectionPanel,
		                    		requestExecution, downloadAudio);
		                    downloadTask.execute();

		                    // Same progress handling as in downloadQueue: cancel interrupts the
		                    // task and resets lectureAccess, and completion refreshes the calling
		                    // panel.
		                    downloadTask.addPropertyChangeListener(new PropertyChangeListener() {
		                        public void propertyChange(PropertyChangeEvent evt) {
		                            if ("progress" == evt.getPropertyName()) {
		                                int progress = (Integer) evt.getNewValue();
		                                progressMonitor.setProgress(progress);
		                                progressMonitor.setNote(downloadTask.getNote());
		                                if (progressMonitor.isCanceled() || downloadTask.isDone())
		                                {
		                                    Toolkit.getDefaultToolkit().beep();
		                                    if (progressMonitor.isCanceled())
		                                    {
		                                        downloadTask.cancel(true);
		                                        MainController.this.lectureAccess.cancelDownloadAndInitializeTasks();
		                                        System.out.println("Task canceled.\n");
		                                    }
		                                    else
		                                    {
		                                        System.out.println("Task completed.\n");
		                                        callingLectureSelectionPanel.updateLectureInfo();
		                                    }
		                                }
		                            }
		                        }
		                    });
		                }
		                catch (Connection.ConnectionException e1) {
		                	// Error handling matches downloadQueue. wd was already hidden before
		                	// the input dialog opened, so these calls hide it again.
		                	try { Thread.sleep(100); } catch (InterruptedException e) { }
		        			wd.setVisible(false);
		                	e1.printStackTrace();
		                    JOptionPane.showMessageDialog(MainWindow.instance(), "Connection error", "Error", JOptionPane.ERROR_MESSAGE);
		                }
		                catch (Connection.UnauthorizedException e1) {
		                	try { Thread.sleep(100); } catch (InterruptedException e) { }
		        			wd.setVisible(false);
		                	e1.printStackTrace();
		                    JOptionPane.showMessageDialog(MainWindow.instance(),
		                    		"Error: invalid username or password", "Error", JOptionPane.ERROR_MESSAGE);
		                }
		                catch (LectureAccess.PromptCanceledException e1)
		                {
		                	try { Thread.sleep(100); } catch (InterruptedException e) { }
		        			wd.setVisible(false);
		                }
		                catch (Exception e1) {
		                	try { Thread.sleep(100); } catch (InterruptedException e) { }
		        			wd.setVisible(false);
		                	e1.printStackTrace();
		                }
            		}
                });
        	}
        	
            @Override
            public void dialogCanceled(DialogWindow source)
            {
            }
        };
        dialogFactory.create();
    }

    /**
     * Imports an LT session from the archive and then downloads the task it produces. The user
     * types a session id, either a plain number or a path-like string whose last "/" segment is
     * the number. The import runs on MAIN_EXECUTOR behind a wait dialog. Only when the import
     * returns a task id does the method load that task, check whether an update is required and
     * start a DownloadTask with audio on and requestExecution false.
     */
    public void accessLTArchive(final LectureSelectionPanel callingLectureSelectionPanel)
    {
        // show waiting dialog
    	final WaitDialog wd = new WaitDialog(MainWindow.instance(), GUILabels.instance()
        		.label(GUILabels.Constants.LT_IMPORT_WAITING_MESSAGE));
        
        DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
        DialogWindow.DialogString ml = new DialogWindow.DialogString(
        		GUILabels.instance().label(GUILabels.Constants.SESSION_ID), "sessionid");
        dialogFactory.dialogItems.add(ml);
        dialogFactory.parentFrame = MainWindow.instance();
        dialogFactory.title = "Import LT session from the archive";
        // The listener hands all work to MAIN_EXECUTOR, so the import and the download lookup run
        // on its single worker thread.
        dialogFactory.listener = new DialogWindow.DialogListener(){
        	@Override
        	public void dialogConfirmed(final DialogWindow source)
        	{
            	MAIN_EXECUTOR.execute(new Runnable () {
            		@Override
            		public void run () {

            	        // Here the wait dialog is queued from the worker thread, after the input
            	        // dialog, whereas downloadTaskByIdQuietly shows it before.
            	        SwingUtilities.invokeLater(new Runnable() {
            	            @Override public void run() {
            	            	wd.setVisible(true);
            	            }});
            	        
		            	final List<Integer> taskIds = new LinkedList<>();
		            	String sessionIdStr = source.getItem("sessionid").getValue().toString();
		            	// try to parse an int from the typed string. if that fails, extract last token from the string when split by "/"
		    			Integer taskId = null;
		                try {
		                	Integer sessionId;
		                	try {
		                		// Tries a plain number first; if that fails, the string is split
		                		// on "/" and its last segment parsed. Java's split drops trailing
		                		// empty strings, so "archive/sessions/4711/" still yields 4711. An
		                		// empty input gives one empty segment and a NumberFormatException.
		                		sessionId = Integer.valueOf(sessionIdStr);
		                	} catch (NumberFormatException e2) {
				                String[] spl = sessionIdStr.split("/");
				                sessionId = Integer.valueOf(spl[spl.length-1]);
		                	}
							taskId = MainController.this.lectureAccess.importLTSessionIntoDbReturningTaskId(sessionId);
		                } catch (NumberFormatException e2) {
		                	// Reached when the fallback parse also fails, since the first parse's
		                	// exception is caught inside. Any other failure, including one from
		                	// the import call, goes to the broader handler below.
		                	e2.printStackTrace();
							try { Thread.sleep(100); } catch (InterruptedException e) { }
		        			wd.setVisible(false);
		                    JOptionPane.showMessageDialog(MainWindow.instance(), "Invalid session id?", "Error", JOptionPane.ERROR_MESSAGE);
		                } catch (Exception e2) {
		                	e2.printStackTrace();
							try { Thread.sleep(100); } catch (InterruptedException e) { }
		        			wd.setVisible(false);
		                    JOptionPane.showMessageDialog(MainWindow.instance(),
		                    		"Error (connection? session id exists?)", "Error", JOptionPane.ERROR_MESSAGE);
					    } finally {
							// Runs on success too, so the wait dialog is hidden before the
							// download step. On the error paths it is hidden a second time here.
							try { Thread.sleep(100); } catch (InterruptedException e) { }
		        			wd.setVisible(false);
		                }
		                
		                if (taskId != null) {
		                	// only if we got an id, download
			            	taskIds.add(taskId);
			
			            	try
			                {    
			                    // check if there are extra tasks available
			                    final List<Task> tasks = MainController.this.lectureAccess.loadTasksWithIDsFromDb(taskIds);
			
			                    // Returning from run ends only this submitted job; the executor
			                    // thread then takes the next queued job.
			                    if (tasks.size() == 0)
			                    {
			                        javax.swing.JOptionPane.showMessageDialog(MainWindow.instance(),
			                                "There are no such sessions available.",
			                                "No sessions available", javax.swing.JOptionPane.INFORMATION_MESSAGE);
			                    	return;
			                    }
			                    else if (VersionController.updateRequired(tasks))
			                    {
			                    	try
			                    	{
			                    		VersionController.promptSoftwarUpdateIfNecessary(tasks);
			                    	}
			                    	catch (VersionController.DialogAbortedException e1) {}
			                    	return;
			                    }

			                    final ProgressMonitor progressMonitor = new ProgressMonitor(MainWindow.instance(),
			                    		"Downloading the selected\ntasks." +
			                    		"\nThis may take a while.",
			                    		"", 0, 100);
			                    progressMonitor.setMillisToDecideToPopup(0);
			                    progressMonitor.setMillisToPopup(0);
			                    progressMonitor.setProgress(0);

			                    // Archive imports always download audio, and requestExecution is
			                    // false as in the quiet by-id download.
			                    boolean downloadAudio = true;
			                    boolean requestExecution = false;
			                    final DownloadTask downloadTask = new DownloadTask(
			                    		MainController.this.lectureAccess, tasks, callingLectureSelectionPanel,
			                    		requestExecution, downloadAudio);
			                    downloadTask.execute();

			                    downloadTask.addPropertyChangeListener(new PropertyChangeListener() {
			                        public void propertyChange(PropertyChangeEvent evt) {
			                            if ("progress" == evt.getPropertyName()) {
			                                int progress = (Integer) evt.getNewValue();
			                                progressMonitor.setProgress(progress);
			                                progressMonitor.setNote(downloadTask.getNote());
			                                if (progressMonitor.isCanceled() || downloadTask.isDone())
			                                {
			                                    Toolkit.getDefaultToolkit().beep();
			                                    if (progressMonitor.isCanceled())
			                                    {
			                                        downloadTask.cancel(true);
			                                        MainController.this.lectureAccess.cancelDownloadAndInitializeTasks();
			                                        System.out.println("Task canceled.\n");
			                                    }
			                                    else
			                                    {
			                                        System.out.println("Task completed.\n");
			                                        callingLectureSelectionPanel.updateLectureInfo();
			                                    }
			                                }
			                            }
			                        }
			                    });
			                }
			                catch (Connection.ConnectionException e1) {
			                	try { Thread.sleep(100); } catch (InterruptedException e) { }
			        			wd.setVisible(false);
			                	e1.printStackTrace();
			                    JOptionPane.showMessageDialog(MainWindow.instance(), "Connection error", "Error", JOptionPane.ERROR_MESSAGE);
			                }
			                catch (Connection.UnauthorizedException e1) {
			                	try { Thread.sleep(100); } catch (InterruptedException e) { }
			        			wd.setVisible(false);
			                	e1.printStackTrace();
			                    JOptionPane.showMessageDialog(MainWindow.instance(),
			                    		"Error: invalid username or password", "Error", JOptionPane.ERROR_MESSAGE);
			                }
			                catch (LectureAccess.PromptCanceledException e1)
			                {
			                	try { Thread.sleep(100); } catch (InterruptedException e) { }
			        			wd.setVisible(false);
			                }
			                catch (Exception e1) {
			                	try { Thread.sleep(100); } catch (InterruptedException e) { }
			        			wd.setVisible(false);
			                	e1.printStackTrace();
			                }
		                }
            		}
                });
        	}
        	
            @Override
            public void dialogCanceled(DialogWindow source)
            {
            }
        };
        dialogFactory.create();
    }

    public void exportAllChangesToFile()
    {
        File targetZipFile = null;
        ZipOutputStream out = null;

        int numChangedProjects = 0;

        try
        {
            for (String projectId : this.userProfile.getProjectIds())
            {
                Project project = this.userProfile.getProjectForId(projectId);

                // Any earlier child is unset before this project is set, so one project is
                // attached at a time, and needsUpload is checked with it attached.
                if (this.userProfile.hasPropertiesChild())
                    this.userProfile.unsetPropertiesChild();
                this.userProfile.setPropertiesChild(project);

                if (project.needsUpload())
                {
                    // Counted before the save dialog. Canceling that dialog therefore still leaves
                    // the count above zero, and the "no changes" message at the end is not shown.
                    numChangedProjects++;
                    if (targetZipFile == null)
                    {
                        JFileChooser fc = new JFileChooser();
                        // Proposed file name, and a filter showing directories and names ending in
                        // ".zip" in any letter case, such as "DATA.ZIP".
                        fc.setSelectedFile(new File("transcriptions.zip"));

                        fc.setFileFilter(new FileFilter() {
                            @Override public String getDescription() { return ".zip (ZIP archive)"; }
                            @Override public boolean accept(File f) { return f.isDirectory() || f.getName().toLowerCase().endsWith(".zip"); }
                        });

                        final int[] returnVal = new int[1];
                        try
                        {
                            // invokeAndWait throws an Error on the event dispatch thread, so this
                            // method has to be called from another thread. It returns once the
                            // save dialog closes.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override public void run() {
                                    returnVal[0] = fc.showSaveDialog(MainWindow.instance());
                                }});
                        }
                        catch (InvocationTargetException e1) {}
                        catch (InterruptedException e1) {}

                        // Any answer other than approve stops the loop. out is still null then, so
                        // no archive file is created.
                        if (returnVal[0] != JFileChooser.APPROVE_OPTION)
                            break;

                        targetZipFile = fc.getSelectedFile();
                    }

                    if (out == null)
                    {
                        // Opened once at the first changed project and reused for every later one.
                        out = new ZipOutputStream(new java.io.FileOutputStream(targetZipFile));
                    }

                     File dataF = new File(project.getProjectFolder(), "project.yaml");
                    try
                    {
                        FileInputStream in = new FileInputStream(dataF);
                        // With profile id "u1" and project id "p7" the entry is named
                        // "u1__p7__project.yaml". Both ids are in the name, so entries from
                        // different projects in one archive get different names.
                        out.putNextEntry(new ZipEntry(this.userProfile.getId()+"__"+projectId+"__project.yaml"));

                        byte[] b = new byte[1024];
                        int count;
                        // read returns -1 at end of file, which ends the loop. With a 1024-byte
                        // buffer, a 2500-byte file is written as 1024, 1024 and 452 bytes.
                        while ((count = in.read(b)) > 0)
                        {
                            out.write(b, 0, count);
                        }
                        in.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        // skip silently if file not found
                    }

                    dataF = new File(project.getProjectFolder(), "keystroke.log");
                    try
                    {
                        FileInputStream in = new FileInputStream(dataF);
                        out.putNextEntry(new ZipEntry(this.userProfile.getId()+"__"+projectId+"__keystroke.log"));

                        byte[] b = new byte[1024];
                        int count;
                        while ((count = in.read(b)) > 0)
                        {
                            out.write(b, 0, count);
                        }
                        in.close();
                    }
                    catch (FileNotFoundException e)
                    {
                        // skip silently if file not found
                    }

                }
            }

            if (out != null)
                out.close();
        }
        catch (IOException exception)
        {
            // An IOException, from the archive or from a source file, abandons the remaining
            // projects and shows the error.
            exception.printStackTrace();
            javax.swing.JOptionPane.showMessageDialog(MainWindow.instance(),
                    "Error while exporting: "+exception.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // Leaves the profile with no project child, whatever happened in the loop.
            this.userProfile.unsetPropertiesChild();
        }

        // Zero only when no project needed upload.
        if (numChangedProjects == 0)
        {
            javax.swing.JOptionPane.showMessageDialog(MainWindow.instance(),
                    "There are no changes that could be exported.",
                    "Info", javax.swing.JOptionPane.INFORMATION_MESSAGE);
        }
    }
    
    /**
     * Uploads edited transcripts through an UploadTask, which receives the profile, the lecture
     * access and the progress monitor. The monitor pops up without delay and is updated from the
     * task's "progress" events; canceling it calls cancel(true) on the task. Unlike the download
     * flows, completion neither beeps nor refreshes a panel.
     */
    public void uploadSegments()
    {
        final ProgressMonitor progressMonitor = new ProgressMonitor(MainWindow.instance(),
                "Uploading edited\ntranscripts." +
                "\nPlease wait a bit.",
                "", 0, 100);
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setProgress(0);

        final UploadTask uploadTask = new UploadTask(this.userProfile, this.lectureAccess, progressMonitor);
        uploadTask.execute();

        uploadTask.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if ("progress" == evt.getPropertyName()) {
                    int progress = (Integer) evt.getNewValue();
                    progressMonitor.setProgress(progress);
                    progressMonitor.setNote(uploadTask.getNote());
                    if (progressMonitor.isCanceled() || uploadTask.isDone())
                    {
                        if (progressMonitor.isCanceled())
                        {
                            uploadTask.cancel(true);
                            System.out.println("Upload canceled.\n");
                        }
                        else
                        {
                            System.out.println("Upload completed.\n");
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Uploads the project file and the existing logs via PostFile.
     */
    public boolean uploadSegmentsPHP(final Project project, final String name)
    {
		// Stays false unless every upload and the final save complete. Both catch blocks return it
		// unchanged.
		boolean worked = false;
		final WaitDialog wd = new WaitDialog(MainWindow.instance(), GUILabels.instance()
        		.labelWithReplacement(GUILabels.Constants.UPLOADING_PROJECT, name));
        try
        {
        	SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                	wd.setVisible(true);
        	}});
        	
        	// Each of the up to three files below gets at most this many attempts through
        	// PostFile.
        	int maxAttempts = 5;
        	
        	// project.xml is always sent. An exception here skips the optional logs and the save.
        	PostFile.uploadMultipleAttempts(new File(project.getProjectFolder(), "project.xml"), maxAttempts);
        	
        	// if we have a keystroke log, upload it, too
    		File f = new File(project.getProjectFolder(), "keystroke.log");
    		if (f.exists())
    			PostFile.uploadMultipleAttempts(f, maxAttempts);

    		// upload the debug log, if it exists
    		f = new File("debug.log");
    		// "debug.log" is resolved against the process's working directory, not the project
    		// folder.
    		if (f.exists())
    			PostFile.uploadMultipleAttempts(f, maxAttempts);
    		
        	// The project is saved only after all uploads have returned without an exception.
        	project.saveChangesBlocking();
        	
        	try { Thread.sleep(100); } catch (InterruptedException e) { }
			wd.setVisible(false);
        	
			worked = true;
        }
        catch (com.sun.jersey.api.client.UniformInterfaceException ex)
        {
        	try { Thread.sleep(100); } catch (InterruptedException e) { }
			wd.setVisible(false);
			try { Thread.sleep(100); } catch (InterruptedException e) { }
        	// The Jersey client exception carries the HTTP response, and its status is put into
        	// the message. The dialog is hidden and a second 100 ms pause passes before the error
        	// dialog opens.
        	JOptionPane.showMessageDialog(MainWindow.instance(), "Error uploading the transcript: " +
        			ex.getResponse().getClientResponseStatus(), "Error", JOptionPane.ERROR_MESSAGE);
        	ex.printStackTrace();
        	return worked;
        }
        catch (Exception e1) {
        	try { Thread.sleep(100); } catch (InterruptedException e) { }
			wd.setVisible(false);
			try { Thread.sleep(100); } catch (InterruptedException e) { }
        	JOptionPane.showMessageDialog(MainWindow.instance(), "Error uploading the transcript: " +
        			e1.getMessage() + "", "Error", JOptionPane.ERROR_MESSAGE);
        	e1.printStackTrace();
        	return worked;
        }
        finally
        {
        	if (wd.isVisible()) {
            	try { Thread.sleep(100); } catch (InterruptedException e) { }
    			wd.setVisible(false);
        	}
        }
        
        return worked;
    }
    
    /**
     * Ends the JVM with status 0. The shutdown hook registered in the constructor then saves a
     * loaded standard transcription project.
     */
    public class QuitApplicationAction extends CustomAction
    {
        static final int MNEMONIC_KEY = KeyEvent.VK_Q;
        private static final long serialVersionUID = 1L;
        @Override
        protected void performCustomAction(ActionEvent e)
        {
            System.exit(0);
        }
    }

    /**
     * Shows the profile's HELP_MESSAGE property in a plain message dialog, or an empty message
     * when the property is absent.
     */
    public class ShowHelpAction extends CustomAction
	{
	    private static final long serialVersionUID = 1L;
	    @Override
	    protected void performCustomAction(ActionEvent e)
	    {
	    	JOptionPane.showMessageDialog(MainWindow.instance(),
	    			MainController.this.userProfile.getProperty(StringProperties.HELP_MESSAGE,""));
	    }
	}

    /**
     * Opens a dialog with one multiline field keyed "list" under the terms-and-names window title.
     * No listener is set on the factory. enableActions enables this action only in the
     * transcription state.
     */
    public class OpenTermsListAction extends CustomAction
    {
        private static final long serialVersionUID = 1L;
        @Override
        protected void performCustomAction(ActionEvent e)
        {
            DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
            DialogWindow.DialogMultiline i = new DialogWindow.DialogMultiline("", "list");
            i.setNote("Input a list of terms and names related to the currect speech.");
            dialogFactory.dialogItems.add(i);
            dialogFactory.parentFrame = MainWindow.instance();
            dialogFactory.title = GUILabels.instance().asWindowTitle(GUILabels.Constants.SPECIFY_TERMS_AND_NAMES_WINDOW_TITLE);
            dialogFactory.create();
        }
    }

    /**
     * The parameters map, in order, to open enrollment, close enrollment, close transcription and
     * the terms list; quit and help are never toggled here. Callers use three patterns: lecture
     * selection (true, false, false, false), enrollment (false, true, false, false) and
     * transcription (true, false, true, true).
     */
    private void enableActions(boolean bOpenEnrollment, boolean bCloseEnrollment, boolean bCloseShadow, boolean bOpenTermsList)
    {
        this.openEnrollmentAction.setEnabled(bOpenEnrollment);
        this.closeEnrollmentAction.setEnabled(bCloseEnrollment);
        this.closeTranscriptionAction.setEnabled(bCloseShadow);
        this.openTermsListAction.setEnabled(bOpenTermsList);
    }

    /**
     * Public instance fields. They are initialized before the constructor body runs, which is why
     * getSupportedActions finds them set there.
     */
    public OpenEnrollmentAction openEnrollmentAction = new OpenEnrollmentAction();
    public CloseEnrollmentAction closeEnrollmentAction = new CloseEnrollmentAction();
    public CloseTranscriptionAction closeTranscriptionAction = new CloseTranscriptionAction();
    public QuitApplicationAction quitApplicationAction = new QuitApplicationAction();
    public ShowHelpAction showHelpAction = new ShowHelpAction();
    public OpenTermsListAction openTermsListAction = new OpenTermsListAction();

    /**
     * Builds a new EnumMap on each call, keyed by ActionResource and iterating in that enum's
     * declaration order, with one entry for each of the six action fields.
     */
    @Override
    public Map<ActionResource, CustomAction> getSupportedActions() {
        Map<ActionResource, CustomAction> map = new EnumMap<>(ActionResource.class);
        map.put(ActionResource.OPEN_ENROLLMENT, this.openEnrollmentAction);
        map.put(ActionResource.CLOSE_ENROLLMENT, this.closeEnrollmentAction);
        map.put(ActionResource.CLOSE_TRANSCRIPTION, this.closeTranscriptionAction);
        map.put(ActionResource.QUIT_APPLICATION, this.quitApplicationAction);
        map.put(ActionResource.SHOW_HELP, this.showHelpAction);
        map.put(ActionResource.OPEN_TERMS_LIST, this.openTermsListAction);
        return map;
    }

    /**
     * Ends an open attempt without a message: openTranscription and openRTTranscription only call
     * cleanupAfterFailedOpen when they catch it.
     */
    public static class SilentRuntimeError extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Signals a missing audio file during startup. Both open methods catch it and offer to locate
     * the file, building their message from the project's audio resource and not from fileName.
     */
    public static class AudioFileNotFound extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
        public final String fileName;
        public AudioFileNotFound(String fileName)
        {
            this.fileName = fileName;
        }
    }
    
	/**
	 * Picks the properties source by priority. With the RT_TRANSCRIPTION flag set, a project
	 * loaded in the real-time controller wins; without it, a project loaded in the standard
	 * controller wins. If the chosen controller has no project, the profile is returned, and
	 * Defaults.instance only when the profile is null.
	 */
	public PropertiesCollection getPropertiesCollectionChild() {
		// The flag defaults to FALSE, and its string form goes through Boolean.valueOf, so "true"
		// or "TRUE" enable it while any other text, such as "yes", counts as false.
		if (Boolean.valueOf(userProfile.getProperty(FeatureProperties.RT_TRANSCRIPTION, Boolean.FALSE).toString())) {
			if (RTTranscriptionController.instance().getProject() != null) {
				return RTTranscriptionController.instance().getProject();
			}
		}
		else {
			if (TranscriptionController.instance().getProject() != null) {
				return TranscriptionController.instance().getProject();
			}
		}
		if (userProfile != null)
			return userProfile;
		return Defaults.instance;
	}

}
