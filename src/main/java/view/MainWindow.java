package view;

import actions.ActiveActionMap;

import controller.MenuBarController;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import properties.Defaults;
import properties.GUILogicProperties;

/**
 * Main window. Should be showing one of the panels at a time.
 */
public class MainWindow extends JFrame {

    private static final long serialVersionUID = 1L;

    private static MainWindow instance = null;

    public static final String LECTURE_SELECTION_PANEL = "Card to choose project, etc";
    public static final String ENROLLMENT_PANEL = "Card for enrollment";
    public static final String TRANSCRIPTION_PANEL = "Card for shadow speaking";

    /**
     * The panels that might be shown/hidden.
     */
    private JPanel pnlLectureSelection, pnlEnrollment = new JPanel();
    private JPanel pnlTranscription = new JPanel();

    /**
     * The Component that will contain the above panels.
     */
    private final JPanel cards = new JPanel();
    private final CardLayout cardLayout = new CardLayout();

    /**
     * Identifies the panel that's currently being shown
     */
    private String activePanelId;

    /**
     * The controller for the menu bar, so that we can dispatch actions to the matching targets.
     */
    public final MenuBarController menuBarController;

    /**
     * Constructor.
     * @param pnlDef the default panel to show up when the app opens
     * @param pnlEnroll if non-null, the panel for enrollment
     * @param pnlTrans if non-null, the panel for transcription
     * @param activeActions 
     */
    public MainWindow(JPanel pnlDef,
        JPanel pnlEnroll,
        JPanel pnlTrans,
        ActiveActionMap activeActions) {
        super (GUILabels.instance().mainWindowTitle());
        // Turns off focus traversal keys on the frame so Tab key events reach components rather
        // than moving focus.
        this.setFocusTraversalKeysEnabled(false);
        this.pnlLectureSelection = pnlDef;

        setResizable(true);
        getContentPane().setLayout(new BorderLayout());
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        cards.setLayout(cardLayout);
        cards.add(pnlLectureSelection, LECTURE_SELECTION_PANEL);
        // Optional panels are only added when given; otherwise the placeholder JPanels stay
        // unregistered until switchToPanel(String, JPanel) rebuilds the cards.
        if (pnlEnroll != null) {
            cards.add(pnlEnroll, ENROLLMENT_PANEL);
            this.pnlEnrollment = pnlEnroll;
        }
        if (pnlTrans != null) {
            cards.add(pnlTrans, TRANSCRIPTION_PANEL);
            this.pnlTranscription = pnlTrans;
        }
        add(cards, BorderLayout.CENTER);

        // The lecture selection card is shown first, but activePanelId stays null until
        // switchToPanel is called.
        cardLayout.show(cards, LECTURE_SELECTION_PANEL);

        // The menu controller is built after the cards, and activeActions decides which menu
        // entries appear.
        menuBarController = new MenuBarController(this, Defaults.instance);
        menuBarController.buildMenuForActiveActions(activeActions);

        int defaultWidth = Integer.valueOf(Defaults.instance.getProperty(GUILogicProperties.MAIN_WINDOW_WIDTH, 1000).toString());
        int defaultHeight  = Integer.valueOf(Defaults.instance.getProperty(GUILogicProperties.MAIN_WINDOW_HEIGHT, 750).toString());

        setSize(defaultWidth, defaultHeight);
        // Must come after setSize so centring uses the final window size.
        centerWindowOnScreen(this);
    }

    /**
     * Update the panel of controls that will be displayed when the 'transcription' card is selected
     * @param panel
     */
    public void setTranscriptionPanel(JPanel panel) {
        // The old panel is removed before the new one is added under the same name, and the card
        // is shown again if it was the active one.
        cards.remove(this.pnlTranscription);
        this.pnlTranscription = panel;
        cards.add(panel, TRANSCRIPTION_PANEL);
        if (TRANSCRIPTION_PANEL.equals(activePanelId)) {
            cardLayout.show(cards, TRANSCRIPTION_PANEL);
        }
    }

