/*
 * Downloads transcription tasks and their resources from the server, turns them into local
 * projects registered in the user profile, and uploads edited resources and keystroke logs. All
 * network calls go through one Connection object, which needs a logged-in or anonymous session
 * first; this is made by the establish methods, which may prompt for credentials through the inner
 * LoginController. Most calls are retried once per fallback access method of the connection. The
 * canceling and downloading flags coordinate a download running on one thread with a cancel
 * request from another. When an upload fails, zipped copies of the local project and keystroke log
 * files are posted instead.
 */
package beldato;

import com.sun.jersey.api.client.UniformInterfaceException;

import datamodels.ContentTypes;
import datamodels.InputMethod;
import datamodels.MetaProject;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;
import datamodels.UserProfile;
import datamodels.UserProfile.ProfileAttributes;

import io.PostFile;
import io.yaml.YamlFormatException;
import io.yaml.YamlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import beldato.Connection.AccessMethod;
import beldato.Connection.ConnectionException;
import beldato.Connection.EmptyDirectLinkException;
import beldato.Connection.TaskExecutionDeniedException;
import beldato.Connection.UnauthorizedException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.http.client.ClientProtocolException;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.yaml.snakeyaml.Yaml;

import properties.IOProperties;
import properties.PropertiesCollection;

import view.GUILabels;
import view.MainWindow;
import view.generalpurpose.DialogWindow;

/**
 * Holds one Connection per instance, so login, logout and every transfer method share the same
 * session and its current access method.
 */
public class LectureAccess {

	/**
	 * Credentials of the current session; null until loginUser or a prompt sets it, and reset to
	 * null after a failed connect so the next call prompts again.
	 */
	private Login login = null;
	private final Connection connection = new Connection();
	/**
	 * Shared by all instances; decodes the URL-encoded description and presenter texts returned
	 * for direct links.
	 */
	private static final URLCodec urlCodec = new URLCodec();
	private final List<ProgressListener> progressListeners = new LinkedList<ProgressListener>();
	private UserProfile userProfile;
	/**
	 * Set by cancelDownloadAndInitializeTasks and polled between the steps of each task in
	 * downloadAndInitializeTasks; volatile because the two run on different threads.
	 */
	private volatile boolean canceling;
	/**
	 * True while downloadAndInitializeTasks runs, so the cancel method knows when to stop waiting.
	 */
	private volatile boolean downloading;

	public LectureAccess(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	/**
	 * Closes an open session before switching to a different login, stores the new login, then
	 * connects, trying the fallback access methods if needed.
	 */
	public void loginUser(Login login) throws ConnectionException,UnauthorizedException {
		if (! connection.closed()) {
			if (this.login==null || login.name!=this.login.name) {
				connection.close();
			}
		}
		this.login = login;
		establishConnectionIfNecessary();
	}

	public void logout() {
		if (! connection.closed()) {
			connection.close();
		}
		this.login = null;
	}

	/**
	 * With n fallback methods this makes up to n+1 attempts: the current method, then fallback 0,
	 * 1, and so on. For example, with two fallbacks a third failure is rethrown. A method that was
	 * switched to stays set on the connection after this returns.
	 */
	private void establishConnectionIfNecessary() throws ConnectionException,UnauthorizedException {
		if (connection.closed()) {
			List<AccessMethod> fallBackMethods = connection.getFallbackAccessMethods();
			for(int i=0;i<fallBackMethods.size()+1;i++) {
				try {
					connection.connect(login.name,login.password);
					break;
				} catch(ConnectionException exception) {
					if (i<fallBackMethods.size()) {
						connection.setAccessMethod(fallBackMethods.get(i));
						continue;
					}
					throw exception;
				}
			}
		}
	}

	/**
	 * Prompts only when no login is stored, and tries a single connect without fallbacks. On
	 * failure the session is closed and the login cleared, so the next call shows the prompt again
	 * instead of reusing bad credentials.
	 */
	private void establishConnectionAndPromptIfNecessary() throws ConnectionException,UnauthorizedException,PromptCanceledException {
		if (connection.closed()) {
			if (this.login==null) {
				promptForLogin(userProfile,false);
			}
			try {
				connection.connect(login.name,login.password);
			} catch(ConnectionException exception) {
				connection.close();
				this.login = null;
				throw exception;
			}
		}
	}


	/**
	 * Uses a login dialog locked to the profile's default login name, connects, then stores the
	 * name as the profile's EMAIL attribute and saves the profile. Connection and authorization
	 * errors are shown in a message dialog and not rethrown; only a canceled prompt is passed on,
	 * after clearing the stored login.
	 */
	private void promptForLogin(UserProfile userProfile,boolean errorMessage) throws PromptCanceledException {
		try {
			LoginController controller = new LoginController();
			controller.forceDefaultLoginName = true;
			controller.defaultLoginName = userProfile.getDefaultLogin();
			controller.parentFrame = MainWindow.instance();
			if (errorMessage) {
				controller.errorMessage = "error";
			}
			if (userProfile.hasAttribute(ProfileAttributes.EMAIL)) {
				controller.defaultLoginName = userProfile.getDefaultLogin();
			}
			this.login = controller.login();
			this.loginUser(this.login);
			userProfile.setAttribute(ProfileAttributes.EMAIL, login.name);
			userProfile.saveChanges();
		} catch (PromptCanceledException exception) {
			this.login = null;
			throw exception;
		} catch (IOException exception) {
			exception.printStackTrace();
		} catch (ConnectionException exception) {
			exception.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance(), "Connection error","Error",JOptionPane.ERROR_MESSAGE);
		} catch (UnauthorizedException exception) {
			exception.printStackTrace();
			JOptionPane.showMessageDialog(MainWindow.instance(), "Error: invalid username or password","Error",JOptionPane.ERROR_MESSAGE);
		}

	}

