/*
 * Backs a five-column Swing table listing lectures, where each row is a header, a separator, a
 * status string or a project. A full rebuild runs on the event dispatch thread and lists local
 * unfinished projects, then finished ones, then, for a logged-in user, downloadable lectures with
 * no local match; each group is sorted by creation time and then by text. getValueAt turns each
 * row type into cell values such as progress, HTML text, download status or actions. A user
 * profile must be set before setDownloadables or addDownloadable, because every rebuild reads it.
 */
package view;

import actions.ActionResource;
import actions.CustomAction;
import actions.DerivedAction;

import datamodels.ImportingProject;
import datamodels.MetaProject;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Progress;
import datamodels.Project;
import datamodels.TranscriptionProgressModel;
import datamodels.UserProfile;

import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import beldato.DownloadableLectureInfo;
import beldato.StringParser;

import properties.Defaults;
import properties.StringProperties;

import view.GUILabels.Constants;

public class LectureTableModel implements TableModel{

	private List<TableModelListener> listeners = new LinkedList<TableModelListener>();
	
	// Rows are headers, separators, status labels (Strings) or projects
	private List<Object> tableRowData = new LinkedList<Object>();
		/**
		 * Row index of the downloadable-lectures status label, set only when the user is logged in
		 * and has no downloadables; while null, updateDbListRetrievalProgress does nothing.
		 */
		private Integer indexOfDownloadStatusOrNull = null;
	
	/**
	 * Supplied by the caller; the action cells in columns 3 and 4 are looked up here by
	 * ActionResource.
	 */
	private Map<ActionResource, CustomAction> supportedActions;
	
	private UserProfile userProfile = null;
		/**
		 * Stays null until set or first added; the rebuild treats null and empty alike.
		 */
		private List<DownloadableLectureInfo> downloadables;

	public LectureTableModel(Map<ActionResource, CustomAction> supportedActions){
		this.supportedActions = supportedActions;
	}
	
	
	public void setProjectsFromUserProfile(UserProfile userProfile){
		this.userProfile = userProfile;
		reloadLectureDataFromUser();
	}
	
	public void setDownloadables(List<DownloadableLectureInfo> downloadables){
		this.downloadables = downloadables;
		reloadLectureDataFromUser();
	}

	/**
	 * Creates the list on first use; each addition triggers a complete rebuild.
	 */
	public void addDownloadable(DownloadableLectureInfo downloadable) {
		if(downloadables == null){
			downloadables = new LinkedList<DownloadableLectureInfo>();
		}
		downloadables.add(downloadable);
		reloadLectureDataFromUser();
	}

