import com.threerings.getdown.launcher.GetdownApp;

/** starts the UI of getdown */
public class GetdownLauncher {

	public static void main(String[] args) {
		// Passes "." as the only argument, so the application directory is the current working
		// directory.
		GetdownApp.main(new String[]{"."});
	}

}
