/*
 * Five action command constants covering project and profile creation steps.
 */
package controller;

public enum MyActionCommands {
	NEW_PROJECT,
	CANCEL_CREATING_PROJECT,
	DO_CREATE_PROJECT,
	CHANGE_NEW_PROFILE_NAME,
	CANCEL_CREATING_PROFILE
}
