/*
 * Talks to the lecture server through a Jersey client that exists only between connect and close;
 * every request builds its URL in resource, so connect must come first. Most requests pass through
 * call, which turns network failures into ConnectionException and 401 into UnauthorizedException,
 * then through text, load or loadList, which reject any other status of 400 or more. Uploads skip
 * call and report failures as IOException instead. File downloads stream through download, which
 * polls the shared cancel flags between chunks and reports wave download progress to the
 * listeners.
 */
package beldato;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

import datamodels.MetaProject;
import datamodels.MetaProject.ProjectAttributes;
import datamodels.Project;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import properties.Defaults;
import properties.IOProperties;

/**
 * Client of the lecture server. The base URL is the system property beldato.url (it must end with
 * a slash); a second one in beldato.fallbackUrl is offered as the fallback access method.
 * Credentials go with every request as HTTP Basic authentication. Answers are YAML (JSON being a
 * subset of it) and lists come as a stream of YAML documents; request bodies are JSON.
 */
public class Connection {

	public enum AccessMethod { PRIMARY, FALLBACK }

	public static class ConnectionException extends Exception {
		private static final long serialVersionUID = 1L;

		public ConnectionException() {
		}

		public ConnectionException(String message) {
			super(message);
		}
	}

	public static class UnauthorizedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class EmptyDirectLinkException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public static class TaskExecutionDeniedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private static final String DEFAULT_URL = "http://127.0.0.1:8080/api/";
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Null means closed; connect and close replace it, and resource reads it on every request.
	 */
	private volatile Client client = null;
	private volatile AccessMethod accessMethod = AccessMethod.PRIMARY;
	/**
	 * Only wave downloads report to these listeners; setListeners swaps in the whole list.
	 */
	private List<ProgressListener> listeners = new LinkedList<ProgressListener>();
	/**
	 * One flag covers every media download; it is reset at the start of each media batch.
	 */
	private volatile boolean mediaDownloadCanceled = false;
	/**
	 * Holds the db ids of the lectures whose wave download was canceled, so canceling one lecture
	 * leaves the others running.
	 */
	private final Set<String> canceledWaveDownloads = ConcurrentHashMap.newKeySet();

	public boolean closed() {
		return client == null;
	}

	public void close() {
		// The field is cleared before destroy, so closed() already reports true while the old
		// client shuts down.
		Client current = client;
		client = null;
		if (current != null) {
			current.destroy();
		}
	}

	/**
	 * Checks the credentials with the server; empty ones open the anonymous session used for
	 * direct links without asking it.
	 */
	public void connect(String name, String password) throws ConnectionException, UnauthorizedException {
		// Any earlier session is destroyed even if this login then fails.
		close();
		Client newClient = Client.create();
		// With an empty name the password is ignored and the server is not asked.
		if (name.isEmpty()) {
			client = newClient;
			return;
		}
		newClient.addFilter(new HTTPBasicAuthFilter(name, password));
		// Must be set before the check, because resource reads the field.
		client = newClient;
		try {
			// The body is read only so that text checks the status; 401 arrives as
			// UnauthorizedException from call.
			text(call(resource("login"), "GET", null));
		} catch (ConnectionException exception) {
			// Leaves the connection closed, so no client with rejected credentials remains in use.
			close();
			throw exception;
		} catch (UnauthorizedException exception) {
			close();
			throw exception;
		}
	}

	public List<AccessMethod> getFallbackAccessMethods() {
		List<AccessMethod> methods = new ArrayList<AccessMethod>();
		// The list is empty unless beldato.fallbackUrl is set.
		if (System.getProperty("beldato.fallbackUrl") != null) {
			methods.add(AccessMethod.FALLBACK);
		}
		return methods;
	}

	public void setAccessMethod(AccessMethod accessMethod) {
		this.accessMethod = accessMethod;
	}

	public void setListeners(List<ProgressListener> listeners) {
		this.listeners = listeners;
	}

	public List<Object> getQueue() throws ConnectionException, UnauthorizedException {
		return loadList(call(resource("queue"), "GET", null));
	}

	public List<Object> getTasksById(List<Integer> taskIds) throws ConnectionException, UnauthorizedException {
		// Ids become one comma-separated parameter: [3, 7] gives "ids=3,7".
		String ids = taskIds.stream().map(String::valueOf).collect(Collectors.joining(","));
		return loadList(call(resource("tasks").queryParam("ids", ids), "GET", null));
	}

	public int importLTSessionIntoDbReturningTaskId(int sessionId) throws ConnectionException, UnauthorizedException {
		Map<?,?> answer = (Map<?,?>) load(call(resource("lt-sessions/" + sessionId + "/import"), "POST", null));
		// Going through toString accepts the id whether YAML typed it as a number or as a string.
		return Integer.valueOf(answer.get("taskId").toString());
	}

	@SuppressWarnings("unchecked")
	public Map<String,Object> downloadCollectionForTask(Task task) throws ConnectionException, UnauthorizedException {
		return (Map<String,Object>) load(call(resource("collections/" + task.getCollection()), "GET", null));
	}