	/**
	 * Connects with an empty name and password, which is how direct-link lookups reach the server
	 * without user credentials.
	 */
	private void establishAnonymousConnectionIfNecessary() throws ConnectionException,UnauthorizedException {
		if (connection.closed()) {
			connection.connect("","");
		}
	}

	/**
	 * Hands the whole listener list to the connection again after each addition, so the connection
	 * sees every registered listener.
	 */
	public void addProgressListener(ProgressListener listener) {
		this.progressListeners.add(listener);
		this.connection.setListeners(progressListeners);
	}

	
	/**
	 * Connects (prompting if needed), fetches the tasks with the given ids using the fallback
	 * loop, and converts them to Task objects. A NullPointerException while fetching yields an
	 * empty list. Connection and authorization failures close the session and clear the login
	 * before being rethrown.
	 */
	public List<Task> loadTasksWithIDsFromDb(List<Integer> taskIds) throws Exception {
		this.establishConnectionAndPromptIfNecessary();
		List<Object> dbLecturesList = null;
		try {
			List<AccessMethod> fallBackMethods = connection.getFallbackAccessMethods();
			for(int i=0;i<fallBackMethods.size()+1;i++) {
				try {
					dbLecturesList = connection.getTasksById(taskIds);
					break;
				} catch(ConnectionException exception) {
					if (i<fallBackMethods.size()) {
						connection.setAccessMethod(fallBackMethods.get(i));
						continue;
					}
					throw exception;
				}
			}
		} catch(NullPointerException exception) {
			return new LinkedList<Task>();
		} catch(ConnectionException exception) {
			connection.close();
			this.login = null;
			throw exception;
		} catch(UnauthorizedException exception) {
			connection.close();
			this.login = null;
			throw exception;
		}
		return prepareTaskObjects(dbLecturesList);
	}

	/**
	 * A NullPointerException from the import becomes a ConnectionException without closing the
	 * session; other connection or authorization failures close it and clear the login.
	 */
	public int importLTSessionIntoDbReturningTaskId(int sessionId) throws Exception {
		this.establishConnectionAndPromptIfNecessary();
		try {
			int taskId = connection.importLTSessionIntoDbReturningTaskId(sessionId);
			return taskId;
		} catch(NullPointerException exception) {
			throw new ConnectionException();
		} catch(ConnectionException exception) {
			connection.close();
			this.login = null;
			throw exception;
		} catch(UnauthorizedException exception) {
			connection.close();
			this.login = null;
			throw exception;
		}
	}

	/**
	 * Works like loadTasksWithIDsFromDb but fetches the user's queue; on a final connection
	 * failure it also tries to upload debugging information before rethrowing.
	 */
	public List<Task> loadAuthorizedTasksFromDb() throws Exception {
		this.establishConnectionAndPromptIfNecessary();
		List<Object> dbLecturesList = null;
		try {
			List<AccessMethod> fallBackMethods = connection.getFallbackAccessMethods();
			for(int i=0;i<fallBackMethods.size()+1;i++) {
				try {
					dbLecturesList = connection.getQueue();
					break;
				} catch(ConnectionException exception) {
					if (i<fallBackMethods.size()) {
						connection.setAccessMethod(fallBackMethods.get(i));
						continue;
					}
					throw exception;
				}
			}
		} catch(NullPointerException exception) {
			exception.printStackTrace();
			return new LinkedList<Task>();
		} catch(ConnectionException exception) {
			connection.close();
			this.login = null;
			UploadTask.tryUploadingDebuggingInfoPHP();
			throw exception;
		} catch(UnauthorizedException exception) {
			connection.close();
			this.login = null;
			throw exception;
		}
		return prepareTaskObjects(dbLecturesList);
	}

