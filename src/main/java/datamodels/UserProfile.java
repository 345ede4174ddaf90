/*
 * Keeps one user's profile attributes in an EnumMap and that user's projects in a map keyed by
 * project id. saveChanges writes every attribute except ID to the JSON file as strings, then
 * copies that file to a ".bkp" sibling, so setJsonFile must be called before any save.
 * activateUserProfile stamps the login time, saves, and registers the profile as the child of
 * Defaults until closeUserProfile unsets it. The project map is changed only in memory, and
 * writeToJson never serializes it.
 */
package datamodels;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;

import properties.Defaults;
import properties.IOProperties;
import properties.PropertiesCollection;

/**
 * This class represents the whole user data, i.e. user name and settings as well as metadata and contents of the projects that have been initiated.
 */
public class UserProfile extends PropertiesCollection{

	public static enum ProfileAttributes{
		ID,
		FULL_NAME,
		PASSWORD,
		ENROLLMENT_DIR,
		EMAIL,
		GENERAL_SHORTCUTS,
		TYPING_SHORTCUTS, // shortcuts that bring into typing mode from checking one
		NONTYPING_SHORTCUTS, // shortcuts that only work in non-typing mode
		LAST_LOGIN,
		PC_AUTHORIZATION,
		RT_SHORTCUTS;
	}

	/**
	 * Keyed by project id. The id generator below checks these keys to keep ids unique.
	 */
	private Map<String,Project> projectMap = new HashMap<String,Project>();
	private File jsonFile = null;
	/**
	 * Derived in setJsonFile and overwritten on each successful save.
	 */
	private File jsonBkpFile = null;
	private Map<ProfileAttributes,Object> profileAttributes = new EnumMap<ProfileAttributes,Object>(ProfileAttributes.class);

	
	public UserProfile(String id){
		setAttribute(ProfileAttributes.ID, id);
	}

