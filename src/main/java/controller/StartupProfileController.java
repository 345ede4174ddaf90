/*
 * Picks the startup profile in one of three ways. With anonymous login enabled, it takes the first
 * available profile or creates one when none exist. With auto-login disabled, it always shows the
 * login prompt. Otherwise it picks a single profile without asking, and shows the prompt for zero
 * or several profiles.
 */
package controller;

import datamodels.UserProfile;
import datamodels.UserProfileFactory;

import java.io.IOException;
import java.util.List;

import properties.Defaults;
import properties.FeatureProperties;

import view.LoginWindow;

/**
 * Determines and activates the user profile at startup.
 */
public class StartupProfileController {

	public static UserProfile determineStartupProfileId(){
		List<UserProfile> availableProfiles = UserProfileFactory.getAvailableProfiles();

		UserProfile selectedProfile = null;
		if (Defaults.instance.getProperty(FeatureProperties.ANONYMOUS_LOGIN) == Boolean.TRUE) {
			if (availableProfiles.size() == 0) {
				try{
					selectedProfile = UserProfileFactory.createProfile("anonymous", "nobody@mail.example");
				}catch(IOException e){
					e.printStackTrace();
				}
			} else {
				// Existing profiles are reused rather than adding another anonymous one, and the
				// first in the factory's list wins.
				selectedProfile = availableProfiles.get(0);
			}
		} else if (Defaults.instance.getProperty(FeatureProperties.AUTOLOGIN_IF_UNAMBIGUOUS) == Boolean.FALSE) {
			selectedProfile = LoginWindow.promptForProfile();
		} else if (availableProfiles.size() == 1) {
			selectedProfile = availableProfiles.get(0);
		} else {
			selectedProfile = LoginWindow.promptForProfile();
		}
		selectedProfile.activateUserProfile();
		
		return selectedProfile;
	}
}
