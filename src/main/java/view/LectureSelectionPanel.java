/*
 * Shows the user's local projects and the lectures offered for download in one table, with the
 * toolbar and row actions that create, import, download, open, export and delete projects. The
 * constructor puts the row actions into an EnumMap that the table model and table both use, builds
 * the toolbar, and ends with updateLectureInfo. Every later change calls that same method to push
 * the profile's projects and the downloadable list into the model and to rebuild the HTML
 * greeting. Dialog-based creation actions pass their results to listener fields, which import the
 * files, save the project and put it into the profile. Network and import work runs off the event
 * thread, on two single-thread executors owned by the panel and on MainController.MAIN_EXECUTOR,
 * and results return to Swing through SwingUtilities.invokeLater.
 */
package view;

import actions.ActionResource;
import actions.CustomAction;

import controller.MainController;

import datamodels.ContentTypes;
import datamodels.ImportingProject;
import datamodels.ImportingProject.ImportListener;
import datamodels.InputMethod;
import datamodels.MetaProject;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;
import datamodels.ProjectFactory;
import datamodels.UserProfile;
import datamodels.UserProfile.ProfileAttributes;
import datamodels.segment.Segment;
import datamodels.segment.SupervisionMode;

import io.AudioWithoutTranscriptImporter;
import io.CtmImporter;
import io.KyTeaImporter;
import io.MlfImporter;
import io.SrtImporter;
import io.XmlImporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import beldato.Connection.ConnectionException;
import beldato.Connection.EmptyDirectLinkException;
import beldato.Connection.UnauthorizedException;
import beldato.DownloadableLectureInfo;
import beldato.LectureAccess;
import beldato.LectureAccess.LoginController;
import beldato.LectureAccess.PromptCanceledException;
import beldato.Login;
import beldato.ProgressListener;

import org.json.simple.parser.ParseException;
import org.xml.sax.SAXException;

import properties.ComponentBuilder;
import properties.Defaults;
import properties.FeatureProperties;

import view.GUILabels.Constants;
import view.analysis.StatisticsDialog;
import view.generalpurpose.DialogWindow;
import view.generalpurpose.DialogWindow.ConditionalFieldEnabler;
import view.generalpurpose.DialogWindow.DialogItem;
import view.generalpurpose.DialogWindow.DialogListener;
import view.generalpurpose.GroupedToolBar;
import view.generalpurpose.ShortnameToolBarButton;
import view.generalpurpose.WaitDialog;

