/*
 * Reads, validates and creates user profiles kept as folders under the configured profiles
 * directory, each holding a profile.json. Profile ids are derived from names by replacing
 * forbidden characters and adding a numeric suffix until no existing folder with a profile.json
 * matches. Loading parses the JSON into profile attributes, falls back to a .bkp copy on a parse
 * error, and attaches the projects found for the profile. Listing rebuilds a minimal profile for
 * any folder that fails to load. All methods are static and share one JSON parser.
 */
package datamodels;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import properties.Defaults;
import properties.IOProperties;

/**
 * Static factory to get {@link UserProfile}s from disk.
 *
 */
public class UserProfileFactory {

	// characters that must not appear in a profile directory name
	static final String[] ILLEGAL_FILENAME_CHARACTERS = {"/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "\\", "<", ">", "|", "\"", ":"};

	/**
	 * One parser instance is shared by every load in this class.
	 */
	private static final JSONParser parser = new JSONParser();
	
	/**
	 * Returns false for null or empty names, names with any forbidden character, and names whose
	 * folder already holds a profile.json; a folder without that file still counts as free.
	 */
	public static boolean isValidProfileName(String name) {
		if (name == null || name.equals(""))
			return false;
		for (String character : ILLEGAL_FILENAME_CHARACTERS) {
			if (name.contains(character))
				return false;
		}
		File f = new File(((File) Defaults.instance.getProperty(IOProperties.USER_PROFILES_DIR)).getPath(), name);
		if (f.exists() && new File(f, "profile.json").exists())
			return false;
		return true;
	}
	/**
	 * generate a new profile id from a human friendly name
	 * @param name
	 * @return
	 */
	public static String newProfileIdFromName(String name) {
		// Every forbidden character becomes "_", so "a/b:c" yields "a_b_c"; null or empty input
		// becomes "_".
		String id = name;
		if (id == null || "".equals(id))
			id = "_";
		for(String character : ILLEGAL_FILENAME_CHARACTERS) {
			id = id.replace(character,"_");
		}
		String postfix = "";
		// An id counts as taken only when its folder has a profile.json, so if "Ann" is taken the
		// loop tries "Ann1", then "Ann2", and so on.
		while (new File(((File) Defaults.instance.getProperty(IOProperties.USER_PROFILES_DIR)).getPath(), id+postfix).exists() && new File(new File(((File) Defaults.instance.getProperty(IOProperties.USER_PROFILES_DIR)).getPath(), id+postfix), "profile.json").exists()) {
			if ("".equals(postfix))
				postfix = "1";
			else 
				postfix = String.valueOf(Integer.valueOf(postfix) + 1);
		}
		return id+postfix;
	}
	