	@SuppressWarnings("unchecked")
	private List<Task> prepareTaskObjects(List<Object> dbLecturesList) {
		List<Task> tasks = new LinkedList<Task>();
		boolean hasPriorityTask = false;
		try {
			for(int i=0;i<dbLecturesList.size();i++) {
				Task task = new Task();
				task.setTaskId(Integer.valueOf(((Map<?,?>)dbLecturesList.get(i)).get("id").toString()));
				task.setType(ContentTypes.getTypeByIdString(((Map<?,?>)dbLecturesList.get(i)).get("type").toString()));
				task.setCollection(Integer.valueOf(((Map<?,?>)dbLecturesList.get(i)).get("collection").toString()));
				task.setInternalDescription(((Map<?,?>)dbLecturesList.get(i)).get("internalDescription").toString());
				task.setUserDescription(((Map<?,?>)dbLecturesList.get(i)).get("userDescription").toString());
				if (((Map<Object,Object>)dbLecturesList.get(i)).containsKey("minRequiredTToolVersion")) {
					Object minRequiredVersion = ((Map<Object,Object>)dbLecturesList.get(i)).get("minRequiredTToolVersion");
					if (minRequiredVersion!=null) {
						task.setMinRequiredTToolVersion(Long.valueOf(minRequiredVersion.toString()));
					}
				}
				List<Object> requiredResourceList = (List<Object>) ((Map<Object,Object>)dbLecturesList.get(i)).get("requiredResources");
				Integer[] requiredResourceArray = new Integer[requiredResourceList.size()];
				for(int j=0;j<requiredResourceList.size();j++) {
					requiredResourceArray[j] = (Integer) requiredResourceList.get(j);
				}
				task.setRequiredResources(requiredResourceArray);
				if (! authorizationDenied(task)) {
					tasks.add(task);
				}
				if (this.isPriorityTask(task)) {
					hasPriorityTask = true;
				}
			}
		} catch(ClassCastException exception) {
			throw new YamlFormatException();
		}
		if (hasPriorityTask) {
			// as soon as any priority task exists, only the authorized priority tasks are returned
			List<Task> priorityTasks = new LinkedList<Task>();
			for(Task task : tasks) {
				if (this.isPriorityTask(task)) {
					priorityTasks.add(task);
				}
			}
			return priorityTasks;
		} else {
			return tasks;
		}
	}