	public void activateUserProfile(){
		// Stored as milliseconds since the epoch, written as a string.
		setAttribute(ProfileAttributes.LAST_LOGIN, String.valueOf((new Date()).getTime()));
		try {
			// A failed save is only printed, and the profile is still registered with Defaults.
			saveChanges();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Defaults.instance.setPropertiesChild(this);
	}

	public void closeUserProfile(){
		Defaults.instance.unsetPropertiesChild();
	}
	
	public void setJsonFile(File jsonFile) {
		this.jsonFile = jsonFile;
		// For example, /profiles/u.json gets the backup /profiles/u.json.bkp.
		this.jsonBkpFile = new File(jsonFile.getAbsolutePath()+".bkp");
	}
	
	public void setAttribute(ProfileAttributes id,Object val){
		profileAttributes.put(id,val);
	}
	
	public boolean hasAttribute(ProfileAttributes id) {
		return profileAttributes.containsKey(id);
	}
	
	public Object getAttribute(ProfileAttributes id){
		return profileAttributes.get(id);
	}
	
	public Object getAttribute(ProfileAttributes id,Object defaultVal) {
		// Uses key presence, not the value, so an attribute explicitly set to null returns null
		// rather than defaultVal.
		if(hasAttribute(id)) return getAttribute(id);
		else return defaultVal;
	}

	public String getId(){
		return (String)profileAttributes.get(ProfileAttributes.ID);
	}

	public String getDefaultLogin(){
		return (String)profileAttributes.get(ProfileAttributes.EMAIL);
	}

	public File getEnrollmentDir(){
		// The first call falls back to the configured enrollment dir name and saves it into the
		// profile.
		if(!profileAttributes.keySet().contains(ProfileAttributes.ENROLLMENT_DIR)){
			profileAttributes.put(ProfileAttributes.ENROLLMENT_DIR,
					(String)Defaults.instance.getProperty(IOProperties.ENROLLMENT_DIRNAME));
			try {
				saveChanges();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Resolves to USER_PROFILES_DIR/<id>/<enrollment dir>, which lies inside
		// getProfileFolder().
		return new File(new File(((File)Defaults.instance.getProperty(IOProperties.USER_PROFILES_DIR)).getPath(), getId()).getPath(),
				(String)profileAttributes.get(ProfileAttributes.ENROLLMENT_DIR));
	}


	public Project getProjectForId(String id){
		return projectMap.get(id);
	}

	public String[] getProjectIds(){
		// The order follows HashMap iteration and is not sorted.
		Object[] ids = projectMap.keySet().toArray();
		String[] ret = new String[ids.length];
		for(int i = 0 ; i < ids.length ; ++i)
			ret[i] = ids[i].toString();
		return ret;
	}
	
	public String[] getProjectNames() {
		String[] ret = new String[projectMap.size()];
		int i = 0;
		for(Project proj : projectMap.values())
			ret[i++] = proj.getName();
		return ret;
	}
	
	public IdNamePair[] getProjectIdNamePairs() {
		IdNamePair[] ret = new IdNamePair[projectMap.size()];
		int i = 0;
		for(Project proj : projectMap.values()) {
			IdNamePair curPair = new IdNamePair();
			curPair.id = proj.getId();
			curPair.name = proj.getName();
			ret[i++] = curPair;
		}
		return ret;
	}
	
	/**
	 * toString returns only the name, so any string rendering shows the name and hides the id.
	 */
	public static class IdNamePair{
		public String id;
		public String name;
		@Override
		public String toString() {
			return name;
		}
	}

	// writes out the profile json and a backup copy of it
	public void saveChanges() throws IOException{
		writeToJson(jsonFile);
		// The backup is copied only after the write returns, so a failed write leaves the previous
		// backup in place.
		FileUtils.copyFile(jsonFile, jsonBkpFile);
	}
	
	private void writeToJson(File file) throws IOException{
		// Missing parent directories are created before the file is opened.
		file.getParentFile().mkdirs();
		JSONObject obj = new JSONObject();
		for(Map.Entry<ProfileAttributes,Object> entry : profileAttributes.entrySet()){
			ProfileAttributes key = entry.getKey(); 
			if(key != ProfileAttributes.ID){
				// Every stored value except ID must be non-null, because each value is converted
				// with toString.
				obj.put(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		FileWriter fstream = new FileWriter(file);
		BufferedWriter out = new BufferedWriter(fstream);
		out.write(obj.toJSONString());
		out.close();
	}

	public String generateProjectIdForDescription(String desc) {
		if (desc == null || desc.equals("")) {
			desc = "project";
		}
		// Whitespace is stripped first. For example, "Interview recordings 2" becomes
		// "Interviewrecordings2" (20 chars), which is later cut to "Interviewrecordi".
		String baseId = desc.replaceAll("\\s","");
		//remove illegal characters
		for(String s : UserProfileFactory.ILLEGAL_FILENAME_CHARACTERS){
			baseId = baseId.replace(s,"");
		}

		// Removing characters can leave an empty string or a dot directory name, and both are
		// replaced by "_".
		if (baseId.equals(".")||baseId.equals("..")||baseId.equals("")) {
			baseId = "_";
		}
		
		//trim at 16 characters
		if (baseId.length() > 16) {
			baseId = baseId.substring(0, 16);
		}
		
		String id = baseId;
		int i = 1;
		while(projectMap.keySet().contains(id)) id = baseId + "_" + String.valueOf(i++);
		return id;
	}

	
	/**
	 * Unlike the id generator, this does no null, empty or character cleanup, so a null desc
	 * throws. Uniqueness is checked against project names with a linear scan for each candidate.
	 */
	public String generateProjectNameForDescription(String desc) {		
		//trim at 16 characters
		String baseName = desc;
		if (baseName.length() > 16) {
			baseName = baseName.substring(0, 16);
		}
		
		String name = baseName;
		int i = 1;
		boolean containsName;
		while(true) {
			containsName = false;
			
			for (Project project : projectMap.values()) {
				if (name.equals(project.getName())) {
					containsName = true;
					break;
				}
			}
			
			if (!containsName) {
				return name;
			}
			
			name = baseName + "_" + String.valueOf(i++);
		}
	}
	


	public String getProjectNameForId(String id) {
		// The id must be in the map, or the null lookup result throws.
		return projectMap.get(id).getName();
	}

	public File getProfileFolder() {
		return new File((File) Defaults.instance.getProperty(IOProperties.USER_PROFILES_DIR), getId());
	}

	
	/**
	 * Removes the project from this profile, deletes its folder and saves the profile.
	 * @param projectId
	 * @throws IOException
	 */
	public void deleteProjectAndFiles(String projectId) throws IOException {
		// An unknown id does nothing and triggers no save. The project is dropped from the map
		// before its folder is deleted, so if the deletion throws, it is already gone from memory
		// and the profile is not saved.
		if (projectMap.containsKey(projectId)) {
			Project projectToDelete = projectMap.get(projectId);
			//remove the project's reference from this profile
			projectMap.remove(projectId);
			
			//remove the project folder
			FileUtils.deleteDirectory(projectToDelete.getProjectFolder());

			//save changes to file
			this.saveChanges();			
		}
	}

	/**
	 * Only changes the in-memory map and does not save.
	 */
	public void putProject(String projectId, Project project) {
		this.projectMap.put(projectId, project);
	}
	
	/**
	 * Unlike deleteProjectAndFiles, this leaves the project folder alone and does not save.
	 */
	public void removeProjectWithId(String projectId) {
		this.projectMap.remove(projectId);
	}
}