	public List<Object> downloadResourcesForTask(Task task) throws ConnectionException, UnauthorizedException {
		String ids = Arrays.stream(task.getRequiredResources()).map(String::valueOf).collect(Collectors.joining(","));
		return loadList(call(resource("resources").queryParam("ids", ids), "GET", null));
	}

	/**
	 * Downloads the file of every media resource into the download folder of the collection and
	 * points the resource at the local copy. Returns early, without error, when canceled.
	 */
	@SuppressWarnings("unchecked")
	public void downloadMediaDataForYamlResourcesAndAdjustPointers(Map<String,Object> yamlData)
			throws IOException, ConnectionException, UnauthorizedException {
		// Clears a cancel left over from an earlier batch; a cancel arriving during this batch
		// stops it after the current chunk.
		mediaDownloadCanceled = false;
		// For a collection with id 42 the files land in <download dir>/42.
		File folder = new File((File) Defaults.instance.getProperty(IOProperties.DOWNLOAD_DIR), String.valueOf(yamlData.get("id")));
		for (Object resource : (List<Object>) yamlData.get("resources")) {
			Map<String,Object> map = (Map<String,Object>) resource;
			if ("media".equals(map.get("resourceType")) && map.get("file") != null) {
				String remoteFile = map.get("file").toString();
				// Only the file name of the remote path is kept: "media/talk.mp4" becomes
				// <folder>/talk.mp4.
				File localFile = new File(folder, new File(remoteFile).getName());
				// resource resolves the path against the base URL, and an absolute URL stays as it
				// is; a null lecture selects the media cancel flag and suppresses progress
				// reports.
				if (! download(call(resource(remoteFile), "GET", null), localFile, null)) {
					// Resources handled before the cancel already point at local copies; the rest
					// keep their remote paths.
					return;
				}
				map.put("file", localFile.getAbsolutePath());
			}
		}
	}

	public Integer requestTaskExecution(String providedUserFullName, Task task)
			throws ConnectionException, UnauthorizedException, TaskExecutionDeniedException {
		String body = JSONValue.toJSONString(Collections.singletonMap("providedUserFullName", providedUserFullName));
		ClientResponse response = call(resource("tasks/" + task.getTaskId() + "/executions"), "POST", body);
		// Checked before load, which would otherwise turn the 403 into a ConnectionException.
		if (response.getStatus() == 403) {
			response.close();
			throw new TaskExecutionDeniedException();
		}
		Map<?,?> answer = (Map<?,?>) load(response);
		return Integer.valueOf(answer.get("id").toString());
	}

	/**
	 * The server answers with the linked collection; its description and presenter are handed on
	 * URL-encoded and its creation date as "date", as LectureAccess reads them.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject getDownloadableForDirectLink(String directLink)
			throws ConnectionException, UnauthorizedException, EmptyDirectLinkException {
		ClientResponse response = call(resource("direct-links").queryParam("link", directLink), "GET", null);
		// Likewise, a 404 must be caught here before load rejects it.
		if (response.getStatus() == 404) {
			response.close();
			throw new EmptyDirectLinkException();
		}
		Map<?,?> collection = (Map<?,?>) load(response);
		JSONObject downloadable = new JSONObject();
		downloadable.put("id", collection.get("id"));
		if (collection.get("description") != null) {
			// URLEncoder encodes spaces as "+": "Intro to AI" becomes "Intro+to+AI".
			downloadable.put("description", URLEncoder.encode(collection.get("description").toString(), StandardCharsets.UTF_8));
		}
		if (collection.get("presenter") != null) {
			downloadable.put("presenter", URLEncoder.encode(collection.get("presenter").toString(), StandardCharsets.UTF_8));
		}
		if (collection.get("dateTimeCreated") != null) {
			downloadable.put("date", collection.get("dateTimeCreated").toString());
		}
		return downloadable;
	}

	public String[] getTranscriptAsXml(MetaProject resourceDescription) throws ConnectionException, UnauthorizedException {
		return new String[] { text(call(resource("collections/" + dbid(resourceDescription) + "/transcript.xml"), "GET", null)) };
	}

	/**
	 * Reports progress to the listeners; when canceled the partial file is deleted and the method
	 * returns normally.
	 */
	public void saveSpeechToWaveFile(MetaProject resourceDescription, File file)
			throws ConnectionException, UnauthorizedException, IOException {
		// Clears an earlier cancel for this lecture, so a cancel issued before this call has no
		// effect.
		canceledWaveDownloads.remove(dbid(resourceDescription));
		// The result of download is ignored, so a canceled download ends quietly.
		download(call(resource("collections/" + dbid(resourceDescription) + "/audio.wav"), "GET", null), file, resourceDescription);
	}

	public void cancelWaveDownloadIfNecessary(MetaProject resourceDescription) {
		canceledWaveDownloads.add(dbid(resourceDescription));
	}

	public void cancelMediaDownloadIfNecessary() {
		mediaDownloadCanceled = true;
	}