	/**
	 * For each task this downloads the collection data and its resources, optionally the audio,
	 * optionally requests an execution id, then builds, saves and registers a project. A failure
	 * in the project step is printed and the loop goes on with the next task, leaving that one
	 * unregistered. A cancel request ends the loop at the next check and reports "canceled".
	 */
	public void downloadAndInitializeTasks(List<Task> tasks,DownloadTask downloadTask,boolean requestExecution,boolean downloadAudio) 
	throws UnauthorizedException,ConnectionException,TaskExecutionDeniedException {
		downloading = true;
		try {
		// A cancel that is already pending ends the call before any download or progress update.
		if (this.canceling) {
			return;
		}
		// Starts at -1 because it is increased at the top of the loop, so the first task has index
		// 0.
		int taskCounter=-1;
		for (Task task : tasks) {
			taskCounter++;
			Map<String,Object> yamlData = null;
			// Progress splits each task into three equal steps, using integer division. For
			// example, with two tasks the second one reports (1*3+1)*100/6 = 66 here, 83 for audio
			// and 100 for initialization.
			downloadTask.setNoteAndProgress("downloading transcript..",(taskCounter*3+1)*100/(tasks.size()*3));
			List<AccessMethod> fallBackMethods = connection.getFallbackAccessMethods();
			for(int i=0;i<fallBackMethods.size()+1;i++) {
				try {
					yamlData = connection.downloadCollectionForTask(task);
					break;
				} catch(ConnectionException exception) {
					if (i<fallBackMethods.size()) {
						connection.setAccessMethod(fallBackMethods.get(i));
						continue;
					}
					throw exception;
				}
			}
			// the resources are downloaded separately and attached to the collection data
			List<Object> resources = null;
			List<AccessMethod> resourceFallBackMethods = connection.getFallbackAccessMethods();
			for(int i=0;i<resourceFallBackMethods.size()+1;i++) {
				try {
					resources = connection.downloadResourcesForTask(task);
					break;
				} catch(ConnectionException exception) {
					if (i<resourceFallBackMethods.size()) {
						connection.setAccessMethod(resourceFallBackMethods.get(i));
						continue;
					}
					throw exception;
				}
			}
			// The resource list is stored under "resources", where createProjectFromDownloadedTask
			// later keeps only the task's required entries.
			yamlData.put("resources", resources);
			if (this.canceling) {
				break;
			}
			if (downloadAudio) {
				try {
					downloadTask.setNoteAndProgress("downloading audio..",(taskCounter*3+2)*100/(tasks.size()*3));
					connection.downloadMediaDataForYamlResourcesAndAdjustPointers(yamlData);
					if (this.canceling) {
						break;
					}
				} catch (IOException exception) {
					exception.printStackTrace();
					throw new ConnectionException();
				}
			}
			// Stays -1 when no execution is requested, and that value is stored as the project's
			// execution id.
			Integer executionId = -1;
			if (requestExecution) {
				downloadTask.setNoteAndProgress("initializing transcription..",(taskCounter*3+3)*100/(tasks.size()*3));
				// request task execution
				List<AccessMethod> executionFallBackMethods = connection.getFallbackAccessMethods();
				for(int i=0;i<executionFallBackMethods.size()+1;i++) {
					try {
						executionId = connection.requestTaskExecution(userProfile.getAttribute(ProfileAttributes.FULL_NAME).toString(), task);
						break;
					} catch(ConnectionException exception) {
						if (i<executionFallBackMethods.size()) {
							connection.setAccessMethod(executionFallBackMethods.get(i));
							continue;
						}
						throw exception;
					}
				}
				if (this.canceling) {
					break;
				}
			}
			try {
				// Any grant token in the task description is added to the profile before the
				// project is built.
				this.addPCAuthorizationIfApplicable(task);
				Project project = createProjectFromDownloadedTask(yamlData,task,executionId);
				if (this.canceling) {
					break;
				}
				project.setProperty(IOProperties.PROJECT_FILENAME,IOProperties.PROJECT_FILENAME.getDefaultPropertyValue());
				project.setAttribute(ProjectAttributes.TASK_ID, task.getTaskId());
				project.setAttribute(ProjectAttributes.TASK_EXECUTION_ID, executionId);
				// Matches "fromscratch" anywhere in the description, ignoring case; a method named
				// explicitly in the description below then overrides it.
				if (task.getInternalDescription().toLowerCase().contains("fromscratch")) {
					project.setAttribute(ProjectAttributes.INPUT_METHOD, InputMethod.FROM_SCRATCH.toString());
				}
				if (project.taskInternalDescSpecifiedInputMethodOrNull() != null) {
					InputMethod inputMethod = InputMethod.valueOf(project.taskInternalDescSpecifiedInputMethodOrNull());
					if (inputMethod != null) {
						project.setAttribute(ProjectAttributes.INPUT_METHOD, inputMethod.toString());
					}
				}
				if (project.taskInternalDescSpecifiedInputConstraintOrNull() != null) {
					String inputConstraint = project.taskInternalDescSpecifiedInputConstraintOrNull();
					if (inputConstraint != null) {
						project.setAttribute(ProjectAttributes.INPUT_CONSTRAINT, inputConstraint);
					}
				}
				if (project.taskInternalDescSpecifiedInstructionOrNull() != null) {
					String instruction = project.taskInternalDescSpecifiedInstructionOrNull();
					if (instruction != null) {
						project.setAttribute(ProjectAttributes.INSTRUCTIONS, instruction);
					}
				}
				if (canceling) {
					break;
				}
				// The project is saved to disk before it is registered in the profile under its
				// id.
				project.saveChangesBlocking();
				userProfile.putProject(project.getId(), project);
			} catch(IOException exception) {
				exception.printStackTrace();
			} catch(ParserConfigurationException exception) {
				exception.printStackTrace();
			} catch (TransformerException exception) {
				exception.printStackTrace();
			} catch (PropertiesCollection.IllegalModificationException exception) {
				exception.printStackTrace();
			}
		}
		if (canceling) {
			System.out.println("download canceled.");
			downloadTask.setNoteAndProgress("canceled", 100);
		} else {
			downloadTask.setNoteAndProgress("finished", 100);
		}
		// Resetting the flag ends the wait loop in cancelDownloadAndInitializeTasks, and so does
		// the finally block clearing the downloading flag.
		canceling = false;
		} finally {
			downloading = false;
		}
		return;
	}