	/**
	 * Get all profiles the user has saved to disk. 
	 * @return
	 */
	public static List<UserProfile> getAvailableProfiles() {
		File dir = ((File) Defaults.instance.getProperty(IOProperties.USER_PROFILES_DIR));
		// Hidden entries and folders without a profile.json are skipped; list returns null when
		// the directory cannot be read, which yields an empty list.
		String[] children = dir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				// do not display profiles that do not contain a profile.json file or that start with a .
				if (name.startsWith(".") || !(new File(new File(dir, name), "profile.json").exists()))
					return false;			
				return true;
			}
		});
		List<UserProfile> profiles = new LinkedList<>();
		if (children != null) {
			for (String child : children) {
				// If loading fails, a minimal profile is rebuilt with the folder name as its full
				// name, its projects attached and then saved, which rewrites the profile file.
				boolean failed = true;
				try {
					profiles.add(loadProfileFromJson(child));
					failed = false;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (failed) {
					try {
						UserProfile profile = new UserProfile(child);
						profile.setAttribute(UserProfile.ProfileAttributes.FULL_NAME, child);
						profile.setJsonFile(new File(new File(dir, child), Defaults.instance.getProperty(IOProperties.PROFILE_FILENAME).toString()));
						// now parse all the projects which contain this user's id
						List<Project> projects = ProjectFactory.loadProjectMetadataForProfile(profile);
						for (Project project : projects) {
							profile.putProject(project.getId(), project);
						}
						profile.saveChanges();
						profiles.add(profile);
					} catch (Exception e) { // something bad has happened here, skip this profile
						e.printStackTrace();
					}
				}

			}
			return profiles;
		} else {
			return profiles;
		}
	}

	/**
	 * Loads Metadata for a user profile from a JSON file
	 * @param profileId
	 */
	public static UserProfile loadProfileFromJson(String profileId)
			throws FileNotFoundException, IOException, ParseException {
		File userProfileFile = new File(new File(((File) Defaults.instance.getProperty(IOProperties.USER_PROFILES_DIR)).getPath(), profileId), (String) Defaults.instance.getProperty(IOProperties.PROFILE_FILENAME));
		// The profile id comes from the folder name, which is the last part of profileId.
		UserProfile retProfile = new UserProfile(new File(userProfileFile.getParent()).getName());
		retProfile.setJsonFile(userProfileFile);
		// Get file reader
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(userProfileFile), "UTF-8"));
		JSONObject jObj = null;
		try {
			jObj = (JSONObject) parser.parse(reader);
		}
		catch (ParseException e) {
			reader.close();
			// try to reload from backup
			FileUtils.copyFile(new File(userProfileFile.getAbsolutePath()+".bkp"), userProfileFile);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(userProfileFile), "UTF-8"));
			jObj = (JSONObject) parser.parse(reader);
		}
		// Only keys that match an attribute constant's name are copied; other keys in the JSON are
		// ignored.
		for (UserProfile.ProfileAttributes prop: UserProfile.ProfileAttributes.values()) {
			if (jObj.containsKey(prop.toString())) {
				retProfile.setAttribute(prop, jObj.get(prop.toString()));
			}
		}
		// The id is always set from profileId, whatever the file holds.
		retProfile.setAttribute(UserProfile.ProfileAttributes.ID, profileId);

		// now parse all the projects which contain this user's id
		List<Project> projects = ProjectFactory.loadProjectMetadataForProfile(retProfile);
		for (Project project : projects) {
			retProfile.putProject(project.getId(), project);
		}
		return retProfile;
	}

	/**
	 * Creates a new user profile from its human friendly name 
	 * @param name
	 * @param email
	 * @return the new profile
	 * @throws IOException 
	 */
	public static UserProfile createProfile(String name, String email) throws IOException {
		// A leftover "Initial User" folder is renamed to the new id first; otherwise "General
		// User" is copied as a template; otherwise an empty folder is created.
		String profileId = newProfileIdFromName(name);
		File profilesDir = ((File) Defaults.instance.getProperty(IOProperties.USER_PROFILES_DIR));
		File newProfileDir = new File(profilesDir, profileId);
		// Each filter matches only its fixed folder name and only when that folder has no
		// profile.json, so the array has at most one entry.
		String[] initialDirs = profilesDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (!"Initial User".equals(name) || (new File(new File(dir, name), "profile.json").exists()))
					return false;
				return true;
			}
		});
		String[] generalDirs = profilesDir.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (!"General User".equals(name) || (new File(new File(dir, name), "profile.json").exists()))
					return false;
				return true;
			}
		});
		if (initialDirs != null && initialDirs.length > 0) {
			Files.move(new File(profilesDir, "Initial User").toPath(), newProfileDir.toPath());
		} else if (generalDirs != null && generalDirs.length > 0) {
			FileUtils.copyDirectory(new File(profilesDir, "General User"), newProfileDir);
		} else {
			 newProfileDir.mkdir();
		}
		File jsonFile = new File(newProfileDir, "profile.json");
		UserProfile newProf = new UserProfile(profileId);
		newProf.setJsonFile(jsonFile);
		newProf.setAttribute(UserProfile.ProfileAttributes.FULL_NAME, name);
		newProf.setAttribute(UserProfile.ProfileAttributes.EMAIL, email);
		newProf.saveChanges();
		// Reloading from disk attaches projects and gives the attributes as saved; on a parse
		// error the unreloaded profile is returned.
		try {
			newProf = loadProfileFromJson(profileId);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return newProf;
	}

}
