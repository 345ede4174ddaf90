package beldato;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Single shared store of user names and passwords, held in memory for the run.
 */
public class LoginPool {
	// this is a pool with all user name - password combinations registered
	// so far
	private Map<String, String> userPasswordMap = new HashMap<String, String>();

	private LoginPool() {
		// do nothing, let's keep this invisible to the outside
	}

	/**
	 * The returned set is a live view of the map's keys.
	 */
	public Set<String> getKnownUserNames() {
		return userPasswordMap.keySet();
	}

	public String getPasswordForName(String name) {
		return userPasswordMap.get(name);
	}

	/**
	 * A name registered with a null password counts as unknown.
	 */
	public boolean hasPasswordForName(String name) {
		if (userPasswordMap.containsKey(name) && userPasswordMap.get(name) != null) {
			return true;
		}
		return false;
	}

	public void registerNameAndPassword(String name, String password) {
		userPasswordMap.put(name, password);
	}

	public final static LoginPool instance = new LoginPool();
}