	/**
	 * Finds a grantPCAuthorization#digits token that forms one dash-separated part of the
	 * description. For example "a-grantPCAuthorization#42-b" gives group 2 = "42".
	 */
	private static final Pattern grantAuthoPattern = Pattern.compile("(^|.*-)grantPCAuthorization#([0-9]+)($|-.*)");
	/**
	 * Appends "#" plus the granted token to the profile's PC_AUTHORIZATION string and saves the
	 * profile. For example "#7" becomes "#7#42". A save failure is only printed.
	 */
	private void addPCAuthorizationIfApplicable(Task task) {
		if (task.getInternalDescription()!=null) {
			Matcher grantAuthoMatcher = grantAuthoPattern.matcher(task.getInternalDescription());
			if (grantAuthoMatcher.matches()) {
				String authoToken = grantAuthoMatcher.group(2);
				String previousAutho = userProfile.getAttribute(ProfileAttributes.PC_AUTHORIZATION,"").toString();
				userProfile.setAttribute(ProfileAttributes.PC_AUTHORIZATION, previousAutho+"#"+authoToken);
				try {
					userProfile.saveChanges();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private static final Pattern requireAuthoPattern = Pattern.compile("(^|.*-)requirePCAuthorization#([0-9]+)($|-.*)");
	/**
	 * Returns true only when the description names a required token that the profile's
	 * authorization string lacks. The token must appear after "#" and be followed by the end or
	 * another "#". So with "#7#42", token 42 passes, while token 4 is denied because "#42"
	 * continues with "2".
	 */
	private boolean authorizationDenied(Task task) {
		Matcher requireAuthoMatcher = requireAuthoPattern.matcher(task.getInternalDescription());
		if (requireAuthoMatcher.matches()) {
			String requiredToken = requireAuthoMatcher.group(2);
			if (userProfile.getAttribute(ProfileAttributes.PC_AUTHORIZATION,"").toString().matches(".*#"+requiredToken+"($|#.*)")) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	private static final Pattern priorityPattern = Pattern.compile("(^|.*-)priority($|-.*)");
	/**
	 * Matches "priority" as a whole dash-separated part: "priority" and "x-priority-y" match,
	 * "highpriority" does not.
	 */
	private boolean isPriorityTask(Task task) {
		Matcher priorityMatcher = priorityPattern.matcher(task.getInternalDescription());
		if (priorityMatcher.matches()) {
			return true;
		} else {
			return false;
		}
	}


	
	/**
	 * Copies the task metadata into the YAML map before building the project, so the project reads
	 * it as ordinary YAML fields.
	 */
	private Project createProjectFromDownloadedTask(Map<String,Object> yamlData,Task task,Integer executionId) throws IOException,ParserConfigurationException,TransformerException {
		yamlData.put("taskId", task.getTaskId());
		yamlData.put("taskInternalDescription", task.getInternalDescription());
		yamlData.put("taskUserDescription", task.getUserDescription());
		yamlData.put("minRequiredTToolVersion", task.getMinRequiredTToolVersion());
		yamlData.put("projectType", task.getType().idString);
		yamlData.put("taskExecution", executionId);
		List<Integer> required = Arrays.asList(task.getRequiredResources());
		try {
			@SuppressWarnings("unchecked")
			List<Object> resources = (List<Object>) yamlData.get("resources");
			int i=0;
			// Removes resources in place and advances the index only when an entry is kept. For
			// example, ids [3,5,8] with required [5] leave [5]: 3 is removed at index 0, 5 is
			// kept, and 8 is removed at index 1.
			while(i<resources.size()) {
				if (required.contains(Integer.valueOf(((Map<?,?>)resources.get(i)).get("id").toString()))) {
					i++;
				} else {
					resources.remove(i);
				}
			}
		} catch(ClassCastException exception) {
			throw new YamlFormatException();
		}
		Project project = new Project(this.userProfile);
		// Segments are left out here and loaded per resource in the loop below, by resourceType;
		// resources with any other type are ignored.
		project.fromYamlWithoutSegments(yamlData);
		@SuppressWarnings("unchecked")
		List<Object> resourceList = (List<Object>) yamlData.get("resources");
		for(Object resource : resourceList) {
			@SuppressWarnings("unchecked")
			Map<String,Object> map = (Map<String,Object>) resource;
			if (map.containsKey("resourceType") && "annotation".equals(map.get("resourceType"))) {
				// An annotation whose segments are absent, null or empty but which names a
				// non-empty file gets its segments from that YAML file first.
				if (map.containsKey("file") && map.get("file")!=null && ! "".equals(map.get("file")) 
						&& ( !map.containsKey("segments") || map.get("segments")==null || ((Collection<?>)map.get("segments")).size()==0 )) {
					Yaml yaml = new Yaml();
					@SuppressWarnings("unchecked")
					List<Object> yamlSegs = (List<Object>) yaml.load(new FileInputStream(map.get("file").toString()));
					map.put("segments", yamlSegs);
				}
				project.getSegmentsResource().loadSegmentsFromYaml(map);
			} else if (map.containsKey("resourceType") && "media".equals(map.get("resourceType"))) {
				project.getAudioResource().loadFromYaml(map);
			} else if (map.containsKey("resourceType") && "supplementary".equals(map.get("resourceType"))) {
				project.getSupplementaryTextResource().loadFromYaml(map);
			} else if (map.containsKey("resourceType") && "initial-summary".equals(map.get("resourceType"))) {
				project.getInitialSummaryResource().loadSegmentsFromYaml(map);
			}
		}
		return project;
	}
	
	/**
	 * Looks up a shared lecture anonymously and fills a TRANSCRIPTION info object with its id.
	 * Description and presenter are URL-decoded, falling back to the raw text when decoding fails,
	 * and the date goes into DATETIME_LAST_EDITED.
	 */
	public DownloadableLectureInfo getDownloadableForDirectLink(String directLink) throws ParseException,ConnectionException,UnauthorizedException,EmptyDirectLinkException {
		this.establishAnonymousConnectionIfNecessary();
		JSONObject jsonObj = connection.getDownloadableForDirectLink(directLink);
		DownloadableLectureInfo downloadable = new DownloadableLectureInfo();
		downloadable.setAttribute(ProjectAttributes.DB_ID, jsonObj.get("id"));
		downloadable.setAttribute(ProjectAttributes.PROJECT_TYPE, ContentTypes.TRANSCRIPTION);
		if (jsonObj.containsKey("description")) {
			try {
				downloadable.setAttribute(ProjectAttributes.DESCRIPTION, urlCodec.decode(jsonObj.get("description").toString()));
			} catch(DecoderException exception) {
				downloadable.setAttribute(ProjectAttributes.DESCRIPTION, jsonObj.get("description").toString());
			}
		}
		if (jsonObj.containsKey("presenter")) {
			try {
				downloadable.setAttribute(ProjectAttributes.PRESENTER, urlCodec.decode(jsonObj.get("presenter").toString()));
			} catch(DecoderException exception) {
				downloadable.setAttribute(ProjectAttributes.PRESENTER, jsonObj.get("presenter").toString());
			}
		}
		if (jsonObj.containsKey("date")) {
			downloadable.setAttribute(ProjectAttributes.DATETIME_LAST_EDITED, jsonObj.get("date").toString());
		}
		return downloadable;
	}
	
	/**
	 * Joins the XML fragments returned by the connection inside one speech root element.
	 */
	public String getTranscriptAsXml(MetaProject resourceDescription) throws Exception {
		establishConnectionIfNecessary();
		StringBuilder sb = new StringBuilder();
		sb.append("<speech>");
		String[] messages = connection.getTranscriptAsXml(resourceDescription);
		for(String msg : messages) {
			sb.append(msg);
		}
		sb.append("</speech>");
		return sb.toString();
	}
	
	public void saveSpeechFromDbToWaveFile(MetaProject resourceDescription,File file) throws Exception {
		establishConnectionIfNecessary();
		connection.saveSpeechToWaveFile(resourceDescription, file);
	}
	
	public void cancelWaveDownloadIfNecessary(MetaProject resourceDescription) {
		connection.cancelWaveDownloadIfNecessary(resourceDescription);
	}

	/**
	 * For example, id "17" gives "dbid-17".
	 */
	public static String getFileNameForDbResource(String id) {
		return "dbid-"+id;
	}

	/**
	 * Gets credentials either from the current login, from the saved LoginPool entry or from a
	 * dialog, and retries the dialog with an error message while the server rejects them.
	 */
	public class LoginController {

		public JFrame parentFrame = null;
		public boolean repeatWhenUnauthorized = true;
		public String defaultLoginName = "";
		public boolean forceDefaultLoginName = false;
		public String errorMessage = null;

		/**
		 * A current login with the forced default name is reused. A saved password for that name
		 * is returned directly, without connecting or registering it again. Otherwise the user is
		 * prompted. Only a login that connects successfully is stored in the LoginPool. On
		 * rejection the method calls itself, so the dialog reappears with the error text until it
		 * succeeds or is canceled.
		 */
		public Login login() throws PromptCanceledException,ConnectionException {
			Login newLogin;
			try {
				if (LectureAccess.this.login!=null && forceDefaultLoginName 
						&& LectureAccess.this.login.name.equals(defaultLoginName)) {
					newLogin = LectureAccess.this.login;
				} else if (forceDefaultLoginName && LoginPool.instance.hasPasswordForName(defaultLoginName)) {
						Login savedLogin = new Login(defaultLoginName,LoginPool.instance.getPasswordForName(defaultLoginName));
						return savedLogin;
				} else {
					newLogin = this.prompt();
				} 
				LectureAccess.this.loginUser(newLogin);
				LoginPool.instance.registerNameAndPassword(newLogin.name, newLogin.password);
				return newLogin;
			} catch (PromptCanceledException exception) {
				throw exception;
			} catch (ConnectionException exception) {
				throw exception;
			} catch (UnauthorizedException exception) {
				errorMessage = "Error: invalid username or password";
				LectureAccess.this.login = null;
				return this.login();
			}

		}

		/**
		 * Shows a name and password dialog, where the name field is locked when a default name is
		 * forced, then polls every 50 ms until the listener reports the dialog closed. An
		 * interrupt does not end the wait. A null name means the dialog was canceled.
		 */
		private Login prompt() throws PromptCanceledException {
			DialogWindow.Factory dialogFactory = new DialogWindow.Factory();
			dialogFactory.parentFrame = parentFrame;
			DialogWindow.DialogString dialogItem = new DialogWindow.DialogString("User name", "name");
			dialogItem.setValue(defaultLoginName);
			dialogItem.setEnabled(!forceDefaultLoginName);
			dialogFactory.dialogItems.add(dialogItem);
			dialogItem = new DialogWindow.DialogPassword("Password", "password");
			dialogFactory.dialogItems.add(dialogItem);
			PromptUserListener listener = new PromptUserListener();
			String title;
			if (forceDefaultLoginName) {
				title = GUILabels.instance().label(GUILabels.Constants.PROMPT_PASSWORD);
			} else {
				title = GUILabels.instance().label(GUILabels.Constants.PROMPT_USER_PASSWORD);
			}
			dialogFactory.title = title;
			dialogFactory.listener = listener;
			if (errorMessage!=null) {
				dialogFactory.errorMessage = errorMessage;
			}
			dialogFactory.create();
			while(!listener.done) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
			if (listener.name!=null) {
				return new Login(listener.name, listener.password);
			} else {
				throw new PromptCanceledException();
			}
		}

		/**
		 * Single-use listener: a confirm copies the name and password and a cancel leaves both
		 * null, and either sets done so prompt stops polling.
		 */
		private class PromptUserListener implements DialogWindow.DialogListener {
			String name=null;
			String password=null;
			boolean done=false;
			@Override
			public void dialogConfirmed(DialogWindow source) {
				if (done) {
					throw new RuntimeException("This listener has been used before and should not be used again");
				}
				name = (String) source.getItem("name").getValue();
				password = (String) source.getItem("password").getValue();
				done=true;
			}
			@Override
			public void dialogCanceled(DialogWindow source) {
				done=true;
			}
		}

	}

	
	/**
	 * Thrown when the login dialog is dismissed without credentials; login and promptForLogin pass
	 * it on to their callers.
	 */
	public class PromptCanceledException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public interface TaskDownloadStatusListener {
		public abstract void updateStatus(String status);
	}

	@SuppressWarnings("unchecked")
	public Integer submitUpdatedResourceWithoutIdReturningNewIdOrNull(Map<String, Object> data,Project project) throws ConnectionException,UnauthorizedException {
		boolean submitRecentlyEditedSegmentsOnly = false;
		boolean submitActiveAnnotationsOnly = true;
		try {
			this.establishConnectionAndPromptIfNecessary();
			// only active annotations are submitted, without their tokens

			JSONArray newSegments = new JSONArray();
			for (Map<String,Object> segment : (List<Map<String, Object>>) YamlUtils.getMapValueOrDefault(data, "segments", Collections.EMPTY_LIST)) {
				List<Object> newAnnotations = new LinkedList<Object>();
				for (Map<String,Object> annotation : (List<Map<String, Object>>) YamlUtils.getMapValueOrDefault(segment, "annotations", Collections.EMPTY_LIST)) {
					if (annotation.containsKey("active") && Boolean.valueOf(annotation.get("active").toString())) {
						if (annotation.containsKey("tokens")) {
							annotation.remove("tokens");
						}
						newAnnotations.add(annotation);
					}
				}
				segment.put("annotations", newAnnotations);
				newSegments.add(segment);
			}
			newSegments.toJSONString();
			data.remove("segments");
			data.put("segments", newSegments);
			data.put("taskExecution", project.getAttribute(ProjectAttributes.TASK_EXECUTION_ID, null));
			Map<String,Object> retObj = null; 
			List<AccessMethod> fallBackMethods = connection.getFallbackAccessMethods();
			// The label lets a successful upload leave both the retry loop and the surrounding try
			// with one break.
			loop:
				try {
					for(int i=0;i<fallBackMethods.size()+1;i++) {
						try {
							retObj = connection.batchResourceUpload(data,project);
							break loop;
						} catch(IOException exception) {
							if (i<fallBackMethods.size()) {
								connection.setAccessMethod(fallBackMethods.get(i));
								continue;
							}
							throw exception;
						} catch(UniformInterfaceException exception) {
							if (i<fallBackMethods.size()) {
								connection.setAccessMethod(fallBackMethods.get(i));
								continue;
							}
							throw exception;
						} catch(ParseException exception) {
							if (i<fallBackMethods.size()) {
								connection.setAccessMethod(fallBackMethods.get(i));
								continue;
							}
							throw exception;
						}
					}
				} catch(IOException exception) {
					System.out.println("dumping project.yaml");
					try {
						this.uploadProjectFileDump(project);
					} catch(Exception dumpException) {
						System.out.println("project.yaml dump unsuccessful");
						throw exception;
					}
					throw exception;
				} catch(UniformInterfaceException exception) {
					System.out.println("dumping project.yaml");
					try {
						this.uploadProjectFileDump(project);
					} catch(Exception dumpException) {
						System.out.println("project.yaml dump unsuccessful");
						throw exception;
					}
					throw exception;
				} catch(ParseException exception) {
					System.out.println("dumping project.yaml");
					try {
						this.uploadProjectFileDump(project);
					} catch(Exception dumpException) {
						System.out.println("project.yaml dump unsuccessful");
						throw exception;
					}
					throw exception;
				}
			Object idVal = retObj.get("id");
			if (idVal!=null) {
				return Integer.valueOf(idVal.toString());
			} else {
				return null;
			}
		} catch (PromptCanceledException exception) {} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
			throw new ConnectionException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectionException();
		} catch (ParseException e) {
			e.printStackTrace();
			throw new ConnectionException();
		}
		return null;
	}
	
	/**
	 * @param logList: List of log entries (Map(String,Object))
	 * @param project: Actual project
	 * @param resourceId: id of the resource the logs belong to
	 */
	@SuppressWarnings("unchecked")
	public void submitNewKeystrokeLogs(List<Object> logList,Project project,int resourceId) throws JsonGenerationException,JsonMappingException,IOException {
		long uploadTs = 0;
		Date uploadDate = null;
		try {
			uploadDate = StringParser.getDateOrNullFromString((String) project.getAttribute(MetaProject.ProjectAttributes.DATETIME_LAST_UPLOAD,null));
		} catch(java.text.ParseException exception) {
		}
		if (uploadDate!=null) {
			uploadTs = uploadDate.getTime();
		}
		int collectionId = Integer.valueOf(project.getDbid().toString());
		List<Map<String,Object>> uploadList = new LinkedList<Map<String,Object>>();
		for(Object obj : logList) {
			Map<String,Object> log = (Map<String,Object>) obj;
			try {
				if (StringParser.getDateOrNullFromString((String) log.get("dateTime")).getTime() > uploadTs) {
					log.put("collectionInvolved", collectionId);
					log.put("resourceInvolved", resourceId);
					if (! log.containsKey("value")) {
						log.put("value", "");
					}
					if (! log.containsKey("params")) {
						log.put("params", "");
					}
					if (! log.containsKey("text")) {
						log.put("text", "");
					}
					uploadList.add(log);
				}
			} catch(java.text.ParseException exception) {}
		}
		ObjectMapper jsonMapper = new ObjectMapper();
		List<Object> list = new LinkedList<Object>();
		Map<String,Object> map = new HashMap<String,Object>();
		list.add(map);
		map.put("collectionInvolved", collectionId);
		map.put("resourceInvolved", resourceId);
		map.put("event", "batchJsonLogs");
		map.put("batchJsonLogs", jsonMapper.writeValueAsString(uploadList));
		map.put("value", "");
		map.put("params", "");
		map.put("text", "");
		if (uploadList.size()>0) {
			map.put("dateTime", uploadList.get(0).get("dateTime"));
		}
		List<AccessMethod> fallBackMethods = connection.getFallbackAccessMethods();
		try {
			for(int i=0;i<fallBackMethods.size()+1;i++) {
				try {
					connection.batchKeystrokeUpload(uploadList,project);
					break;
				} catch(IOException exception) {
					if (i<fallBackMethods.size()) {
						connection.setAccessMethod(fallBackMethods.get(i));
						continue;
					}
					throw exception;
				}
			}
		} catch(IOException exception) {
			System.out.println("keystroke log upload failed, trying to upload file dump");
			uploadKeystrokeLogFileDump(project);
			System.out.println("keystroke file dump uploaded.");
		}
	}

	/**
	 * Sets the cancel flag, stops any media download, and blocks the calling thread in 100 ms
	 * steps until the download loop resets the flag or finishes, then clears the flag.
	 */
	public void cancelDownloadAndInitializeTasks() {
		canceling = true;
		this.connection.cancelMediaDownloadIfNecessary();
		while (canceling && downloading) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		canceling = false;
	}
	
	/**
	 * Writes project.yaml as the single entry of project.yaml.zip in the project folder. Both
	 * streams are closed before posting so the archive is complete; 2 is passed as the maximum
	 * number of upload attempts.
	 */
	public void uploadProjectFileDump(Project project) throws ClientProtocolException,IOException {
		final int maxAttempts = 2;
		File sourceFile = new File(project.getProjectFolder(),"project.yaml");
		File zipFile = new File(project.getProjectFolder(),"project.yaml.zip");
		FileInputStream in = new FileInputStream(sourceFile);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		out.putNextEntry(new ZipEntry("project.yaml"));
        byte[] b = new byte[1024];
        int count;
        while ((count = in.read(b)) > 0) {
          out.write(b, 0, count);
        }
        out.close();
        in.close();
        PostFile.uploadMultipleAttempts(zipFile,maxAttempts);
	}

	/**
	 * Zips and posts keystroke.log, then keystroke.log.1, keystroke.log.2 and so on, stopping at
	 * the first missing name. For example, if keystroke.log and keystroke.log.1 exist but
	 * keystroke.log.2 does not, two archives are posted.
	 */
	public void uploadKeystrokeLogFileDump(Project project) throws ClientProtocolException,IOException {
		final int maxAttempts = 2;
		String coreFileName = "keystroke.log";
		int i=0;
		while(true) {
			File sourceFile = new File(project.getProjectFolder(),coreFileName);
			if (sourceFile.exists()) {
				File zipFile = new File(project.getProjectFolder(),coreFileName+".zip");
				FileInputStream in = new FileInputStream(sourceFile);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
				out.putNextEntry(new ZipEntry(coreFileName));
		        byte[] b = new byte[1024];
		        int count;
		        while ((count = in.read(b)) > 0) {
		          out.write(b, 0, count);
		        }
		        out.close();
		        in.close();
		        PostFile.uploadMultipleAttempts(zipFile,maxAttempts);
				i++;
				coreFileName = "keystroke.log."+String.valueOf(i);
			} else {
				return;
			}
		}
	}
	
}