    /**
     * Update the panel of controls that will be displayed when the 'enrollment' card is selected
     * @param panel
     */
    public void setEnrollmentPanel(JPanel panel) {
        cards.remove(this.pnlEnrollment);
        this.pnlEnrollment = panel;
        cards.add(panel, ENROLLMENT_PANEL);
        if (ENROLLMENT_PANEL.equals(activePanelId)) {
            cardLayout.show(cards, ENROLLMENT_PANEL);
        }
    }

    /**
     * Create the main window if it does not exist yet and show it.
     * @param pnlProfile must be non-null
     * @param pnlEnroll
     * @param oldpnlTran
     * @param activeActions 
     */
    public static final void create(final JPanel pnlProfile,
            final JPanel pnlEnroll,
            final JPanel oldpnlTran,
            ActiveActionMap activeActions) {
        // Only the first call constructs the window, and it does so on the calling thread; later
        // calls ignore their arguments and only show the existing instance.
        if (instance == null) {
            instance = new MainWindow(pnlProfile, pnlEnroll, oldpnlTran, activeActions);
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                instance.setVisible(true);
            }
        });
    }

    public static MainWindow instance() {
        return instance;
    }

    /**
     * Change the window title depending on which panel is being displayed.
     * @param panelId the identifier of the panel that will be switched to (and so we know
     * which label to provide).
     */
    private void setWindowTitle(String panelId) {
        // Ids are compared by reference, so only the constants themselves match; an equal string
        // built elsewhere falls through to the default title.
        if (panelId == LECTURE_SELECTION_PANEL) {
            setTitle(GUILabels.instance().mainWindowTitle());
        } else if (panelId == ENROLLMENT_PANEL) {
            setTitle(GUILabels.instance().asWindowTitle(GUILabels.instance().mainWindowTitle(), GUILabels.instance().label(GUILabels.Constants.ENROLLMENT)));
        } else if (panelId == TRANSCRIPTION_PANEL) {
            setTitle(GUILabels.instance().mainWindowTitle());
        } else {
            setTitle(GUILabels.instance().mainWindowTitle());
        }
    }

    /**
     * Switch to a new active panel in the card layout.
     * @param panelId identifier of the panel that we're switching to.
     */
    public void switchToPanel(String panelId) {
        cardLayout.show(cards, panelId);
        setWindowTitle(panelId);
        activePanelId = panelId;
    }

    /**
     * Replace the panel for the given identifier, rebuild the cards and switch to it.
     * @param panelId
     * @param panel
     */
    public void switchToPanel(String panelId, JPanel panel) {
        // The title is set here and again by switchToPanel(panelId) below.
        setWindowTitle(panelId);
        if (panelId == LECTURE_SELECTION_PANEL) {
            pnlLectureSelection = panel;
        } else if (panelId == ENROLLMENT_PANEL) {
            pnlEnrollment = panel;
        } else if (panelId == TRANSCRIPTION_PANEL) {
            pnlTranscription = panel;
        }
        // The menu is rebuilt before the cards are replaced.
        menuBarController.rebuildMenu();

        // All cards are removed and re-added in a fixed order, so each name maps to the latest
        // panel; re-adding under an existing name without removing would leave the old component
        // in the container.
        cards.removeAll();
        cards.add(pnlLectureSelection, LECTURE_SELECTION_PANEL);
        cards.add(pnlEnrollment, ENROLLMENT_PANEL);
        cards.add(pnlTranscription, TRANSCRIPTION_PANEL);

        switchToPanel(panelId);
    }

    public String getActivePanelId() {
        return activePanelId;
    }

    /**
     * Find the bounds of the screen containing the centre of the given component,
     * falling back to the first screen.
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
        // When no screen contains the window centre, the first screen device is used.
        return gd[0].getDefaultConfiguration().getBounds();
    }

    /**
     * Centres the window on the screen it is currently on.
     * 
     * @param windowToCenter
     */
    private void centerWindowOnScreen(Window windowToCenter) {
        Rectangle bounds = getScreenBounds(windowToCenter);
        Point newPt = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
        Dimension componentSize = windowToCenter.getSize();
        newPt.x -= componentSize.width / 2;
        newPt.y -= componentSize.height / 2;
        windowToCenter.setLocation(newPt);
    }
}
