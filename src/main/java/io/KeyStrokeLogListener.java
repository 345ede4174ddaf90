/*
 * Callback that receives a KeyStrokeLogger.LogLine through keyStrokeLogged.
 */
package io;

public interface KeyStrokeLogListener {

	public void keyStrokeLogged(KeyStrokeLogger.LogLine line);
	
}
