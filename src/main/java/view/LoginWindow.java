package view;

import datamodels.UserProfile;
import datamodels.UserProfileFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import properties.Defaults;
import properties.FeatureProperties;
import properties.GUILogicProperties;
import properties.StringProperties;

import view.generalpurpose.LabeledPopupMenu;

/**
 * This class represents a pseudo-modal dialog box that appears on startup of the main window
 * and prompts the user for a profile (name and a unique email address).
 * 
 * This class is effectively a singleton - only one instance should be created.
 */
public class LoginWindow extends JFrame implements WindowListener {
    
    private static final long serialVersionUID = 2L;

    /** Pointer to the singleton instance - used for modality */
    private static LoginWindow instance = null;
    
    /** Panel for control buttons */
    private final JPanel bottomPanel = new JPanel();
    
    /** Innards of the dialog box */
    private final JPanel centerPanel = new JPanel();
    
    /** Introductory label */
    private final JLabel lblIntro = new JLabel(GUILabels.instance().label(GUILabels.Constants.LOGIN_INTRODUCTION));
    
    /** Button used to create the profile */
    private final JButton btnSelectUserProfile = new JButton(GUILabels.instance().label(GUILabels.Constants.LOGIN_SELECTED_USER));
    
    /** Email address field */
    private final JTextField txtEmail = new JTextField();
    
    /** The label text, kept so that the label can be shown in red when the input is invalid */
    private final String lblEmailStr = Defaults.instance.getProperty(StringProperties.USERNAME_LABEL, GUILabels.instance().label(GUILabels.Constants.USER_NAME)).toString();
    /** Label for the profile email address from the resources files */
    private final JLabel lblEmail = new JLabel(lblEmailStr);
    
    /** Name field */
    private final JTextField txtName = new JTextField();
    
    /** Label for the name from the resources files */
    private final JLabel lblName = new JLabel(GUILabels.instance().label(GUILabels.Constants.NAME));

    /** Button that pops up a list of current profiles; disabled when there are none */
    private final JButton btnDropDown = new JButton(IconUtils.getIconFromResource("dropdown16.gif"));

    /** The newly-created profile, if the user does indeed create one */
    private transient UserProfile result;
    
    /** The profiles to show */
    private List<UserProfile> profiles;