	/**
	 * Stores the annotation resource as a new resource of the project's collection and returns the
	 * server's answer, which holds its new "id". Error statuses reach the caller as
	 * UniformInterfaceException, network failures as IOException.
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> batchResourceUpload(Map<String,Object> data, Project project)
			throws IOException, ParseException, ConnectionException, UnauthorizedException {
		// Goes through upload rather than call, so 401 has to be checked here.
		ClientResponse response = upload("collections/" + project.getDbid() + "/resources", data);
		if (response.getStatus() == 401) {
			response.close();
			throw new UnauthorizedException();
		}
		if (response.getStatus() >= 400) {
			// The response stays open, so the exception can still read its entity.
			throw new UniformInterfaceException(response);
		}
		return (Map<String,Object>) new JSONParser().parse(response.getEntity(String.class));
	}

	public void batchKeystrokeUpload(List<Map<String,Object>> logs, Project project) throws IOException {
		// The status is read after close; it comes from the already received header.
		ClientResponse response = upload("collections/" + project.getDbid() + "/keystrokes", logs);
		response.close();
		if (response.getStatus() >= 400) {
			throw new IOException("keystroke upload failed: HTTP " + response.getStatus());
		}
	}

	private WebResource resource(String path) {
		// Read on each request, so a changed property takes effect without reconnecting.
		String base = System.getProperty("beldato.url", DEFAULT_URL);
		if (accessMethod == AccessMethod.FALLBACK) {
			base = System.getProperty("beldato.fallbackUrl");
		}
		return client.resource(URI.create(base).resolve(path));
	}

	private ClientResponse call(WebResource resource, String method, String json) throws ConnectionException, UnauthorizedException {
		ClientResponse response;
		try {
			// Requests without a body are sent with no content type; bodies go as JSON.
			if (json == null) {
				response = resource.method(method, ClientResponse.class);
			} else {
				response = resource.type("application/json").method(method, ClientResponse.class, json);
			}
		} catch (ClientHandlerException exception) {
			throw new ConnectionException(exception.getMessage());
		}
		// 401 is handled here for every caller; other error statuses are left to checkStatus or to
		// the caller's own checks.
		if (response.getStatus() == 401) {
			response.close();
			throw new UnauthorizedException();
		}
		return response;
	}

	private ClientResponse upload(String path, Object body) throws IOException {
		try {
			return resource(path).type("application/json").post(ClientResponse.class, jsonMapper.writeValueAsString(body));
		} catch (ClientHandlerException exception) {
			throw new IOException(exception);
		}
	}

	/**
	 * Closes the response before throwing, since the caller never gets it back.
	 */
	private void checkStatus(ClientResponse response) throws ConnectionException {
		if (response.getStatus() >= 400) {
			response.close();
			throw new ConnectionException("HTTP " + response.getStatus());
		}
	}

	private String text(ClientResponse response) throws ConnectionException {
		checkStatus(response);
		try {
			return response.getEntity(String.class);
		} catch (ClientHandlerException exception) {
			throw new ConnectionException(exception.getMessage());
		}
	}

	private Object load(ClientResponse response) throws ConnectionException {
		// SafeConstructor builds only standard types such as maps, lists, strings and numbers,
		// never classes named in the document.
		return new Yaml(new SafeConstructor()).load(text(response));
	}

	private List<Object> loadList(ClientResponse response) throws ConnectionException {
		List<Object> list = new ArrayList<Object>();
		// Each YAML document of the stream becomes one element; an empty body gives an empty list.
		for (Object document : new Yaml(new SafeConstructor()).loadAll(text(response))) {
			list.add(document);
		}
		return list;
	}

	/**
	 * Streams the answer into the file, reporting progress for the given lecture if it is not
	 * null. Returns false, having deleted the partial file, when the download was canceled.
	 */
	private boolean download(ClientResponse response, File file, MetaProject lecture) throws IOException, ConnectionException {
		checkStatus(response);
		// -1 when the server sends no length; progress is then not reported.
		long length = response.getLength();
		long done = 0;
		int percent = -1;
		boolean canceled = false;
		// Creates the folder for the collection on the first download into it.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (InputStream in = response.getEntityInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[65536];
			int count;
			while ((count = in.read(buffer)) > 0) {
				// Cancellation is checked before each chunk of up to 64 KiB is written, so a
				// canceled chunk never reaches the file.
				if (lecture == null ? mediaDownloadCanceled : canceledWaveDownloads.contains(dbid(lecture))) {
					canceled = true;
					break;
				}
				out.write(buffer, 0, count);
				done += count;
				// A percentage is reported only when it changes. For length 200000 and full
				// 65536-byte reads: 32, then 65, 98 and finally 100.
				if (lecture != null && length > 0 && done * 100 / length != percent) {
					percent = (int) (done * 100 / length);
					for (ProgressListener listener : listeners) {
						listener.wavDownloadProgressUpdate(lecture, percent);
					}
				}
			}
		}
		if (canceled) {
			// Runs after the stream is closed, so the partial file can be deleted.
			file.delete();
		}
		return !canceled;
	}

	private static String dbid(MetaProject resourceDescription) {
		// A project without a DB_ID gets the id "0" in URLs and cancel keys.
		return resourceDescription.getAttribute(ProjectAttributes.DB_ID, "0").toString();
	}
}
