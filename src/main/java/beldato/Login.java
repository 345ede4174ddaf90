package beldato;

/**
 * A user name and password for the lecture server.
 */
public class Login {

	public final String name;

	public final String password;

	/**
	 * Both values are stored as given, without checks for null or empty.
	 */
	public Login(String name, String password) {
		this.name = name;
		this.password = password;
	}
}