	/**
	 * Builds a fresh row list and replaces tableRowData with a single assignment at the end of the
	 * task.
	 */
	private void reloadLectureDataFromUser() {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				List<Object> newListData = new LinkedList<Object>();
				
				newListData.add(new Header(Defaults.instance.getProperty(StringProperties.LECTURES_AVAILABLE).toString()));
				newListData.add(SeparatorMarker.instance);
				
				// Get local active projects
				List<Project> localActiveProjectsList = new LinkedList<Project>();
				for(String projectId : userProfile.getProjectIds()) {
					Project project = userProfile.getProjectForId(projectId);
					// Any project whose transcription is not finished counts as active.
					if(!TranscriptionProgressModel.transcriptionFinished(project)){
						localActiveProjectsList.add(project);
					}
				}
				if(localActiveProjectsList.size() == 0){
					newListData.add(GUILabels.instance().label(GUILabels.Constants.LECTURES_LOCAL_EMPTY));
				} else {
					Collections.sort(localActiveProjectsList, projectComparator);
					newListData.addAll(localActiveProjectsList);
				}
	
				// Get local finished projects
				List<Project> localFinishedProjectsList = new LinkedList<Project>();
				for(String projectId : userProfile.getProjectIds()) {
					Project project = userProfile.getProjectForId(projectId);
					// Every project not collected as active is treated as finished; contains
					// compares with equals.
					if(localActiveProjectsList.contains(project)){
						continue;
					}
					localFinishedProjectsList.add(project);
				}
				
				if(localFinishedProjectsList.size() > 0){
					// An extra separator goes in only after the empty-label row; when active
					// projects are listed, the finished header follows them directly.
					if(localActiveProjectsList.size() == 0){
						newListData.add(LectureTableModel.SeparatorMarker.instance);
					}
					newListData.add(new Header(Defaults.instance.getProperty(StringProperties.LECTURES_FINISHED).toString()));
					newListData.add(SeparatorMarker.instance);
					Collections.sort(localFinishedProjectsList, projectComparator);
					newListData.addAll(localFinishedProjectsList);
				}
				
				// LOGIN defaults to false when the profile lacks it, so an unset login shows no
				// download section.
				final boolean userLoggedIn = (boolean) userProfile.getProperty(ActionResource.LOGIN, false);
				indexOfDownloadStatusOrNull = null;
				if(userLoggedIn){
					newListData.add(SeparatorMarker.instance);
					if(downloadables == null || downloadables.size() == 0){
						// Status label, later replaced by the retrieval progress
						indexOfDownloadStatusOrNull = newListData.size();
						newListData.add(GUILabels.instance().label(GUILabels.Constants.DOWNLOADABLE_LECTURES_EMPTY));
					} else {
						indexOfDownloadStatusOrNull = null;
						
						// filter all downloadable, but not matching projects
						List<MetaProject> dbProjectsList = new LinkedList<MetaProject>();
						for(DownloadableLectureInfo downloadable : downloadables){
							// Lectures already present as local projects are left out so they
							// don't appear twice.
							if(!matchesLocalLecture(downloadable)){
								dbProjectsList.add(downloadable);
							}
						}
						
						Collections.sort(dbProjectsList, projectComparator);
						newListData.addAll(dbProjectsList);
					}
				}
				
				tableRowData = newListData;
	
				// Posted as another invokeLater task, so listeners run after this rebuild task
				// completes.
				notifyListenersGlobalChange();
			}
		});
	}

	/**
	 * Sorts in ascending creation time, and projects without a usable date get 0 and come first.
	 * Ties are broken by description only when both projects have one, otherwise by title when
	 * both have one, and otherwise they count as equal.
	 */
	public static Comparator<MetaProject> projectComparator = new Comparator<MetaProject>(){

		@Override
		public int compare(MetaProject project1, MetaProject project2) {
			long datePos1 = getDatePos(project1);
			long datePos2 = getDatePos(project2);
			if(datePos1 < datePos2) {
				return -1;
			} else if(datePos1 > datePos2) {
				return 1;
			} else {
				// Finally compare the descriptions :)
				if(project1.hasAttribute(ProjectAttributes.DESCRIPTION) && project2.hasAttribute(ProjectAttributes.DESCRIPTION)){
					return ((String) project1.getAttribute(ProjectAttributes.DESCRIPTION, "")).compareTo((String) project2.getAttribute(ProjectAttributes.DESCRIPTION, ""));
				}
				if(project1.hasAttribute(ProjectAttributes.TITLE) && project2.hasAttribute(ProjectAttributes.TITLE)){
					return ((String) project1.getAttribute(ProjectAttributes.TITLE, "")).compareTo((String) project2.getAttribute(ProjectAttributes.TITLE, ""));
				}
				return 0;
			}
		}

		private long getDatePos(MetaProject project) {
			if(!project.hasAttribute(ProjectAttributes.DATETIME_CREATED)){
				return 0;
			}
			
			try {
				// A parse failure, or a null date that makes getTime throw, both end up as 0.
				return StringParser.getDateOrNullFromString((String) project.getAttribute(ProjectAttributes.DATETIME_CREATED, "2000-04-07 08:52:38.043Z")).getTime(); 
			} catch (ParseException e){
				return 0;
			} catch (NullPointerException e){
				return 0;
			}
		}
		
	};

	/**
	 * True when any local project's matchesResourceDescription accepts the given project.
	 */
	private boolean matchesLocalLecture(MetaProject project) {
		for(String projectId : userProfile.getProjectIds()){
			if(userProfile.getProjectForId(projectId).matchesResourceDescription(project)){
				return true;
			}
		}
		return false;
	}

	private void notifyListenersGlobalChange() {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				for(TableModelListener listener : listeners){
					listener.tableChanged(new TableModelEvent(LectureTableModel.this));
				}				
			}
		});
	}


	/**
	 * Unlike the global change, this fires at once on the calling thread.
	 */
	private void notifyListenersLocalChange(int fromIndex, int toIndex){
		for(TableModelListener listener : listeners){
			listener.tableChanged(new TableModelEvent(this, fromIndex, toIndex));
		}
	}

	/**
	 * A total of 0 shows the plain retrieving label; otherwise both numbers fill the status text,
	 * such as progress 3 and total 10. Only the status label row is reported as changed.
	 */
	public void updateDbListRetrievalProgress(int progress, int total) {
		if(indexOfDownloadStatusOrNull == null){
			return;
		}
		
		if(total == 0){
			tableRowData.set(indexOfDownloadStatusOrNull, GUILabels.instance().label(Constants.DOWNLOADABLE_LECTURES_RETRIEVING));
		} else {
			tableRowData.set(indexOfDownloadStatusOrNull, GUILabels.instance().labelWithReplacement(Constants.DOWNLOADABLE_LECTURES_RETRIEVAL_STATUS, String.valueOf(progress), String.valueOf(total)));
		}
		notifyListenersLocalChange(indexOfDownloadStatusOrNull, indexOfDownloadStatusOrNull);
		
	}

	/**
	 * Finds the row by identity (==), not equals; if the same object appears twice, the last index
	 * wins. Projects not in the table fire no event.
	 */
	public void updateSingleProject(MetaProject project) {
		Integer indexOrNull = null;
		for(int i=0; i<tableRowData.size(); i++){
			if(project == tableRowData.get(i)){
				indexOrNull = i;
			}
		}
		
		if(indexOrNull == null){
			return;
		}
		
		this.notifyListenersLocalChange(indexOrNull, indexOrNull);
	}
	
	@Override
	public void addTableModelListener(TableModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return Object.class;
	}

	@Override
	public int getColumnCount() {
		// Columns: 0 progress, 1 description, 2 download status, 3 primary action, 4 secondary
		// action.
		return 5;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return "";
	}

	@Override
	public int getRowCount() {
		return tableRowData.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		if(tableRowData.get(rowIndex) instanceof MetaProject){
			MetaProject project = (MetaProject) tableRowData.get(rowIndex);
			
			if(columnIndex == 0){
				if(project instanceof Project){
					// Rows that are not local Projects, such as downloadables, always show 0
					// progress.
					return new Progress(TranscriptionProgressModel.getPercentFinished((Project) project));
				} else {
					return new Progress(0.0);
				}
			} else if(columnIndex == 1){
				return ProjectInfoSummarizer.descriptiveAsHtml(project, 2);
			} else if (columnIndex == 2){
				if(project instanceof ImportingProject){
					return ProjectInfoSummarizer.downloadStatusAsHtml(project);
				} else {
					return "";
				}
			} else if(columnIndex == 3){
				if(tableRowData.get(rowIndex) instanceof DownloadableLectureInfo){
					// Download actions are paired with an "Enabled" value that is false while any
					// ImportingProject row is in the table.
					return new DerivedAction(supportedActions.get(ActionResource.DOWNLOAD), "Enabled", !this.hasImportingProject());
				} else if(tableRowData.get(rowIndex) instanceof ImportingProject){
					return supportedActions.get(ActionResource.CANCEL_DOWNLOAD);
				} else {
					// Rows that reach this branch are neither downloadables nor importing
					// projects, so they get the remove action.
					return supportedActions.get(ActionResource.REMOVE_PROJECT);
				}
			} else {
				if(tableRowData.get(rowIndex) instanceof DownloadableLectureInfo){
					return new DerivedAction(supportedActions.get(ActionResource.DOWNLOAD_AND_TRANSCRIBE), "Enabled", !this.hasImportingProject());
				} else if(tableRowData.get(rowIndex) instanceof ImportingProject){
					return "";
				} else {
					return new DerivedAction(supportedActions.get(ActionResource.OPEN_TRANSCRIPTION), "Enabled", !this.hasImportingProject());
				}
			}
		} else if(tableRowData.get(rowIndex) instanceof SeparatorMarker){
			// Separators return themselves for every column, so a renderer can detect them by
			// type.
			return tableRowData.get(rowIndex);
		} else if(tableRowData.get(rowIndex) instanceof Header){
			// A header shows only in column 1; the other columns get the shared empty marker.
			if(columnIndex == 1){
				return tableRowData.get(rowIndex);
			} else {
				return NonSelectableCellMarker.emptyInstance;
			}
		} else if(tableRowData.get(rowIndex) instanceof String){
			if(columnIndex == 1){
				return new NonSelectableCellMarker((String) tableRowData.get(rowIndex));
			}
			else {
				return NonSelectableCellMarker.emptyInstance;
			}
		}
		return tableRowData.get(rowIndex);
	}

	/**
	 * A linear scan of all rows, repeated for each action cell that getValueAt builds.
	 */
	private boolean hasImportingProject() {
		for(Object row : tableRowData){
			if (row instanceof ImportingProject){
				return true;
			}
		}
		return false;
	}


	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		//Already defined in isCellEditable
	}
	
	/**
	 * The private constructor means only this model creates headers.
	 */
	public static class Header{
		private String title;
		private Header(String title){
			this.title = title;
		}
		
		public String getTitle(){
			return title;
		}
	}
	
	/**
	 * One shared instance serves every separator row; rows are recognised with instanceof.
	 */
	public static class SeparatorMarker{
		public static final SeparatorMarker instance = new SeparatorMarker(); 
		private SeparatorMarker() {};
	}
	
	/**
	 * Wraps label text for cells that are not projects; emptyInstance is shared by every blank
	 * cell.
	 */
	public static class NonSelectableCellMarker {
		public static final NonSelectableCellMarker emptyInstance = new NonSelectableCellMarker();
		private final String value;
		private NonSelectableCellMarker(){
			value = "";
		}
		private NonSelectableCellMarker(String value){
			this.value = value;
		}
		public String getValue(){
			return value;
		}
	}

	/**
	 * Returns the raw row object whatever its type, without any column mapping.
	 */
	public Object getRowValue(int rowIndex) {
		return tableRowData.get(rowIndex);
	}
	
	/**
	 * Notifies only the first registered listener and does so synchronously; calling it with no
	 * listener throws IndexOutOfBoundsException.
	 */
	public void updateControls(){
		listeners.get(0).tableChanged(new TableModelEvent(this));
	}
}