    /**
     * Pattern that a valid login must match. Default is pretty broad, but we can require
     * a simple email address too if required.
     */
    private Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-@ ]+$", Pattern.CASE_INSENSITIVE);

    /**
     * Private constructor: prevent this ever being instantiated directly.
     */
    private LoginWindow() {
        super(GUILabels.instance().asWindowTitle(GUILabels.Constants.LOGIN_WINDOW_TITLE));
        if ((Boolean) Defaults.instance.getProperty(FeatureProperties.REQUIRE_EMAIL_AS_LOGIN, false)) {
            // Stricter form of the default pattern: local part, '@', domain, and a top-level
            // suffix of 2 to 6 letters.
            emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);            
        }
        setResizable(true);
        getContentPane().setLayout(new BorderLayout());
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.LINE_AXIS));

        btnSelectUserProfile.setIcon(IconUtils.getIconFromResource("go_16_green.png"));
        btnSelectUserProfile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectProfile();
            }
        });
        centerPanel.setLayout(new GridBagLayout());
        centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 30));
        GridBagConstraints gbc = new GridBagConstraints();

        // Introductory label
        gbc.gridx = 1;
        gbc.gridy = 0;
        centerPanel.add(lblIntro, gbc);

        // Vertical gap
        gbc.gridx = 1;
        gbc.gridy = 1;
        centerPanel.add(Box.createVerticalStrut(20), gbc);
        
        // Email label
        gbc.gridx = 0;
        gbc.gridy = 2;
        centerPanel.add(lblEmail, gbc);
        
        // Email text field
        gbc.gridx = 1;
        gbc.gridy = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        txtEmail.setColumns(30);
        txtEmail.getDocument().addDocumentListener(new FieldChangedListener());
        txtEmail.addFocusListener(new FocusListener() {
            
            public void focusLost(FocusEvent e) {
                fillInNameIfPossible();
            }
            
            public void focusGained(FocusEvent e) {
            }
        });
        txtEmail.addActionListener(new ClickIfPossibleListener());        
        centerPanel.add(txtEmail, gbc);
        
        // Email drop-down button
        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.weightx = 0;
        // Kept out of the focus cycle so clicking it does not fire focusLost on the email field.
        btnDropDown.setFocusable(false);
        btnDropDown.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new LabeledPopupMenu("Previous logins:");
                // Relies on setProfilesList having run first; with profiles still null this loop
                // would throw.
                for (final UserProfile profile : profiles) {
                    final String email = profile.getAttribute(UserProfile.ProfileAttributes.EMAIL, "").toString();
                    final String fullName = profile.getAttribute(UserProfile.ProfileAttributes.FULL_NAME, "").toString();
                    JCheckBoxMenuItem item = new JCheckBoxMenuItem(fullName);
                    item.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            txtEmail.setText(email);
                            txtName.setText(fullName);
                        }
                    });
                    // Ticks the entry whose email equals the current field text, so the user can
                    // see which profile is active.
                    if (email.equals(txtEmail.getText())) {
                        item.setSelected(true);
                    }
                    menu.add(item);
                }
                // Opens at the button's top-left corner, relative to the button.
                menu.show(btnDropDown, 0, 0);
            }
        });
        centerPanel.add(btnDropDown, gbc);

        // Name label
        gbc.gridx = 0;
        gbc.gridy = 3;
        // The name label and field are only added when LOGIN_WITH_FULL_NAME is on; the field still
        // exists and is still read and validated.
        if (Defaults.instance.getProperty(FeatureProperties.LOGIN_WITH_FULL_NAME, true) == Boolean.TRUE) {
            centerPanel.add(lblName, gbc);
        }
        
        // Name text field
        gbc.gridx = 1;
        gbc.gridy = 3;
        gbc.weightx = 1.0;
        txtName.setColumns(30);
        txtName.getDocument().addDocumentListener(new FieldChangedListener());
        txtName.addFocusListener(new FocusListener() {
            
            public void focusLost(FocusEvent e) {
                fillInEmailIfPossible();
            }
            
            public void focusGained(FocusEvent e) {
            }
        });
        txtName.addActionListener(new ClickIfPossibleListener());
        if (Defaults.instance.getProperty(FeatureProperties.LOGIN_WITH_FULL_NAME, true) == Boolean.TRUE) {
            centerPanel.add(txtName, gbc);
        }
        
        // Another vertical gap
        gbc.gridx = 1;
        gbc.gridy = 4;
        gbc.weightx = 0;
        centerPanel.add(Box.createVerticalStrut(20), gbc);

        // Button
        gbc.gridx = 1;
        gbc.gridy = 5;
        // Not focusable, so pressing Enter in a field triggers it through ClickIfPossibleListener
        // and not through focus.
        btnSelectUserProfile.setFocusable(false);

        // Show initial state and add the button
        enableLoginIffInputValid();
        centerPanel.add(btnSelectUserProfile, gbc);

        add(centerPanel, "Center");
        add(bottomPanel, "Last");
        // Sizes come from properties and are parsed with Integer.valueOf, so a non-numeric value
        // throws here.
        setSize(
                Integer.valueOf(Defaults.instance.getProperty(GUILogicProperties.LOGIN_WINDOW_WIDTH, 500).toString()),
                Integer.valueOf(Defaults.instance.getProperty(GUILogicProperties.LOGIN_WINDOW_HEIGHT, 250).toString())
                );
        // Must follow setSize, because centring uses the current window size.
        centerWindowOnScreen(this);
        addWindowListener(this);
    }

    /** 
     * Ensure that the button is enabled iff the input in the box is valid 
     */
    private void enableLoginIffInputValid() {
        // The pattern must match the whole text, so an empty email field is invalid under either
        // pattern.
        final boolean emailValid = emailPattern.matcher(txtEmail.getText()).matches();
        // The name only counts as required when LOGIN_WITH_FULL_NAME is on; with it off an empty
        // name is accepted.
        final boolean nameValid = !"".equals(txtName.getText()) || Defaults.instance.getProperty(FeatureProperties.LOGIN_WITH_FULL_NAME, true) == Boolean.FALSE;
        
        if (nameValid) {
            lblName.setText(GUILabels.instance().label(GUILabels.Constants.NAME));
        } else {
            // The label switches to HTML markup so the text shows in red while the input is
            // invalid.
            lblName.setText("<html><font color='red'>" + GUILabels.instance().label(GUILabels.Constants.NAME) + "</font></html>");
        }        
        
        if (emailValid) {
            lblEmail.setText(lblEmailStr);
        } else {
            lblEmail.setText("<html><font color='red'>" + lblEmailStr + "</font></html>");
        }        
        
        btnSelectUserProfile.setEnabled(emailValid && nameValid);
    }

    /**
     * If the email address typed in matches a known profile, put its name in
     * - do nothing if there's no matching name
     */
    private void fillInNameIfPossible() {
        // Stops at the first profile whose email matches exactly and that has a full name.
        for (final UserProfile profile : profiles) {
            if (txtEmail.getText().equals(profile.getAttribute(UserProfile.ProfileAttributes.EMAIL, null)) && profile.hasAttribute(UserProfile.ProfileAttributes.FULL_NAME)) {
                txtName.setText(profile.getAttribute(UserProfile.ProfileAttributes.FULL_NAME).toString());
                break;
            }
        }
    }

    /**
     * Counterpart of {@link #fillInNameIfPossible()} for the email field; currently does nothing.
     */
    private void fillInEmailIfPossible() {
    }

    /**
     * Check the contents of the email field against the already-created profiles to see if the user has already logged in;
     * otherwise create a new profile.
     */
    private void selectProfile() {
        final String userProfileEmail = txtEmail.getText();
        final String userProfileName;
        if (Defaults.instance.getProperty(FeatureProperties.LOGIN_WITH_FULL_NAME, true) == Boolean.TRUE) {
            userProfileName = txtName.getText();
        } else {
            userProfileName = userProfileEmail;
        }
        for (final UserProfile profile : profiles) {
            // A profile matches on email, or, when it has an empty email, on name; with
            // LOGIN_WITH_FULL_NAME off the name compared is the email itself.
            if (userProfileEmail.equals(profile.getAttribute(UserProfile.ProfileAttributes.EMAIL, null))
                    || (profile.getAttribute(UserProfile.ProfileAttributes.EMAIL, "").equals("") && userProfileName.equals(profile.getAttribute(UserProfile.ProfileAttributes.FULL_NAME, null)))) {
                /*
                 * We match either on email address, OR if this is an
                 * email-address-less profile, on name. We fake the email if
                 * required
                 */
                if (!profile.hasAttribute(UserProfile.ProfileAttributes.EMAIL)) {
                    profile.setAttribute(UserProfile.ProfileAttributes.EMAIL, userProfileEmail);
                }
                // The stored name is overwritten with the name field only when the name field is
                // shown.
                if (Defaults.instance.getProperty(FeatureProperties.LOGIN_WITH_FULL_NAME, true) == Boolean.TRUE) {
                    profile.setAttribute(UserProfile.ProfileAttributes.FULL_NAME, txtName.getText());
                }
                this.result = profile;
                return;
            }
        }
        /*
         * No matches, so create a new object
         */
        try {
            // If creation throws, result stays null and promptForProfile keeps waiting, so the
            // user can correct the input and try again.
            this.result = UserProfileFactory.createProfile(userProfileName, userProfileEmail);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(MainWindow.instance(), "Error loading file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
        
    }
    
    /**
     * Set the profiles from which this dialog should choose.
     * @param profilesList
     */
    public void setProfilesList(List<UserProfile> profilesList) {
        this.profiles = profilesList;
        // The fields are only prefilled when both are empty, so text the user has already typed
        // survives a reload on window activation.
        if ("".equals(txtName.getText()) && "".equals(txtEmail.getText())) {
            // Look for the most recently-used profile and set the contents of the box to match.
            UserProfile latestProfile = null;
            for (UserProfile profile : profilesList) {
                // LAST_LOGIN is parsed as a long and missing values count as 0, so profiles that
                // never logged in lose to any that have; ties keep the earlier profile in the
                // list.
                if (latestProfile == null || Long.valueOf(profile.getAttribute(UserProfile.ProfileAttributes.LAST_LOGIN, "0").toString())
                > Long.valueOf(latestProfile.getAttribute(UserProfile.ProfileAttributes.LAST_LOGIN, "0").toString()))  {
                    latestProfile = profile;
                }
            }
            // With several profiles and none ever logged in, the first profile would win the
            // comparison by default; the field is cleared so no profile is preselected. A single
            // profile is still preselected.
            if (latestProfile != null && latestProfile.getAttribute(UserProfile.ProfileAttributes.LAST_LOGIN, "0").equals("0") && profilesList.size() > 1) {
                // Don't _automatically_ default to a profile that hasn't actually logged in
                latestProfile = null;
            }

            if (latestProfile != null) {
                txtEmail.setText(latestProfile.getAttribute(UserProfile.ProfileAttributes.EMAIL, "").toString());
                txtName.setText(latestProfile.getAttribute(UserProfile.ProfileAttributes.FULL_NAME, "").toString());
            }
            enableLoginIffInputValid();
        }
    }

    /**
     * Put up a login prompt and wait for input.
     * @return the UserProfile that was entered
     */
    public static UserProfile promptForProfile() {
        
        // Only the first call builds the window; later calls reuse the same instance, but its
        // result is not cleared, so they return the previously selected profile at once.
        if (instance == null) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    instance = new LoginWindow();
                    instance.setVisible(true); 
                }
            });
        }
        
        // Busy-waits on the calling thread until the dialog exists and a profile has been chosen;
        // calling this on the event dispatch thread would block the invokeLater above and never
        // return.
        while (instance == null || instance.result == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Not much we can do here, to be honest!
            }
        }

        // Hiding is queued onto the event dispatch thread; the result is read below without
        // waiting for the window to disappear.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                instance.setVisible(false);                  
            }
        });

        UserProfile selectedProfile = instance.result;
        return selectedProfile;
    }
    
    /**
     * For external set-up only.
     * @return the instance of this object. Assumes that promptForProfile() has been called.
     */
    public static LoginWindow instance() {
        return instance;
    }

    /**
     * Find the bounds of the screen containing the centre of the given component,
     * falling back to the first screen.
     * 
     * @param top
     * @return
     */
    private static Rectangle getScreenBounds(Component top) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gd = ge.getScreenDevices();
        if (top != null) {
            Rectangle bounds = top.getBounds();
            int centerX = (int) bounds.getCenterX();
            int centerY = (int) bounds.getCenterY();
            for (GraphicsDevice device : gd) {
                GraphicsConfiguration gc = device.getDefaultConfiguration();
                Rectangle r = gc.getBounds();
                if (r.contains(centerX, centerY)) 
                    return r;
            }
        }
        // When no screen contains the centre, or no component is given, the first screen device is
        // used.
        return gd[0].getDefaultConfiguration().getBounds();
    }

    /**
     * Centres the window on the screen it is currently on.
     * 
     * @param windowToCenter
     */
    private void centerWindowOnScreen(Window windowToCenter) {
        Rectangle bounds = getScreenBounds(windowToCenter);
        // Example: a 1920x1080 screen at x=0 with a 500x250 window gives a top-left corner of
        // (710, 415).
        Point newPt = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
        Dimension componentSize = windowToCenter.getSize();
        newPt.x -= componentSize.width / 2;
        newPt.y -= componentSize.height / 2;
        windowToCenter.setLocation(newPt);
    }

    /**
     * Reload the available profiles and enable the drop-down button if there are any.
     */
    private void updateProfileList() {
        List<UserProfile> profiles = UserProfileFactory.getAvailableProfiles();
        if (profiles != null) {
            instance().setProfilesList(profiles);
        }
        // A null list from the factory leaves the drop-down button disabled.
        btnDropDown.setEnabled(profiles != null && profiles.size() > 0);
    }

    @Override
    public void windowActivated(WindowEvent e) {
        // Profiles are reloaded every time this window gains focus, so profiles created elsewhere
        // show up.
        if (e.getSource() instanceof LoginWindow) {
            updateProfileList();
        }
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowOpened(WindowEvent e) {
    }

    /**
     * Listener that controls enabling/disabling the login button.
     */
    private class FieldChangedListener implements DocumentListener {

        @Override
        public void removeUpdate(DocumentEvent e) {
            enableLoginIffInputValid();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            enableLoginIffInputValid();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            enableLoginIffInputValid();
        }        
    }
    
    /**
     * Listener that completes the other field if possible and clicks the button iff possible.
     */
    private class ClickIfPossibleListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only one of the fields is completed: the name when it is empty, otherwise the email.
            if ("".equals(txtName.getText())) {
                fillInNameIfPossible();
            } else if ("".equals(txtEmail.getText())) {
                fillInEmailIfPossible();
            }
            // Enter only submits when validation has enabled the button.
            if (btnSelectUserProfile.isEnabled()) {
                btnSelectUserProfile.doClick();
            }
        }        
    }
}