public class LectureSelectionPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Each action is created once, as a field, before the constructor body runs. The table,
	 * through supportedActions, and the toolbar buttons therefore work with the same action
	 * objects and share their enabled state.
	 */
	private final DownloadAction downloadAction = new DownloadAction();
	private final AccessLTArchiveAction accessLTArchiveAction = new AccessLTArchiveAction();
	private final UploadAllAction uploadAction = new UploadAllAction();
	private final ExportAllAction exportAction = new ExportAllAction();
	private final RefreshDbAction refreshDbAction = new RefreshDbAction();
	private final OpenTranscriptionAction openTranscriptionAction = new OpenTranscriptionAction();
	private final DownloadAndTranscribeAction downloadAndTranscribeAction = new DownloadAndTranscribeAction();
	private final LoginAction loginAction = new LoginAction();
	private final CustomAction logoutAction = new LogoutAction();
	private final CustomAction directLinkAction = new DirectLinkAction();
	private final CustomAction showDownloadQueueAction = new ShowDownloadQueueAction();
	private final CustomAction downloadTaskIdQuietlyAction = new DownloadTaskIdQuietlyAction();
	private final CustomAction deleteProjectAction = new DeleteProjectAction();
	private final CustomAction cancelImportAction = new CancelImportAction();
	private final CustomAction showStatisticsAction = new ShowStatisticsPanel();
	private final CustomAction exportKyteaAction = new ExportKyteaAction();
	private final CustomAction exportTextTranscriptionAction = new ExportTextTranscriptionAction();
	private final CustomAction exportSrtTranscriptionAction = new ExportSrtTranscriptionAction();
	/**
	 * Maps each row-level ActionResource to its action. It is filled at the start of the
	 * constructor, before the table model and the table receive it, so both can look up actions
	 * such as DOWNLOAD or REMOVE_PROJECT by key.
	 */
	private final Map<ActionResource, CustomAction> supportedActions = new EnumMap<>(ActionResource.class);
	private final JPanel pnlMain;
	private final JPanel pnlProgressInfo;
	private final JTextPane txtProgressInfo;
	private final JPanel pnlLectures;
	private final LectureTableModel lectureListModel;
	private final LectureTable lectureList;
	private final JScrollPane lectureScrollPane;
	private final GroupedToolBar toolBar;
	private final ShortnameToolBarButton btnImportTranscriptionProject;
	private final ShortnameToolBarButton btnCreateTranscriptionProject;
	private final ShortnameToolBarButton btnCreateRealtimeTranscriptionProject;
	private final ShortnameToolBarButton btnCreateEmptyTranscriptionProject;
	private final ShortnameToolBarButton btnCreateSegmentationProject;
	private final ShortnameToolBarButton btnLogin;
	private final ShortnameToolBarButton btnShowDownloadQueue;
	private final ShortnameToolBarButton btnDownloadTaskIdQuietly;
	private final ShortnameToolBarButton btnAccessLTArchiveAction;
	private final ShortnameToolBarButton btnDirectLink;
	private final ShortnameToolBarButton btnUpload;
	private final ShortnameToolBarButton btnExport;
	/**
	 * The profile currently shown. Every updateLectureInfo(profile, ...) call replaces it, and the
	 * dialog listeners and background runnables read it when they create, store or remove
	 * projects.
	 */
	private UserProfile userProfile;
	private final LectureAccess	lectureAccess;
	/**
	 * Lectures offered for download. It is null from construction until the updateDb runnable
	 * replaces it with a list, and most refreshes pass it along unchanged.
	 */
	private List<DownloadableLectureInfo>	downloadables;
	/**
	 * The login returned by the last prompt, or null when logged out. updateControls reads it to
	 * decide whether the login button carries the login action or the logout action.
	 */
	private Login curLogin = null;

	/**
	 * A single thread, so list refreshes requested through updateDb run one at a time and in the
	 * order they were requested.
	 */
	private ExecutorService dbUpdateThreadPool = Executors.newSingleThreadExecutor();
	/**
	 * A single thread for login, logout and opening projects. A login prompt that is waiting for
	 * user input therefore holds back later tasks instead of running alongside them.
	 */
	private ExecutorService mainThreadPool = Executors.newSingleThreadExecutor();
	private ComponentBuilder componentBuilder;

	/**
	 * Expects a non-null profile, because the updateLectureInfo call at the end reads it to build
	 * the greeting.
	 */
	public LectureSelectionPanel(LectureAccess lectureAccess, UserProfile userProfile) {
		supportedActions.put(ActionResource.DOWNLOAD, downloadAction);
		supportedActions.put(ActionResource.UPLOAD_ALL, uploadAction);
		supportedActions.put(ActionResource.EXPORT_ALL, exportAction);
		supportedActions.put(ActionResource.OPEN_TRANSCRIPTION, openTranscriptionAction);
		supportedActions.put(ActionResource.DOWNLOAD_AND_TRANSCRIBE, downloadAndTranscribeAction);
		supportedActions.put(ActionResource.CANCEL_DOWNLOAD, cancelImportAction);
		supportedActions.put(ActionResource.REMOVE_PROJECT, deleteProjectAction);
		supportedActions.put(ActionResource.SHOW_STATISTICS, showStatisticsAction);
		supportedActions.put(ActionResource.EXPORT_KYTEA, exportKyteaAction);
		supportedActions.put(ActionResource.EXPORT_TRANSCRIPTION_TEXT, exportTextTranscriptionAction);
		supportedActions.put(ActionResource.EXPORT_TRANSCRIPTION_SRT, exportSrtTranscriptionAction);
		supportedActions.put(ActionResource.DIRECT_LINK, directLinkAction);
		supportedActions.put(ActionResource.SHOW_DOWNLOAD_QUEUE, showDownloadQueueAction);
		pnlMain = new JPanel();
		pnlProgressInfo = new JPanel();
		txtProgressInfo = new JTextPane();
		pnlLectures = new JPanel();
		lectureListModel = new LectureTableModel(supportedActions);
		lectureList = new LectureTable(lectureListModel, supportedActions);
		lectureScrollPane = new JScrollPane(lectureList);
		toolBar = new GroupedToolBar();
		btnImportTranscriptionProject = new ShortnameToolBarButton(ActionResource.IMPORT_TRANSCRIPTION_PROJECT);
		btnCreateTranscriptionProject = new ShortnameToolBarButton(ActionResource.NEW_TRANSCRIPTION_PROJECT);
		btnCreateRealtimeTranscriptionProject = new ShortnameToolBarButton(ActionResource.NEW_REALTIME_TRANSCRIPTION_PROJECT);
		btnCreateEmptyTranscriptionProject = new ShortnameToolBarButton(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT);
		btnCreateSegmentationProject = new ShortnameToolBarButton(ActionResource.NEW_SEGMENTATION_PROJECT);
		btnLogin = new ShortnameToolBarButton(ActionResource.LOGIN);
		btnShowDownloadQueue = new ShortnameToolBarButton(ActionResource.SHOW_DOWNLOAD_QUEUE);
		btnDownloadTaskIdQuietly = new ShortnameToolBarButton(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY);
		btnAccessLTArchiveAction = new ShortnameToolBarButton(ActionResource.ACCESS_LT_ARCHIVE);
		btnDirectLink = new ShortnameToolBarButton(ActionResource.DIRECT_LINK);
		btnUpload = new ShortnameToolBarButton(ActionResource.UPLOAD_ALL);
		btnExport = new ShortnameToolBarButton(ActionResource.EXPORT_ALL);
		this.lectureAccess = lectureAccess;
		// componentBuilder must be set before makeToolbarComponentGroup runs, because the
		// project-creation buttons are built through it.
		componentBuilder = new ComponentBuilder(userProfile);
		lectureAccess.addProgressListener(new MyProgressListener());
		setLayout(new BorderLayout());
		pnlMain.setLayout(new BorderLayout());
		// A double-click with the left button downloads a downloadable lecture row and opens it
		// when finished, or opens a local project row. Any other row, and any single click, does
		// nothing.
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()==2 && e.getButton()==MouseEvent.BUTTON1) {
					if(getSelectedObject() instanceof DownloadableLectureInfo) {
						downloadSelection(true);
					} else
					if(getSelectedObject() instanceof Project) {
						openProject((Project)getSelectedObject());
					}
				}
			}
		};
		lectureList.addMouseListener(mouseListener);
		pnlLectures.setLayout(new BorderLayout());
		pnlMain.add(toolBar, BorderLayout.NORTH);
		txtProgressInfo.setEditable(false);
		// HTML content lets updateLectureProgressInfo use line breaks and bold counts. The
		// background colour (230,230,250) equals the bgcolor #E6E6FA written into that HTML, so
		// the pane and its text blend.
		txtProgressInfo.setContentType("text/html");
		txtProgressInfo.setBackground(new Color(230,230,250));
		pnlProgressInfo.add(txtProgressInfo);
		pnlProgressInfo.setBackground(new Color(230,230,250));
		// The greeting panel is placed above the table only when the anonymous-login feature reads
		// false. Otherwise the text pane is still filled but never shown.
		if (Defaults.instance.getProperty(FeatureProperties.ANONYMOUS_LOGIN)==Boolean.FALSE){
			pnlLectures.add(pnlProgressInfo, BorderLayout.NORTH);
		}
		pnlLectures.add(lectureScrollPane, BorderLayout.CENTER);
		// The group is added before layoutControls, so the layout includes every button.
		toolBar.addComponentGroup(makeToolbarComponentGroup());
		toolBar.layoutControls();
		toolBar.setFloatable(false);
		pnlMain.add(pnlLectures);
		// Nothing has been added to this panel yet, so replacing its layout here loses no
		// constraints.
		setLayout(new BorderLayout());
		add(pnlMain, BorderLayout.CENTER);
		// Passing null for the downloadables leaves the download part of the model empty until
		// updateDb supplies a list.
		updateLectureInfo(userProfile, null);
	}
	/**
	 * Each button gets its action first, then a builder decides which component goes into the
	 * group for that resource. The five project-creation buttons go through componentBuilder,
	 * which wraps the user profile. Login, direct link, download queue, quiet task download,
	 * archive access, upload and export go through builders over Defaults.instance, so the
	 * profile's settings do not govern those seven.
	 */
	private GroupedToolBar.ComponentGroup makeToolbarComponentGroup() {
		GroupedToolBar.ComponentGroup componentGroup = new GroupedToolBar.ComponentGroup();
		btnCreateTranscriptionProject.setAction(new NewTranscriptionProjectAction());
		componentGroup.add(componentBuilder.getComponentOrDummy(btnCreateTranscriptionProject, ActionResource.NEW_TRANSCRIPTION_PROJECT));
		btnCreateRealtimeTranscriptionProject.setAction(new NewRealtimeTranscriptionProjectAction());
		componentGroup.add(componentBuilder.getComponentOrDummy(btnCreateRealtimeTranscriptionProject, ActionResource.NEW_REALTIME_TRANSCRIPTION_PROJECT));
		btnCreateEmptyTranscriptionProject.setAction(new NewTranscriptionProjectWithoutInitialTranscriptAction());
		componentGroup.add(componentBuilder.getComponentOrDummy(btnCreateEmptyTranscriptionProject, ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT));
		btnImportTranscriptionProject.setAction(new ImportTranscriptionProjectAction());
		componentGroup.add(componentBuilder.getComponentOrDummy(btnImportTranscriptionProject, ActionResource.IMPORT_TRANSCRIPTION_PROJECT));
		btnCreateSegmentationProject.setAction(new NewSegmentationProjectAction());
		componentGroup.add(componentBuilder.getComponentOrDummy(btnCreateSegmentationProject, ActionResource.NEW_SEGMENTATION_PROJECT));
		btnLogin.setAction(loginAction);
		componentGroup.add(new ComponentBuilder(Defaults.instance).getComponentOrDummy(btnLogin, ActionResource.LOGIN));
		btnDirectLink.setAction(directLinkAction);
		componentGroup.add(new ComponentBuilder(Defaults.instance).getComponentOrDummy(btnDirectLink, ActionResource.DIRECT_LINK));
		btnShowDownloadQueue.setAction(showDownloadQueueAction);
		componentGroup.add(new ComponentBuilder(Defaults.instance).getComponentOrDummy(btnShowDownloadQueue, ActionResource.SHOW_DOWNLOAD_QUEUE));		
		btnDownloadTaskIdQuietly.setAction(downloadTaskIdQuietlyAction);
		componentGroup.add(new ComponentBuilder(Defaults.instance).getComponentOrDummy(btnDownloadTaskIdQuietly, ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY));
		btnAccessLTArchiveAction.setAction(accessLTArchiveAction);
		componentGroup.add(new ComponentBuilder(Defaults.instance).getComponentOrDummy(btnAccessLTArchiveAction, ActionResource.ACCESS_LT_ARCHIVE));
		btnUpload.setAction(uploadAction);
		componentGroup.add(new ComponentBuilder(Defaults.instance).getComponentOrDummy(btnUpload, ActionResource.UPLOAD_ALL));
		btnExport.setAction(exportAction);
		componentGroup.add(new ComponentBuilder(Defaults.instance).getComponentOrDummy(btnExport, ActionResource.EXPORT_ALL));
		return componentGroup;
	}

	/**
	 * Returns whatever the model holds for the selected row. With no selection, the row index
	 * passed is -1.
	 */
	private Object getSelectedObject() {
		return lectureListModel.getRowValue(lectureList.getSelectedRow());
	}
	/**
	 * Lets the model refresh its action states, then swaps the login button's action: a null
	 * curLogin shows login, anything else shows logout. It is queued on the event thread after
	 * login, logout and finished imports, and called directly after deletions and cancellations.
	 */
	private void updateControls() {
		lectureListModel.updateControls();
		if(curLogin==null)
			btnLogin.setAction(loginAction);
		else
			btnLogin.setAction(logoutAction);
	}
	/**
	 * Returns null when nothing is selected or when the selected row is not a MetaProject, so
	 * downloads start only from metadata rows.
	 */
	private MetaProject getSelectedProjectOrNull() {
		if(lectureList.getSelectedRow()<0 || !(lectureListModel.getRowValue(lectureList.getSelectedRow()) instanceof MetaProject))
			return null;
		return (MetaProject)lectureListModel.getRowValue(lectureList.getSelectedRow());
	}
	/**
	 * Refreshes the table and greeting from the stored profile and downloadables, for callers
	 * outside the panel.
	 */
	public void updateLectureInfo() {
		updateLectureInfo(userProfile, downloadables);
	}
	/**
	 * The field is replaced first, because updateLectureProgressInfo loops over userProfile's
	 * projects rather than over the argument's.
	 */
	public void updateLectureInfo(UserProfile profile, List<DownloadableLectureInfo> downloadables) {
		userProfile = profile;
		lectureListModel.setProjectsFromUserProfile(profile);
		lectureListModel.setDownloadables(downloadables);
		updateLectureProgressInfo(profile);
	}
	public void updateLectureProgressInfo() {
		updateLectureProgressInfo(userProfile);
	}

	/**
	 * Builds the greeting as HTML: the name if the profile has FULL_NAME, then a hint chosen from
	 * how many projects are complete, then optional statistics. Example: two projects with 10 of
	 * 10 and 4 of 10 segments transcribed give one finished transcription and 14 finished
	 * segments. Because 1 differs from 2, the hint asks for a double-click, and the upload
	 * sentence appears because 14 is above 0.
	 */
	private void updateLectureProgressInfo(UserProfile profile) {
		StringBuilder infoTextB = new StringBuilder();
		infoTextB.append("<html>"
				+ "<body bgcolor=\"#E6E6FA\">"
				+ "<center><font face=\"verdana\">"
				+ "Hello");
		if (profile.hasAttribute(ProfileAttributes.FULL_NAME)){
			infoTextB.append(new StringBuilder(" ")
				.append(profile.getAttribute(ProfileAttributes.FULL_NAME))
				.append(",<br><br>").toString());
		}
		else
			infoTextB.append(",<br><br>");
		
		int numFinishedTranscriptions = 0;
		int numFinishedSegments = 0;
		int numWordsEdited = 0;
		
		// Each count attribute is turned into an int through toString and Integer.valueOf, so a
		// non-numeric value throws NumberFormatException. A project that lacks either segment
		// attribute adds nothing to either count.
		for(String projectId : userProfile.getProjectIds()) {
			Project project = userProfile.getProjectForId(projectId);
			if(project.hasAttribute(ProjectAttributes.NUM_SEGMENTS_ENABLED) &&
					project.hasAttribute(ProjectAttributes.NUM_SEGMENTS_TRANSCRIBED)) {
				int numSegsEnabled = Integer.valueOf(project.getAttribute(ProjectAttributes.NUM_SEGMENTS_ENABLED, 0).toString());
				int numSegsTranscribed = Integer.valueOf(project.getAttribute(ProjectAttributes.NUM_SEGMENTS_TRANSCRIBED, 0).toString());
				// A project counts as finished when every enabled segment is transcribed, so a
				// project with 0 enabled and 0 transcribed segments also counts.
				if(numSegsEnabled == numSegsTranscribed)
					numFinishedTranscriptions++;
				numFinishedSegments+=numSegsTranscribed;
			}
			if (project.hasAttribute(ProjectAttributes.NUM_WORDS_EDITED))
			{
				numWordsEdited+=Integer.valueOf(project.getAttribute(ProjectAttributes.NUM_WORDS_EDITED, 0).toString());
			}
			
		}
		// With no projects both sides are 0, so an empty profile also gets the hint to open the
		// download queue.
		if(userProfile.getProjectIds().length==numFinishedTranscriptions)
		{
			infoTextB.append(new StringBuilder("to set up a new transcription task, please click on \"")
			.append(GUILabels.instance().label(GUILabels.Constants.SHOW_DOWNLOAD_QUEUE)).append(".\"<br><br>")
			.toString());
		}
		else
			infoTextB.append("to start transcribing, please double-click an item from the list.<br><br>");
		if (numFinishedSegments>0)
			infoTextB.append("To upload your transcriptions, use the 'Upload' button above. <b>");
		// The statistics sentences are added only when the SHOW_PROGRESS_STATISTICS property is
		// true, and each one only when its count is above zero.
		if((Boolean)profile.getProperty(FeatureProperties.SHOW_PROGRESS_STATISTICS, false)){
			if (numFinishedSegments>0)
			{	
				infoTextB.append(new StringBuilder("So far, you have transcribed <b>").append(numFinishedSegments)
					.append("</b> segments, and <b>").append(numFinishedTranscriptions)
					.append("</b> complete talks!").toString());
			}
			if (numWordsEdited>0)
			{
				infoTextB.append(new StringBuilder("<br>You have performed edits on <b>").append(numWordsEdited)
						.append("</b> words!<br>").toString());
			}
			
		}
		
		
		infoTextB.append("</font></center></body></html>");
		// The pane is written only when SHOW_GREETING is true. Otherwise it keeps its previous
		// text, which is empty at start.
		if((Boolean)profile.getProperty(FeatureProperties.SHOW_GREETING, false))
			txtProgressInfo.setText(infoTextB.toString());
	}

	/**
	 * Queues the list refresh on the single db thread and returns at once. Login and logout both
	 * call it.
	 */
	public void updateDb() {
		dbUpdateThreadPool.execute(downloadProjectsListRunnable);
	}

	/**
	 * Replaces downloadables with a new empty list, hands that list to the model, and enables the
	 * refresh action, which starts disabled. It runs on the db thread, not on the event thread.
	 */
	Runnable downloadProjectsListRunnable = new Runnable() {
		public void run() {
			downloadables = new LinkedList<DownloadableLectureInfo>();
			lectureListModel.setDownloadables(downloadables);
			refreshDbAction.setEnabled(true);
		}
	};
	/**
	 * The dialog's field ids are the keys createTranscriptionProjectDialogListener reads back:
	 * description, presenter, audio, transcript, supplementary, transcriptionInput,
	 * labelingConstraints and budget. Renaming an id here needs the same change in the listener.
	 */
	public class NewTranscriptionProjectAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		
		public NewTranscriptionProjectAction() {
			setResources(ActionResource.NEW_TRANSCRIPTION_PROJECT);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
			DialogWindow.DialogString s = new DialogWindow.DialogString("Project description", "description");
			dialogFactory.dialogItems.add(s);
			s = new DialogWindow.DialogString("Presenter", "presenter");
			s.setOptional(true);
			dialogFactory.dialogItems.add(s);
			// File filters are given as alternating pairs of extension and description.
			DialogWindow.DialogFile f = new DialogWindow.DialogFile("Audio file", "audio", new String[]{
					".wav", ".wav audio file", ".ogg", ".ogg compressed audio file"});
			dialogFactory.dialogItems.add(f);
			// The .xml choice is offered only when the profile's XML_IMPORT_ENABLED property is
			// Boolean.TRUE. The listener checks for all four extensions either way.
			if (userProfile.getProperty(FeatureProperties.XML_IMPORT_ENABLED, false) == Boolean.TRUE)
			{	
				f = new DialogWindow.DialogFile("Transcript file", "transcript",	new String[]{
					".ctm", "NIST .ctm label file (word-aligned, with confidences)",
					".srt", ".srt subtitle file (segment-aligned)",
					".mlf", "HTK .mlf label file (word-aligned)",
					".xml", ".xml file (word-aligned, with confidences and more)"
			});
			}
			else
				f = new DialogWindow.DialogFile("Transcript file", "transcript",	new String[]{
						".ctm", "NIST .ctm label file (word-aligned, with confidences)",
						".srt", ".srt subtitle file (segment-aligned)",
						".mlf", "HTK .mlf label file (segment-aligned)"
				});
				
			dialogFactory.dialogItems.add(f);
			f = new DialogWindow.DialogFile("Supplementary text file", "supplementary", new String[]{
					".txt", ".txt UTF8 text"});
			f.setOptional(true);
			f.setTooltip("<html>Helpful supplementary text, e.g. <br>lecture abstract or list of named <br>entities, that will be displayed <br>on the side of the screen.</html>");
			dialogFactory.dialogItems.add(f);
			DialogWindow.DialogMultiOption m = new DialogWindow.DialogMultiOption("Input method", "transcriptionInput", new String[]{
					InputMethod.AIDED.getGuiLabel(),
					InputMethod.AIDED_POST_EDIT.getGuiLabel(),
					InputMethod.LABELING.getGuiLabel(),
			});
			dialogFactory.dialogItems.add(m);
			s = new DialogWindow.DialogString("Input options", "labelingConstraints");
			s.setOptional(true);
			s.setTooltip("<html>Allows to specify descriptive labels displayed before hypothesis <br>" +
					"and correction. For labeling mode, the input type can be specified.<br>" + 
					"Concatenate the following %-directives:<br>" +
					"<pre>" +
					"  %desc(x) -> display 'x' before correction edit field.<br>" +
					"  %hypodesc(x) -> display 'x' before hypothesis text.<br>" +
					"  %text(x) -> Prepopulate edit field with string 'x'.<br>" +
					"  (labeling mode only):<br>" +
					"  %int() -> Constrain input to integers.<br>" +
					"  %int(1) -> default value<br>" +
					"  %double() -> Constrain input to floating number.<br>" +
					"  %radio(a|b|@c) -> Constrain input to exclusive categories a,b,c,<br>" +
					"\t\t\t\t\t\tand pre-select c.<br>" +
					"  %check(a|@b|@c) -> Constraint input to non-excluxive categories<br>" +
					"                       a,b,c, and pre-select a and b.<br>" +
					"" +
					"Transcription examples: <br>" + 
					"  '%desc(Corrected:)<br>" +
					"  '%desc(Corrected:)%hypodesc(ASR:)%text()<br>" +
					"Labeling examples: <br>" + 
					"  '%desc(French:)%hypodesc(German:)%text()<br>" +
					"  '%desc(# errors:)%hypodesc(Transcription:)%int(0)<br>" +
					"  '%desc(# errors:)%radio(0|1-2|3-5|>6)<br>" +
					"</pre></html>"
					);
			dialogFactory.dialogItems.add(s);
			// The constraints field is enabled exactly when the chosen method is one of the three
			// offered labels, which covers every choice this dialog allows.
			dialogFactory.conditionalFieldEnablers.add(new ConditionalFieldEnabler() {
				@Override
				public boolean isEnabled(DialogWindow sender) {
					if (!sender.getItem("transcriptionInput").getValue().equals(InputMethod.LABELING.getGuiLabel()) &&
							!sender.getItem("transcriptionInput").getValue().equals(InputMethod.AIDED.getGuiLabel()) &&
							!sender.getItem("transcriptionInput").getValue().equals(InputMethod.AIDED_POST_EDIT.getGuiLabel()))
						return false;
					return true;
				}
				
				@Override
				public String getFieldId() {
					return "labelingConstraints";
				}
			});
			DialogWindow.DialogBoolean b = new DialogWindow.DialogBoolean("Enable budgeted transcription", "budget");
			b.setValue(false);
			b.setTooltip("<html>In budgeted mode, segments are automatically<br>chosen based on word confidences such that as<br>many errors can be corrected as possible given<br>a configurable transcription time limit.</html>");
			dialogFactory.dialogItems.add(b);
			// Budgeted transcription is disabled while the labeling method is chosen. The listener
			// also ignores the budget value in that case.
			dialogFactory.conditionalFieldEnablers.add(new ConditionalFieldEnabler() {
				@Override
				public boolean isEnabled(DialogWindow sender) {
					return !sender.getItem("transcriptionInput").getValue().equals(InputMethod.LABELING.getGuiLabel());
				}
				
				@Override
				public String getFieldId() {
					return "budget";
				}
				});
			dialogFactory.parentFrame = MainWindow.instance();
			dialogFactory.title = GUILabels.instance().label(Constants.CREATE_PROJECT_TITLE);
			dialogFactory.listener = createTranscriptionProjectDialogListener;
			dialogFactory.create();		
		}
	}

	/**
	 * One shared listener instance serves every dialog; it keeps no state between calls.
	 */
	CreateTranscriptionProjectDialogListener createTranscriptionProjectDialogListener = new CreateTranscriptionProjectDialogListener();
	public class CreateTranscriptionProjectDialogListener implements DialogListener {

		/**
		 * Imports the transcript with the importer matching the file's lowercase extension. It
		 * then adds optional constraints, supplementary text and the budget tag, saves, and
		 * registers the project in the profile. An import exception, or an extension other than
		 * .ctm, .srt, .mlf or .xml, leaves project null, and the method returns without saving or
		 * refreshing.
		 */
		@Override
		public void dialogConfirmed(DialogWindow source) {
			/* try to import */
			Project project = null;
			// POST_EDIT is used only when the dialog has no input-method field. This dialog always
			// has one, so the chosen label is mapped back through InputMethod.itemForGuiLabel.
			InputMethod transcriptionInput = InputMethod.POST_EDIT;
			if (source.getItem("transcriptionInput")!=null)
				transcriptionInput = InputMethod.itemForGuiLabel((String)source.getItem("transcriptionInput").getValue());
			boolean chooseTimeBudget = false;
			if (source.getItem("budget")!=null && transcriptionInput!=InputMethod.LABELING)
				chooseTimeBudget = (boolean) source.getItem("budget").getValue();
			// The title comes from the profile's name generator applied to the description, while
			// the raw description is stored separately.
			String title = userProfile.generateProjectNameForDescription((String) source.getItem("description").getValue());
			String description=(String) source.getItem("description").getValue();
			String presenter=(String) source.getItem("presenter").getValue();
			File transcriptFile=(File) source.getItem("transcript").getValue();
			File supplementaryFile=(File) source.getItem("supplementary").getValue();
			// Only the audio file's path is passed to the importer; the transcript is passed as a
			// File.
			String audioFileName=((File)source.getItem("audio").getValue()).getPath();
			try {
				// Each branch gives its importer the same four settings before importProject. The
				// check ignores case, so "talk.CTM" selects the CTM importer.
				if (source.getItem("transcript").getValue().toString().toLowerCase().endsWith(".ctm")) //CTM
				{
					CtmImporter importer = new CtmImporter(userProfile);
					importer.transcriptionInput = transcriptionInput;
					importer.title = title;
					importer.description = description;
					importer.presenter = presenter;
					project = importer.importProject(transcriptFile, audioFileName);
				}
				else if (source.getItem("transcript").getValue().toString().toLowerCase().endsWith(".srt")) // SRT
				{
					SrtImporter importer = new SrtImporter(userProfile);
					importer.transcriptionInput = transcriptionInput;
					importer.title = title;
					importer.description = description;
					importer.presenter = presenter;
					project = importer.importProject(transcriptFile, audioFileName);

				}
				else if (source.getItem("transcript").getValue().toString().toLowerCase().endsWith(".mlf")) // MLF
				{
					MlfImporter importer = new MlfImporter(userProfile);
					importer.transcriptionInput = transcriptionInput;
					importer.title = title;
					importer.description = description;
					importer.presenter = presenter;
					project = importer.importProject(transcriptFile, audioFileName);
				}
				else if (source.getItem("transcript").getValue().toString().toLowerCase().endsWith(".xml")) // XML
				{
					XmlImporter importer = new XmlImporter(userProfile);
					importer.transcriptionInput = transcriptionInput;
					importer.title = title;
					importer.description = description;
					importer.presenter = presenter;
					project = importer.importProject(transcriptFile, audioFileName);
				}

			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			if(project==null) return;
			// An empty constraints string is left unset; only a non-empty string becomes
			// INPUT_CONSTRAINT.
			if (!source.getItem("labelingConstraints").getValue().equals(""))
			{
					project.setAttribute(ProjectAttributes.INPUT_CONSTRAINT, source.getItem("labelingConstraints").getValue());
			}
			// The supplementary file is read as UTF-8, line by line, and each line is ended with
			// the platform separator. For example, lines "a" and "b" become "a\nb\n" on Unix-like
			// systems. A missing file is only printed, and the project is still saved.
			if(supplementaryFile!=null && !"".equals(supplementaryFile.getPath())){
				try {
					Scanner scanner = new Scanner(new FileInputStream(supplementaryFile), "UTF-8");
					try{
						StringBuilder sb = new StringBuilder();
					    while(scanner.hasNextLine()){
					      String line = scanner.nextLine();
					      sb.append(line);
					      sb.append(System.lineSeparator());
					    }
					    String text = sb.toString();
					    project.getSupplementaryTextResource().setText(text);
					} finally {
						scanner.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Budget mode is recorded as the task description "maxTimeChoose".
			if (chooseTimeBudget)
				project.setAttribute(ProjectAttributes.TASK_INTERNAL_DESCRIPTION, "maxTimeChoose");
			try {
				// A save failure is only printed; the project is still put into the profile and
				// shown in the list.
				project.saveChangesBlocking();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			userProfile.putProject(project.getId(), project);
			updateLectureInfo(userProfile, downloadables);
		}

		@Override
		public void dialogCanceled(DialogWindow source) {
			// do nothing for now
		}

	}

	/**
	 * The realtime dialog accepts only .ctm transcripts and asks for an enrollment flag and a
	 * method string, with no presenter or supplementary file.
	 */
	public class NewRealtimeTranscriptionProjectAction extends CustomAction {
		private static final long serialVersionUID = 1L;

		public NewRealtimeTranscriptionProjectAction() {
			setResources(ActionResource.NEW_REALTIME_TRANSCRIPTION_PROJECT);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
			DialogWindow.DialogString s = new DialogWindow.DialogString("Project description", "description");
			dialogFactory.dialogItems.add(s);
			DialogWindow.DialogFile f = new DialogWindow.DialogFile("Audio file", "audio", new String[]{
					".wav", ".wav audio file", ".ogg", ".ogg compressed audio file"});
			dialogFactory.dialogItems.add(f);
			f = new DialogWindow.DialogFile("Transcript file", "transcript",	new String[]{
					".ctm", "NIST .ctm label file (word-aligned, with confidences)"
		});
			dialogFactory.dialogItems.add(f);
			DialogWindow.DialogBoolean b = new DialogWindow.DialogBoolean("Enrollment", "enrollment");
			b.setValue(false);
			dialogFactory.dialogItems.add(b);
			s = new DialogWindow.DialogString("Method (b|b2|m|m2|a|aa)", "method");
			dialogFactory.dialogItems.add(s);
			dialogFactory.parentFrame = MainWindow.instance();
			dialogFactory.title = GUILabels.instance().label(Constants.CREATE_PROJECT_TITLE);
			dialogFactory.listener = createRealtimeTranscriptionProjectDialogListener;
			dialogFactory.create();		
		}
	}

	CreateRealtimeTranscriptionProjectDialogListener createRealtimeTranscriptionProjectDialogListener = new CreateRealtimeTranscriptionProjectDialogListener();
	public class CreateRealtimeTranscriptionProjectDialogListener implements DialogListener {

		/**
		 * Imports a .ctm transcript with the POST_EDIT method, then tags the project with the
		 * enrollment flag and the method. Any other extension throws IllegalArgumentException,
		 * which none of the catch clauses handle, so it leaves dialogConfirmed.
		 */
		@Override
		public void dialogConfirmed(DialogWindow source) {
			/* try to import */
			Project project = null;
			boolean enrollment = false;
			if (source.getItem("enrollment")!=null)
				enrollment = (boolean) source.getItem("enrollment").getValue();
			String title = userProfile.generateProjectNameForDescription((String) source.getItem("description").getValue());
			String description=(String) source.getItem("description").getValue();
			String method = (String) source.getItem("method").getValue();
			File transcriptFile=(File) source.getItem("transcript").getValue();
			String audioFileName=((File)source.getItem("audio").getValue()).getPath();
			try {
				if (source.getItem("transcript").getValue().toString().toLowerCase().endsWith(".ctm")) //CTM
				{
					CtmImporter importer = new CtmImporter(userProfile);
					importer.transcriptionInput = InputMethod.POST_EDIT;
					importer.title = title;
					importer.description = description;
					project = importer.importProject(transcriptFile, audioFileName);
				}
				else
				{
					throw new IllegalArgumentException("bad filetype: " + source.getItem("transcript").getValue().toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			if(project==null) return;
			String enrAttStr;
			if (enrollment)
				enrAttStr = "rtEnrollment1";
			else
				enrAttStr = "rtEnrollment0";
			String methodAttrStr;
			// Each accepted method string is prefixed with "rtMethod", and enrollment becomes
			// "rtEnrollment1" or "rtEnrollment0". For example, enrollment checked with method "m2"
			// gives "rtEnrollment1-rtMethodm2". Any other string, including an empty one, throws
			// before saveChangesBlocking, so the project is neither saved nor added to the
			// profile.
			if (method.equals("b"))
				methodAttrStr = "rtMethodb";
			else if (method.equals("b2"))
				methodAttrStr = "rtMethodb2";
			else if (method.equals("m"))
				methodAttrStr = "rtMethodm";
			else if (method.equals("a"))
				methodAttrStr = "rtMethoda";
			else if (method.equals("aa"))
				methodAttrStr = "rtMethodaa";
			else if (method.equals("m2"))
				methodAttrStr = "rtMethodm2";
			else
				throw new IllegalArgumentException("bad RT method: " + method);
			project.setAttribute(ProjectAttributes.TASK_INTERNAL_DESCRIPTION, enrAttStr + "-" + methodAttrStr);
			try {
				project.saveChangesBlocking();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			userProfile.putProject(project.getId(), project);
			updateLectureInfo(userProfile, downloadables);
		}

		@Override
		public void dialogCanceled(DialogWindow source) {
			// do nothing for now
		}

	}

	/**
	 * Same dialog as the transcript-based creation, minus the transcript, input method,
	 * constraints and budget fields.
	 */
	public class NewTranscriptionProjectWithoutInitialTranscriptAction extends CustomAction {
		private static final long serialVersionUID = 1L;

		public NewTranscriptionProjectWithoutInitialTranscriptAction() {
			setResources(ActionResource.NEW_TRANSCRIPTION_PROJECT_WITHOUT_INITIAL_TRANSCRIPT);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
			DialogWindow.DialogString s = new DialogWindow.DialogString("Project description", "description");
			dialogFactory.dialogItems.add(s);
			s = new DialogWindow.DialogString("Presenter", "presenter");
			s.setOptional(true);
			dialogFactory.dialogItems.add(s);
			DialogWindow.DialogFile f = new DialogWindow.DialogFile("Audio file", "audio", new String[]{
					".wav", ".wav audio file", ".ogg", ".ogg compressed audio file"});
			dialogFactory.dialogItems.add(f);
			f = new DialogWindow.DialogFile("Supplementary text file", "supplementary", new String[]{
					".txt", ".txt UTF8 text"
				});
			f.setOptional(true);
			dialogFactory.dialogItems.add(f);
			dialogFactory.parentFrame = MainWindow.instance();
			dialogFactory.title = GUILabels.instance().label(Constants.CREATE_PROJECT_WITHOUT_INITIAL_TRANSCRIPT_TITLE);
			dialogFactory.listener = createTranscriptionProjectWithoutInitialTranscriptDialogListener;
			dialogFactory.create();		
		}
	}

	CreateTranscriptionProjectWithoutTranscriptDialogListener createTranscriptionProjectWithoutInitialTranscriptDialogListener = new CreateTranscriptionProjectWithoutTranscriptDialogListener();
	public class CreateTranscriptionProjectWithoutTranscriptDialogListener implements DialogListener {

		/**
		 * Follows the transcription listener's steps, but no transcript is read and no constraints
		 * or budget are set. An import exception leaves project null and returns before the
		 * profile changes.
		 */
		@Override
		public void dialogConfirmed(DialogWindow source) {
			/* try to import */
			Project project = null;
			String title = userProfile.generateProjectNameForDescription((String) source.getItem("description").getValue());
			String description=(String) source.getItem("description").getValue();
			String presenter=(String) source.getItem("presenter").getValue();
			File supplementaryFile=(File)source.getItem("supplementary").getValue();
			String audioFileName=((File)source.getItem("audio").getValue()).getPath();
			try {
				AudioWithoutTranscriptImporter importer = new AudioWithoutTranscriptImporter(userProfile);
				importer.title = title;
				importer.description = description;
				importer.presenter = presenter;
				// The audio File is both the import source and the audio path, so both arguments
				// name the same file.
				project = importer.importProject(new File(audioFileName), audioFileName);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			if(project==null) return;
			if(supplementaryFile!=null && !"".equals(supplementaryFile.getPath())){
				try {
					Scanner scanner = new Scanner(new FileInputStream(supplementaryFile), "UTF-8");
					try{
						StringBuilder sb = new StringBuilder();
					    while(scanner.hasNextLine()){
					      String line = scanner.nextLine();
					      sb.append(line);
					      sb.append(System.lineSeparator());
					    }
					    String text = sb.toString();
					    project.getSupplementaryTextResource().setText(text);
					} finally {
						scanner.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			try {
				project.saveChangesBlocking();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			userProfile.putProject(project.getId(), project);
			updateLectureInfo(userProfile, downloadables);
		}

		@Override
		public void dialogCanceled(DialogWindow source) {
			// do nothing for now
		}

	}

	public class ImportTranscriptionProjectAction extends CustomAction {
		private static final long serialVersionUID = 1L;

		public ImportTranscriptionProjectAction() {
			setResources(ActionResource.IMPORT_TRANSCRIPTION_PROJECT);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			// The dialog takes a single .yaml project file under the id "transcript", which the
			// listener reads back.
			DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
			DialogWindow.DialogFile f = new DialogWindow.DialogFile("Project file", "transcript",	new String[]{
					".yaml", ".yaml file (transcription project)"
		});
			dialogFactory.dialogItems.add(f);
			dialogFactory.parentFrame = MainWindow.instance();
			dialogFactory.title = GUILabels.instance().label(Constants.CREATE_PROJECT_TITLE);
			dialogFactory.listener = importTranscriptionProjectDialogListener;
			dialogFactory.create();		
		}
	}

	ImportTranscriptionProjectDialogListener importTranscriptionProjectDialogListener = new ImportTranscriptionProjectDialogListener();
	public class ImportTranscriptionProjectDialogListener implements DialogListener {

		@Override
		public void dialogConfirmed(DialogWindow source) {
			/* try to import */
			Project project = null;
			
			try { 
				// Any parse or I/O failure while loading, copying or reading segments returns
				// before saving, so the profile is unchanged.
				File projectFile = (File) source.getItem("transcript").getValue();
				project = ProjectFactory.loadProjectMetadataFromYaml(userProfile, projectFile);
				// segments are read from the project's own folder, where the profile also looks for
				// project.yaml, so the chosen file is copied there under that name first
				String fileName = (String) properties.IOProperties.PROJECT_FILENAME.getDefaultPropertyValue();
				File inFolder = new File(project.getProjectFolder(), fileName);
				// Canonical paths are compared so that a file already at the target location is
				// not copied onto itself, even when the two paths are written differently.
				if (!inFolder.getCanonicalFile().equals(projectFile.getCanonicalFile()))
					org.apache.commons.io.FileUtils.copyFile(projectFile, inFolder);
				project.setPropertyIfPossible(properties.IOProperties.PROJECT_FILENAME, fileName);
				project.loadSegmentData();
				// Segments are loaded and a missing date-added value is filled in before the save,
				// so the saved project contains both.
				project.initializeDateAddedIfNecessary();
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			} catch (SAXException e1) {
				e1.printStackTrace();
				return;
			}
			try {
				project.saveChangesBlocking();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			userProfile.putProject(project.getId(), project);
			updateLectureInfo(userProfile, downloadables);
		}

		@Override
		public void dialogCanceled(DialogWindow source) {
			// do nothing for now
		}

	}

	public class NewSegmentationProjectAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		
		public NewSegmentationProjectAction() {
			setResources(ActionResource.NEW_SEGMENTATION_PROJECT);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			// The segmentation data file is required and the reference file is optional; both use
			// the .annot filter.
			DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
			DialogWindow.DialogString s = new DialogWindow.DialogString("Project description", "description");
			dialogFactory.dialogItems.add(s);
			DialogWindow.DialogFile f = new DialogWindow.DialogFile("Segmentation file", "data", new String[]{
					".annot", ".annot file (KyTea Annotation File)"});
			dialogFactory.dialogItems.add(f);
			f = new DialogWindow.DialogFile("Reference file (opt.)", "reference", new String[]{
					".annot", ".annot file (KyTea Annotation File)"});
			f.setOptional(true);
			dialogFactory.dialogItems.add(f);
			dialogFactory.parentFrame = MainWindow.instance();
			dialogFactory.title = GUILabels.instance().label(Constants.CREATE_SEGMENTATION_PROJECT_TITLE);
			dialogFactory.listener = createSegmentationProjectDialogListener;
			dialogFactory.create();		
		}
	}
	CreateSegmentationProjectDialogListener createSegmentationProjectDialogListener = new CreateSegmentationProjectDialogListener();
	public class CreateSegmentationProjectDialogListener implements DialogListener {

		/**
		 * Imports the KyTea data with the optional reference, then sets the local id, title and
		 * description, all derived from the description text, and saves and adds the project. A
		 * caught exception skips the rest of the try block, including the add to the profile, but
		 * the list is refreshed in every case that reaches the end.
		 */
		@Override
		public void dialogConfirmed(DialogWindow source) {
			KyTeaImporter importer = new KyTeaImporter(userProfile);
			try {
				File refFile = (File) source.getItem("reference").getValue();
				Project project = importer.importProject((File) source.getItem("data").getValue(),
						refFile);
				project.initializeDateAddedIfNecessary();
				project.setAttribute(ProjectAttributes.LOCAL_ID, userProfile.generateProjectIdForDescription((String) source.getItem("description").getValue()));
				project.setAttribute(ProjectAttributes.TITLE, userProfile.generateProjectNameForDescription((String) source.getItem("description").getValue()));
				project.setAttribute(ProjectAttributes.DESCRIPTION, (String) source.getItem("description").getValue());
				project.saveChangesBlocking();
				userProfile.putProject(project.getId(), project);
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (TransformerException e1) {
				e1.printStackTrace();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			updateLectureInfo(userProfile, downloadables);
		}

		@Override
		public void dialogCanceled(DialogWindow source) {
			// Nothing to do
		}
	}

	/**
	 * Runs on mainThreadPool because controller.login() blocks while the prompt is open. On
	 * success, the login is handed to lectureAccess, the list refresh is queued, and the login
	 * name is saved as the profile's EMAIL. Cancelling clears curLogin, and connection or
	 * credential errors show a message. The finally block always queues updateControls on the
	 * event thread, so the button follows curLogin.
	 */
	private void promptForLogin(boolean showErrorMessage) {
		try {
			LoginController controller = lectureAccess.new LoginController();
			controller.forceDefaultLoginName = true;
			controller.defaultLoginName = userProfile.getDefaultLogin();
			controller.parentFrame = MainWindow.instance();
			// showErrorMessage passes a fixed "error" message to the controller; LoginAction
			// always calls with false.
			if(showErrorMessage)
				controller.errorMessage = "error";
			if(userProfile.hasAttribute(ProfileAttributes.EMAIL))
				controller.defaultLoginName = userProfile.getDefaultLogin();
			curLogin = controller.login();
			lectureAccess.loginUser(curLogin);
			updateDb();
			userProfile.setAttribute(ProfileAttributes.EMAIL, curLogin.name);
			userProfile.saveChanges();
		} catch (PromptCanceledException e1) {
			curLogin = null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance(), "Connection error", "Error", JOptionPane.ERROR_MESSAGE);
		} catch (UnauthorizedException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance(), "Error: invalid username or password", "Error", JOptionPane.ERROR_MESSAGE);
		}
		finally{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateControls();
				}
			});
		}
	}

	public class LoginAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public LoginAction() {
			setResources(ActionResource.LOGIN);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			// Hands the blocking prompt to mainThreadPool, so the event thread stays free while
			// the user types.
			mainThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					promptForLogin(false);
				}
			});
		}

	}
	public class LogoutAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public LogoutAction() {
			setResources(ActionResource.LOGOUT);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			// Clears curLogin, logs out and queues the list refresh, all on mainThreadPool. Only
			// the button swap goes back to the event thread.
			mainThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					curLogin = null;
					lectureAccess.logout();
					updateDb();
					SwingUtilities.invokeLater(new Runnable() {
        						public void run() {
             							updateControls();
						}
         				});
				}
			});
		}
	}

	public class DirectLinkAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public DirectLinkAction() {
			setResources(ActionResource.DIRECT_LINK);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			// The dialog holds a multiline link field ("directlink") and an open-when-finished
			// checkbox that starts checked.
			List<DialogItem<?>> items = new LinkedList<DialogWindow.DialogItem<?>>();
			DialogWindow.DialogMultiline ml = new DialogWindow.DialogMultiline(GUILabels.instance().label(
					Constants.DIRECT_LINK), "directlink");
			items.add(ml);
			DialogWindow.DialogBoolean db = new DialogWindow.DialogBoolean(GUILabels.instance().label(
					Constants.OPEN_WHEN_FINISHED), "open_when_finished");
			db.setValue(true);
			items.add(db);
			DialogWindow.Factory dwf = new DialogWindow.Factory();
			dwf.parentFrame = MainWindow.instance();
			dwf.title = GUILabels.instance().label(
					Constants.DIRECT_LINK);
			dwf.dialogItems = items;
			dwf.listener = new DialogListener() {
				@Override
				public void dialogConfirmed(final DialogWindow source) {
					// Resolving the link is network work, so it runs on MAIN_EXECUTOR. The wait
					// dialog is shown and hidden through invokeLater, and the finally block hides
					// it whether the link resolved or one of the listed exceptions was printed.
					MainController.MAIN_EXECUTOR.execute(new Runnable() {
						@Override
						public void run() {
							final WaitDialog wd = new WaitDialog(MainWindow.instance(), 
										GUILabels.instance().label(
											Constants.WAIT_FOR_DIRECT_LINK_INFORMATION)); 
							try {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										wd.setVisible(true);
									}
								});
								DownloadableLectureInfo downloadable = 
									lectureAccess.getDownloadableForDirectLink(source.getItem("directlink").getValue().toString());
								// The resolved lecture is added as a row and then downloaded the
								// same way as a selected row, honouring the checkbox.
								lectureListModel.addDownloadable(downloadable);
								downloadMetaProject(downloadable, (boolean) source.getItem("open_when_finished").getValue());
							} catch (ParseException e) {
								e.printStackTrace();
							} catch (ConnectionException e) {
								e.printStackTrace();
							} catch (UnauthorizedException e) {
								e.printStackTrace();
							} catch (EmptyDirectLinkException e) {
								e.printStackTrace();
							} finally {
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										wd.setVisible(false);
									}
								});
							}
						}
					});
				}
				
				@Override
				public void dialogCanceled(DialogWindow source) {
				}
			};
			dwf.create();
		}
	}

	public class ShowDownloadQueueAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public ShowDownloadQueueAction() {
			setResources(ActionResource.SHOW_DOWNLOAD_QUEUE);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			// The controller call receives this panel and runs on MAIN_EXECUTOR. The refresh after
			// it also runs on that thread, once the call returns.
			MainController.MAIN_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					MainController.instance().downloadQueue(LectureSelectionPanel.this);
					updateLectureInfo(userProfile, downloadables);
				}
			});
		}
	}

	public class DownloadTaskIdQuietlyAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public DownloadTaskIdQuietlyAction() {
			setResources(ActionResource.DOWNLOAD_TASK_BY_ID_QUIETLY);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			// Same pattern as the download-queue action: the controller call with this panel, then
			// a refresh, both on MAIN_EXECUTOR.
			MainController.MAIN_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					MainController.instance().downloadTaskByIdQuietly(LectureSelectionPanel.this);
					updateLectureInfo(userProfile, downloadables);
				}
			});
		}
	}

	public class AccessLTArchiveAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		public AccessLTArchiveAction() {
			setResources(ActionResource.ACCESS_LT_ARCHIVE);
		}
		@Override
		protected void performCustomAction(ActionEvent event) {
			// Same pattern again, for archive access.
			MainController.MAIN_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					MainController.instance().accessLTArchive(LectureSelectionPanel.this);
					updateLectureInfo(userProfile, downloadables);
				}
			});
		}
	}

	public class CancelImportAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		private CancelImportAction() {
			setResources(ActionResource.CANCEL_DOWNLOAD);
			// Unlike most row actions, this one starts enabled; enabled is set directly on the
			// field.
			enabled = true;
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// The cast requires the selected row to be an ImportingProject; any other row type
			// throws ClassCastException.
			ImportingProject project = (ImportingProject) lectureListModel.getRowValue(lectureList.getSelectedRow());
			project.cancelImport(lectureAccess);
			updateControls();
			updateLectureInfo(userProfile, downloadables);
		}
		
	}

	public class DeleteProjectAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		private DeleteProjectAction() {
			setResources(ActionResource.REMOVE_PROJECT);
			enabled = false;
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// The label shown in the confirmation is chosen in order: the name when a TITLE
			// exists, else the description, else the id. A description over 30 characters is cut
			// to its first 27 plus "...", so a 40-character description becomes 30 characters.
			if(getSelectedObject() instanceof Project) {
				Project project = ((Project)getSelectedObject());
				String projectLabel = "";
				if(project.hasAttribute(ProjectAttributes.TITLE))
					projectLabel = project.getName();
				else
					if(project.hasAttribute(ProjectAttributes.DESCRIPTION)) {
						projectLabel = (String)project.getAttribute(ProjectAttributes.DESCRIPTION, "");
						if(projectLabel.length()>30) {
							projectLabel = projectLabel.substring(0, 27)+"...";
						}
					}
					else
						projectLabel = project.getId();
				if(projectLabel==null) projectLabel = "";
				int dialogResult;
				String confirmMessage;
				// Projects that still need an upload get a stronger warning text. Only Yes deletes
				// the project and its files and then refreshes; an IOException is shown to the
				// user.
				if(project.needsUpload())
					confirmMessage = GUILabels.instance().labelWithReplacement(
							GUILabels.Constants.ASSURE_DELETE_LECTURE_WITH_LOCAL_CHANGES, projectLabel);
				else
					confirmMessage = GUILabels.instance().labelWithReplacement(
							GUILabels.Constants.ASSURE_DELETE_LECTURE, projectLabel);
				dialogResult = JOptionPane.showConfirmDialog (null, confirmMessage,GUILabels.instance().label(
						GUILabels.Constants.WARNING), JOptionPane.YES_NO_OPTION);
				if(dialogResult == JOptionPane.YES_OPTION){
					try {
						userProfile.deleteProjectAndFiles(project.getId());
						updateLectureInfo(userProfile, downloadables);
						updateControls();
					} catch (IOException e) {
						JOptionPane.showMessageDialog(MainWindow.instance(), "Error when attempting to delete: "+e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * A plain AbstractAction with a label and a 16-pixel icon. It starts disabled and is enabled
	 * by downloadProjectsListRunnable.
	 */
	public class RefreshDbAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private RefreshDbAction() {
			super(GUILabels.instance().label(GUILabels.Constants.REFRESH_DB), IconUtils.getGeneralIcon("Refresh", 16));
			enabled = false;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			updateDb();
		}
	}
	public class OpenTranscriptionAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		/**
		 * Starts disabled through setEnabled and acts only on Project rows.
		 */
		private OpenTranscriptionAction() {
			setResources(ActionResource.OPEN_TRANSCRIPTION);
			setEnabled(false);
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			if(getSelectedObject() instanceof Project) {
				openProject(((Project)getSelectedObject()));
			}
		}
	}

	public class ShowStatisticsPanel extends CustomAction {
		private static final long serialVersionUID = 1L;
		private ShowStatisticsPanel() {
			setResources(ActionResource.SHOW_STATISTICS);
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// Opens statistics only when the selected row is a Project; other rows do nothing.
			if(getSelectedObject() instanceof Project) {
				showStatisticsPanel(((Project)getSelectedObject()));
			}
		}
	}

	public class ExportKyteaAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		private ExportKyteaAction() {
			setResources(ActionResource.EXPORT_KYTEA);
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// Acts only on a Project whose PROJECT_TYPE is WORD_SEGMENTATION; anything else does
			// nothing.
			if((getSelectedObject() instanceof Project) && ContentTypes.WORD_SEGMENTATION.equals(
					((Project)getSelectedObject()).getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, null))) {
					JFileChooser saveFileDialog = new JFileChooser();
				    saveFileDialog.addChoosableFileFilter(new FileFilter() {
				             String description = "Kytea Annotation Files (*.annot)";
				             String extension = "annot";
				 
				             @Override
				             public String getDescription() {
				                return description;
				             }
				            
				             @Override
				             public boolean accept(File f) {
				                 // A null file is refused; directories are accepted so the user
				                 // can navigate; other files pass when their lowercase name ends
				                 // in "annot".
				                 if (f == null) {
				                     return false;
				                 }
				                 if (f.isDirectory()) {
				                     return true;
				                 }
				                 return f.getName().toLowerCase().endsWith(extension);
				             }
				    });
					saveFileDialog.setCurrentDirectory(((Project)getSelectedObject()).getProjectFolder());
					saveFileDialog.setSelectedFile(new File("exported.annot"));
					// Walks up the parents to the enclosing Frame to use as the dialog parent. The
					// panel must be inside a Frame when the action runs, since the loop stops only
					// there.
					Component comp = LectureSelectionPanel.this;
					while(!(comp instanceof Frame)) comp = comp.getParent();
					Frame frame = (Frame) comp;
				    if(saveFileDialog.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION){
				    	boolean proceedSaving=true;
				    	if(saveFileDialog.getSelectedFile().exists()){
				    		// JOptionPane.OK_OPTION and YES_OPTION are both 0, so Yes overwrites.
				    		// No skips this save and reopens the chooser by calling
				    		// performCustomAction again; Cancel or closing the dialog skips
				    		// saving.
				    		int result = JOptionPane.showConfirmDialog(frame,"File exists, overwrite?","Alert",JOptionPane.YES_NO_CANCEL_OPTION);
				    		if(result == JOptionPane.OK_OPTION){
				    			proceedSaving=true;
				    			} else {
				    				proceedSaving=false;
				    			}
				    	    // "No" lets the user pick another file
				    	    if(result == JOptionPane.NO_OPTION){
				    	        performCustomAction(event);
				    	    }
				    	}
				    	if(proceedSaving){
				    		try {
								exportKyteaFile(((Project)getSelectedObject()), 
										saveFileDialog.getSelectedFile());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
			    		}
			    	}
				
			}
		}
	}

	/**
	 * Loads the segments, then writes each displayed segment as its number, a colon and its active
	 * annotation, for example "3: " followed by the annotation text. The file is written as UTF-8
	 * and any existing content is truncated.
	 */
	private void exportKyteaFile(Project kyteaProject, File file) throws UnsupportedEncodingException, FileNotFoundException {
		kyteaProject.loadSegmentData();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF8"));
		for(Segment segment : kyteaProject.getSegmentsResource().getDisplayedSegmentsList()) {
			out.println(segment.getSegmentNumber() + ": " + segment.getActiveAnnotation().getPersistentStringRepresentation());
		}
		out.close();
	}
	public class ExportTextTranscriptionAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		private ExportTextTranscriptionAction() {
			setResources(ActionResource.EXPORT_TRANSCRIPTION_TEXT);
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// Same chooser flow as the KyTea export, for TRANSCRIPTION projects only, with
			// "exported.txt" as the default name.
			if((getSelectedObject() instanceof Project) && ContentTypes.TRANSCRIPTION.equals(
					((Project)getSelectedObject()).getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, null))) {
					JFileChooser saveFileDialog = new JFileChooser();
				    saveFileDialog.addChoosableFileFilter(new FileFilter() {
				             String description = "Text Files (*.txt)";
				             String extension = "txt";
				 
				             @Override
				             public String getDescription() {
				                return description;
				             }
				            
				             @Override
				             public boolean accept(File f) {
				                 if (f == null) {
				                     return false;
				                 }
				                 if (f.isDirectory()) {
				                     return true;
				                 }
				                 return f.getName().toLowerCase().endsWith(extension);
				             }
				    });
					saveFileDialog.setCurrentDirectory(((Project)getSelectedObject()).getProjectFolder());
					saveFileDialog.setSelectedFile(new File("exported.txt"));
					Component comp = LectureSelectionPanel.this;
					while(!(comp instanceof Frame)) comp = comp.getParent();
					Frame frame = (Frame) comp;
				    if(saveFileDialog.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION){
				    	boolean proceedSaving=true;
				    	if(saveFileDialog.getSelectedFile().exists()){
				    		int result = JOptionPane.showConfirmDialog(frame,"File exists, overwrite?","Alert",JOptionPane.YES_NO_CANCEL_OPTION);
				    		if(result == JOptionPane.OK_OPTION){
				    			proceedSaving=true;
				    			} else {
				    				proceedSaving=false;
				    			}
				    	    // "No" lets the user pick another file
				    	    if(result == JOptionPane.NO_OPTION){
				    	        performCustomAction(event);
				    	    }
				    	}
				    	if(proceedSaving){
				    		try {
								exportTextTranscriptionFile(((Project)getSelectedObject()), 
										saveFileDialog.getSelectedFile());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
			    		}
			    	}
				
			}
		}
	}

	public class ExportTextHypoAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		private ExportTextHypoAction() {
			setResources(ActionResource.EXPORT_HYPO_TEXT);
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// Same chooser flow for TRANSCRIPTION projects, with "hypo.txt" as the default name;
			// it writes through exportTextHypoFile.
			if((getSelectedObject() instanceof Project) && ContentTypes.TRANSCRIPTION.equals(
					((Project)getSelectedObject()).getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, null))) {
					JFileChooser saveFileDialog = new JFileChooser();
				    saveFileDialog.addChoosableFileFilter(new FileFilter() {
				             String description = "Text Files (*.txt)";
				             String extension = "txt";
				 
				             @Override
				             public String getDescription() {
				                return description;
				             }
				            
				             @Override
				             public boolean accept(File f) {
				                 if (f == null) {
				                     return false;
				                 }
				                 if (f.isDirectory()) {
				                     return true;
				                 }
				                 return f.getName().toLowerCase().endsWith(extension);
				             }
				    });
					saveFileDialog.setCurrentDirectory(((Project)getSelectedObject()).getProjectFolder());
					saveFileDialog.setSelectedFile(new File("hypo.txt"));
					Component comp = LectureSelectionPanel.this;
					while(!(comp instanceof Frame)) comp = comp.getParent();
					Frame frame = (Frame) comp;
				    if(saveFileDialog.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION){
				    	boolean proceedSaving=true;
				    	if(saveFileDialog.getSelectedFile().exists()){
				    		int result = JOptionPane.showConfirmDialog(frame,"File exists, overwrite?","Alert",JOptionPane.YES_NO_CANCEL_OPTION);
				    		if(result == JOptionPane.OK_OPTION){
				    			proceedSaving=true;
				    			} else {
				    				proceedSaving=false;
				    			}
				    	    // "No" lets the user pick another file
				    	    if(result == JOptionPane.NO_OPTION){
				    	        performCustomAction(event);
				    	    }
				    	}
				    	if(proceedSaving){
				    		try {
								exportTextHypoFile(((Project)getSelectedObject()), 
										saveFileDialog.getSelectedFile());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
			    		}
			    	}
				
			}
		}
	}

	public class ExportSrtTranscriptionAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		private ExportSrtTranscriptionAction() {
			setResources(ActionResource.EXPORT_TRANSCRIPTION_SRT);
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// Same chooser flow for TRANSCRIPTION projects, with "exported.srt" as the default
			// name; it writes through exportSrtTranscriptionFile.
			if((getSelectedObject() instanceof Project) && ContentTypes.TRANSCRIPTION.equals(
					((Project)getSelectedObject()).getAttribute(MetaProject.ProjectAttributes.PROJECT_TYPE, null))) {
					JFileChooser saveFileDialog = new JFileChooser();
				    saveFileDialog.addChoosableFileFilter(new FileFilter() {
				             String description = "SRT Files (*.srt)";
				             String extension = "srt";
				 
				             @Override
				             public String getDescription() {
				                return description;
				             }
				            
				             @Override
				             public boolean accept(File f) {
				                 if (f == null) {
				                     return false;
				                 }
				                 if (f.isDirectory()) {
				                     return true;
				                 }
				                 return f.getName().toLowerCase().endsWith(extension);
				             }
				    });
					saveFileDialog.setCurrentDirectory(((Project)getSelectedObject()).getProjectFolder());
					saveFileDialog.setSelectedFile(new File("exported.srt"));
					Component comp = LectureSelectionPanel.this;
					while(!(comp instanceof Frame)) comp = comp.getParent();
					Frame frame = (Frame) comp;
				    if(saveFileDialog.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION){
				    	boolean proceedSaving=true;
				    	if(saveFileDialog.getSelectedFile().exists()){
				    		int result = JOptionPane.showConfirmDialog(frame,"File exists, overwrite?","Alert",JOptionPane.YES_NO_CANCEL_OPTION);
				    		if(result == JOptionPane.OK_OPTION){
				    			proceedSaving=true;
				    			} else {
				    				proceedSaving=false;
				    			}
				    	    // "No" lets the user pick another file
				    	    if(result == JOptionPane.NO_OPTION){
				    	        performCustomAction(event);
				    	    }
				    	}
				    	if(proceedSaving){
				    		try {
								exportSrtTranscriptionFile(((Project)getSelectedObject()), 
										saveFileDialog.getSelectedFile());
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
			    		}
			    	}
				
			}
		}
	}

	/**
	 * Writes SRT blocks: a running number from 1, a "from --> to" line, the content and a blank
	 * line. Times in seconds are scaled to milliseconds and read through a UTC Calendar, so the
	 * local time zone adds no offset. For example, 3725.5 s becomes 3725500 ms, written as
	 * "01:02:05,500". Null content prints as "null".
	 */
	private void exportSrtTranscriptionFile(Project transcriptionProject, File file) throws UnsupportedEncodingException, FileNotFoundException {
		transcriptionProject.loadSegmentData();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF8"));
		int segNo = 1;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		for(Segment segment : transcriptionProject.getSegmentsResource().getDisplayedSegmentsList()) {
			out.println(String.valueOf(segNo));
			cal.setTime(new Date((long)(segment.getTimeFrom()*1000.0)));
			String timeFromStr = 
					numDigits(cal.get(Calendar.HOUR_OF_DAY), 2) + ":" +
					numDigits(cal.get(Calendar.MINUTE), 2) + ":" +
					numDigits(cal.get(Calendar.SECOND), 2) + "," +
					numDigits(cal.get(Calendar.MILLISECOND), 3);
			cal.setTime(new Date((long)(segment.getTimeTo()*1000.0)));
			String timeToStr = 
					numDigits(cal.get(Calendar.HOUR_OF_DAY), 2) + ":" +
					numDigits(cal.get(Calendar.MINUTE), 2) + ":" +
					numDigits(cal.get(Calendar.SECOND), 2) + "," +
					numDigits(cal.get(Calendar.MILLISECOND), 3);
			out.println(timeFromStr + " --> " + timeToStr);
			out.println(segment.getContentStringOrNull());
			out.println("");
			segNo++;
		}
		out.close();
	}

	/**
	 * Left-pads with zeros up to the given width and never truncates: numDigits(7,3) gives "007",
	 * while numDigits(1234,3) stays "1234".
	 */
	public String numDigits(int number, int digits) {
		String str = String.valueOf(number);
		while(str.length()<digits) str = '0'+str;
		return str;
	}

	/**
	 * Writes one line per displayed segment, UTF-8, truncating any existing file. Null content
	 * prints as "null".
	 */
	private void exportTextTranscriptionFile(Project transcriptionProject, File file) throws UnsupportedEncodingException, FileNotFoundException {
		transcriptionProject.loadSegmentData();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF8"));
		for(Segment segment : transcriptionProject.getSegmentsResource().getDisplayedSegmentsList()) {
			out.println(segment.getContentStringOrNull());
		}
		out.close();
	}

	private void exportTextHypoFile(Project transcriptionProject, File file) throws UnsupportedEncodingException, FileNotFoundException {
		transcriptionProject.loadSegmentData();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF8"));
		for(Segment segment : transcriptionProject.getSegmentsResource().getDisplayedSegmentsList()) {
			String line = segment.getContentStringOrNull();
			// Null or blank content falls back to the readable form of the segment's HYPOTHESIS
			// annotation, so every segment still yields a line.
			if (line==null || line.trim().length()==0)
				line = segment.getAnnotation(SupervisionMode.HYPOTHESIS).getReadableStringRepresentation();
			out.println(line);
		}
		out.close();
	}
	private void openProject(final Project project) {
		if(project instanceof Project) {
			// The RT_TRANSCRIPTION property is read through toString and Boolean.valueOf, so both
			// a Boolean and the string "true" select realtime opening. Either kind of opening is
			// queued on mainThreadPool, behind any pending login prompt.
			if (Boolean.valueOf(userProfile.getProperty(FeatureProperties.RT_TRANSCRIPTION, false).toString()))	
			{
				mainThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						MainController.instance().openRTTranscription(project);
					}
				});
			}	
			else
			{
				mainThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						MainController.instance().openTranscription(project);
					}
				});
			}
		}
	}

	private void showStatisticsPanel(final Project project)
	{
		// The dialog is created on the caller's thread, then sized to 500 by 500 and shown later
		// on the event thread.
		final StatisticsDialog d = new StatisticsDialog(MainWindow.instance(), project);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				d.setSize(new Dimension(500, 500));
				d.setVisible(true);
			}
		});
	}

	private void downloadSelection(boolean openWhenFinished) {
		MetaProject project = getSelectedProjectOrNull();
		// Returns quietly when the selected row is not a MetaProject.
		if(project==null) return;
		downloadMetaProject(project, openWhenFinished);
	}
	
	/**
	 * On MAIN_EXECUTOR, the controls are refreshed and the metadata is wrapped in an
	 * ImportingProject. That project gets a local id from its description, or from an empty string
	 * when there is none, and is put into the profile and the list so it shows while importing.
	 * The listener is attached before importInBackground starts, so no import callback is missed.
	 */
	private void downloadMetaProject(final MetaProject project, final boolean openWhenFinished) {
		MainController.MAIN_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateControls();
					}
				});
				ImportingProject importingProject = new ImportingProject(userProfile, project);
				
				importingProject.setAttribute(ProjectAttributes.LOCAL_ID, 
											  userProfile.generateProjectIdForDescription(
													  (String)importingProject.getAttribute(ProjectAttributes.DESCRIPTION, "")));
				userProfile.putProject(importingProject.getId(), importingProject);
				updateLectureInfo(userProfile, downloadables);
				importingProject.addImportListener(new MyImportListener(importingProject, openWhenFinished));
				importingProject.importInBackground(lectureAccess);
			}
		});
	}

	public class DownloadAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		
		private DownloadAction() {
			setResources(ActionResource.DOWNLOAD);
			enabled = false;
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// Downloads without opening; DownloadAndTranscribeAction differs only by opening when
			// the import finishes.
			downloadSelection(false);
		}
		
	}
	public class DownloadAndTranscribeAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		private DownloadAndTranscribeAction() {
			setResources(ActionResource.DOWNLOAD_AND_TRANSCRIBE);
			enabled = false;
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			downloadSelection(true);
		}
		
	}

	/**
	 * Forwards list-retrieval progress to the model on the event thread. Audio download progress
	 * is ignored.
	 */
	private class MyProgressListener implements ProgressListener {
		@Override
		public void listRetrievalProgressUpdate(final int progress, final int total) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					lectureListModel.updateDbListRetrievalProgress(progress, total);
				}
			});
		}

		@Override
		public void wavDownloadProgressUpdate(MetaProject resourceDescription,
				final int percentage) {

		}
	}
	
	/**
	 * Keeps the project list up to date while a project is imported in the background
	 */
	
	private class MyImportListener implements ImportListener {
		private ImportingProject importingProject;
		/**
		 * Decides whether importFinished opens the project after storing it.
		 */
		private boolean openWhenFinished;
		public MyImportListener(ImportingProject project, boolean openWhenFinished) {
			importingProject = project;
			this.openWhenFinished = openWhenFinished;
		}

		@Override
		public void importFinished(ImportingProject source) {
			// A Project is first built from the importing project, so a failed reload still leaves
			// a project to store.
			Project newProject = new Project(userProfile, importingProject);
			try {
				// The imported data is saved, then read back as a full Project the way the profile
				// loads it at start, with its audio. A failure is only printed.
				importingProject.saveChangesBlocking();
				newProject = ProjectFactory.loadProjectMetadataFromYaml(userProfile, new File(importingProject.getProjectFolder(),
						(String) importingProject.getProperty(properties.IOProperties.PROJECT_FILENAME)));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// The stored project is put under its own id before the refresh, so the list shows it
			// in place of the importing row's state.
			userProfile.putProject(newProject.getId(), newProject);
			finishUp();
			if(openWhenFinished) {
				openProject(newProject);
			}
		}

		@Override
		public void importFailed(ImportingProject source) {
			// A failed import stays in the profile; only the list and the controls are refreshed.
			finishUp();
		}

		@Override
		public void importCanceled(ImportingProject source) {
			// A cancelled import is removed from the profile by id before the refresh.
			userProfile.removeProjectWithId(source.getId());
			finishUp();
		}

		@Override
		public void progressUpdate(final ImportingProject source) {
			// Each progress update refreshes only that project's row, on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					lectureListModel.updateSingleProject(source);
				}
			});
		}
		
		/**
		 * Queues the list and control refresh on the event thread, because import callbacks can
		 * arrive on other threads.
		 */
		private void finishUp() {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateLectureInfo(userProfile, downloadables);
					updateControls();
				}
			});
		}
		
	}
	public class UploadAllAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		private UploadAllAction() {
			setResources(ActionResource.UPLOAD_ALL);
			enabled = true;
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// Runs the upload on the calling thread. The action starts enabled, with no selection
			// needed.
			MainController.instance().uploadSegments();
		}
		
	}

	public class ExportAllAction extends CustomAction {
		private static final long serialVersionUID = 1L;
		private ExportAllAction() {
			setResources(ActionResource.EXPORT_ALL);
			enabled = true;
		}

		@Override
		protected void performCustomAction(ActionEvent event) {
			// Writing every change to a file runs on MAIN_EXECUTOR, so the event thread is not
			// held while it runs.
			MainController.MAIN_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					MainController.instance().exportAllChangesToFile();
				}
			});
		}
		
	}
}
