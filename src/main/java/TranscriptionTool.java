import properties.Defaults;
import properties.Distribution;

import controller.MainController;

/**
 * Starts the transcription GUI. The optional argument names the distribution preset to apply
 * first: offline, demo, admin, i13, crowd, eval, wordsegment or realtime.
 */
public class TranscriptionTool {

	public static void main(String[] args) throws Exception {
		// Without an argument the preset is "", which leaves Defaults.instance as it is.
		String preset = args.length > 0 ? args[0] : "";
		switch (preset) {
		case "": break;
		case "offline": Distribution.activateFullOfflineDistr(Defaults.instance); break;
		case "demo": Distribution.activateDemoDistr(Defaults.instance); break;
		case "admin": Distribution.activateAdminDistr(Defaults.instance); break;
		case "i13": Distribution.activateI13Distr(Defaults.instance); break;
		case "crowd": Distribution.activateCrowdDistr(Defaults.instance); break;
		case "eval": Distribution.activateEvalDistr(Defaults.instance); break;
		case "wordsegment": Distribution.activateWordSegmentDistr(Defaults.instance); break;
		case "realtime": Distribution.activateRealtimeDistr(Defaults.instance); break;
		// A misspelled preset stops startup here, before the application runs with default
		// settings.
		default: throw new IllegalArgumentException("unknown preset: " + preset);
		}
		MainController.instance().runApplication();
	}
}
