package alessio.marchetti.name.java.pomodoro;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 
 * Pomodoro Time Manager
 * <br><br>
 * 
 * The view (as in MVC): the system tray icon with its popup menu, and the
 * dialogs shown to the user.
 * 
 * @see 		Controller
 * 
 */
public class View {

	/**
	 * Only stores the model. init() must run before any listener setter, activate() or state
	 * change, since they all use the tray icon and menu items it creates.
	 */
	public View(Model m) {
		
		// keep a reference to the model, in the MVC sense
		model = m;
		backlogArea = null;
	}
	
	/**
	 * Init routine, responsible for initializing all the GUI-related variables:
	 * tray icon images, popup menu items and the tray icon itself.
	 * 
	 */
	void init() {
		
		Toolkit tk = Toolkit.getDefaultToolkit();
		// images are loaded as class path resources
		ClassLoader cl = getClass().getClassLoader();
		// Images are class path resources, e.g. resourcePath + "idle.png"; getResource returns
		// null if a file is missing.
		imgIdle = tk.createImage(cl.getResource(resourcePath + nameImgIdle));
		imgActive = tk.createImage(cl.getResource(resourcePath + nameImgActive));
		imgBreak = tk.createImage(cl.getResource(resourcePath + nameImgBreak));
		
		// create and populate the popup menu
		menu = new PopupMenu();
		menuStartItem = new MenuItem(lblStart);
		menu.add(menuStartItem);
		menuStopItem = new MenuItem(lblStop);
		// Disabled at first because no timer is running yet. The state methods below toggle Start
		// and Stop.
		menuStopItem.setEnabled(false);
		menu.add(menuStopItem);
		menuBacklogItem = new MenuItem(lblBacklog);
		menu.add(menuBacklogItem);
		// the preferences item is created but not added to the menu
		menuPrefsItem = new MenuItem(lblPreferences);
		menuAboutItem = new MenuItem(lblAbout);
		menu.add(menuAboutItem);
		menuLicenseItem = new MenuItem(lblLicense);
		menu.add(menuLicenseItem);
		menuExitItem = new MenuItem(lblExit);
		menu.add(menuExitItem);
		
		// start with the idle tray icon
		trayIcon = new TrayIcon(imgIdle, model.applicationName(), menu);
		// Scales the image to the size of the tray slot.
		trayIcon.setImageAutoSize(true);
	}
	
	/**
	 * Accept a mouse listener to be assigned to the current system tray icon.
	 * 
	 * @param listener The listener to be assigned to tray icon events.
	 * @see   Controller#mouseListener()
	 * 
	 */
	void setMouseListener(MouseListener listener) {
		this.trayIcon.addMouseListener(listener);
	}

	/**
	 * Accept an action listener to be associated with the "Start" system tray
	 * popup menu item.
	 * 
	 * @param listener The action listener responsible for handling the event associated with starting a 
	 * 				   new pomodoro cycle 
	 * @see   Controller#menuStartListener()
	 * 
	 */
	void setMenuStartListener(ActionListener listener) {
		menuStartItem.addActionListener(listener);
	}

	/**
	 * Accept an action listener to be associated with the "Stop" system tray
	 * popup menu item.
	 * 
	 * @param listener The action listener responsible for handling the event associated with stopping
	 * 				   the running timer 
	 * @see   Controller#menuStopListener()
	 * 
	 */
	void setMenuStopListener(ActionListener listener) {
		menuStopItem.addActionListener(listener);
	}
	
	/**
	 * Accept an action listener to be associated with the "Backlog" system tray
	 * popup menu item.
	 * 
	 * @param listener The action listener responsible for handling the event associated with showing
	 * 				   the backlog 
	 * @see   Controller#menuBacklogListener()
	 * 
	 */
	void setMenuBacklogListener(ActionListener listener) {
		menuBacklogItem.addActionListener(listener);		
	}

	/**
	 * Accept an action listener to be associated with the "Preferences" system tray
	 * popup menu item.
	 * 
	 * @param listener The action listener responsible for handling the event associated with setting
	 * 				   preferences 
	 * @see   Controller#menuPreferencesListener()
	 * 
	 */
	void setMenuPrefsListener(ActionListener listener) {
		menuPrefsItem.addActionListener(listener);
	}

	/**
	 * Accept an action listener to be associated with the "About" system tray
	 * popup menu item.
	 * 
	 * @param listener The action listener responsible for handling the event associated with showing
	 * 				   the about dialog 
	 * @see   Controller#menuAboutListener()
	 * 
	 */
	void setMenuAboutListener(ActionListener listener) {
		menuAboutItem.addActionListener(listener);
	}

	/**
	 * Accept an action listener to be associated with the "License" system tray
	 * popup menu item.
	 * 
	 * @param listener The action listener responsible for handling the event associated with showing
	 * 				   the license 
	 * @see   Controller#menuLicenseListener()
	 * 
	 */
	void setMenuLicenseListener(ActionListener listener) {
		menuLicenseItem.addActionListener(listener);
	}

	/**
	 * Accept an action listener to be associated with the "Exit" system tray
	 * popup menu item.
	 * 
	 * @param listener The action listener responsible for handling the event associated with exiting
	 * 				   the application 
	 * @see   Controller#menuExitListener()
	 * 
	 */
	void setMenuExitListener(ActionListener listener) {
		menuExitItem.addActionListener(listener);
	}
	
	void displayTrayMessage() {
		this.trayIcon.displayMessage("Pomodoro Time Manager is running!",
			"Right-click on the icon to access its menu.", TrayIcon.MessageType.INFO);
	}

	/**
	 * Activation routine signaling that actual start-up of the application
	 * can now safely take place, namely
	 * (i) emitting a beep,
	 * (ii) adding the currently created tray icon.
	 * 
	 * @throws AWTException In case the system tray cannot be used.
	 */
	void activate() throws AWTException {
		// SystemTray.add throws AWTException when the tray is unavailable; by then the beep has
		// already sounded.
		Toolkit.getDefaultToolkit().beep();
		// add the tray icon
		SystemTray.getSystemTray().add(trayIcon);
		trayIcon.displayMessage("Pomodoro Time Manager started!",
			"Make a better use of your time!\nRight-click on the icon to start.", TrayIcon.MessageType.INFO);
	}
	
	/**
	 * Display the current application view in 'idle' state.
	 */
	void onIdle() {
		this.menuStartItem.setEnabled(true);
		this.menuStopItem.setEnabled(false);
		this.trayIcon.setImage(imgIdle);
		this.trayIcon.setToolTip(this.model.applicationName());
	}
	
	
	/**
	 * The menu and icon are switched before the modal dialog opens. The return value is the typed
	 * text, "" if nothing was typed, or null on cancel, which the controller turns back into idle.
	 */
	String onActivityStart() {
		this.menuStartItem.setEnabled(false);
		this.menuStopItem.setEnabled(true);
		this.trayIcon.setImage(imgActive);
		Toolkit.getDefaultToolkit().beep();
		return JOptionPane.showInputDialog(msgDescribeActivity);
	}
	
	/**
	 * Leave the "activity" state: both <code>Start</code> and <code>Stop</code>
	 * menu items are disabled and the idle tray icon is shown.
	 */
	void onActivityEnd() {
		// Neither item is enabled between the end of the activity and the start of the break;
		// onBreakStart enables Stop again.
		this.menuStartItem.setEnabled(false);
		this.menuStopItem.setEnabled(false);
		// show that we are idling while pausing
		this.trayIcon.setImage(imgIdle);
		this.trayIcon.setToolTip(this.model.applicationName());
	}
	
	void onBreakStart() {
		Toolkit.getDefaultToolkit().beep();
		// The modal dialog blocks until dismissed, so the icon switches to the break image only
		// afterwards.
		JOptionPane.showMessageDialog(null, msgActivityEnd);
		this.menuStartItem.setEnabled(false);
		this.menuStopItem.setEnabled(true);
		// reflect the break state in our system tray icon
		this.trayIcon.setImage(imgBreak);
		// model.task() is set here, since a break only starts from a task created by Model.start.
		this.trayIcon.setToolTip(generateTooltip(model.task().isActive(), model.task().isBreak(),
			model.task().timeToCompletion()));		
	}

	/**
	 * Conclude the break period for the current View. This method
	 * informs the user that a break has just finished.
	 * As per the pomodoro technique, after a break time another activity
	 * is supposed to start.
	 * 
	 * @return True if another start event should be fired by the caller,
	 * 		   the user is ready to start working again!
	 */
	boolean onBreakEnd() {
		// Both items stay disabled while the question is open. The controller then either starts
		// again or calls onIdle.
		this.menuStartItem.setEnabled(false);
		this.menuStopItem.setEnabled(false);
		this.trayIcon.setImage(imgIdle);
		this.trayIcon.setToolTip(this.model.applicationName());
		
		boolean performAnotherActivity = false;
		Toolkit.getDefaultToolkit().beep();		
		// Closing the dialog returns CLOSED_OPTION, which is treated as "no".
		int answer = JOptionPane.showConfirmDialog(null, 
			"Break is over. Do you want to start another activity?", 
			"Action Required", 
			JOptionPane.YES_NO_OPTION);
		if (JOptionPane.YES_OPTION == answer) {
			performAnotherActivity = true;
		} else {
			// NO_OPTION selected; default was left unchanged
			performAnotherActivity = false;
		}
		return performAnotherActivity;
	}
	
	/**
	 * Display the backlog area, where users can type their next activities
	 * to be performed.
	 * 
	 */
	void onShowBacklog() {
		// One window is created and reused, and show() reloads the file unless it holds unsaved edits.
		if (null == backlogArea) {
			backlogArea = new BacklogArea();
		}
		backlogArea.show();
	}
	
	void onSetPreferences() {
		;
	}
	
	void onAbout() {
		
		StringBuffer 	msg = new StringBuffer();
		msg.append(model.applicationName())
		   .append(" ")
		   .append(model.applicationVersion())
		   .append(", Copyright (C) ")
		   .append(msgYear)
		   .append(" ")
		   .append(msgAuthorName)
		   .append("\n\n")
		   .append("This program is free software and comes with ABSOLUTELY NO WARRANTY.\n")
		   .append("You are welcome to redistribute it ")
		   .append("under the conditions specified in the GNU General Public License.");
		// The returned index follows this array: 0 is Close, 1 is Give Feedback. Closing the
		// dialog yields -1.
		Object[]		options = {"Close", "Give Feedback"};
		
		int 			ret = JOptionPane.showOptionDialog(null, msg.toString(), "About",
			JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, "Close");
		
		// give feedback pressed ?
		if (1 == ret) {
			// Any failure, such as missing desktop support, is ignored and nothing is opened.
			try {
				// open the feedback page in the default browser
				Desktop d = Desktop.getDesktop();
				String url = "http://blog.pomodoro-author.example/category/pomodoro";
				d.browse(new URI(url));
			} catch(Exception e) {;}
		}

	}
	
	/**
	 * Builds a new, read-only license window on every call, placed at the top-left of the screen.
	 */
	void onLicense() {
		
		StringBuffer contents = new StringBuffer();
		ClassLoader cl = getClass().getClassLoader();
		try {
			// LICENSE.txt is read from the class path next to the images, not from the file
			// system.
			InputStream is = cl.getResourceAsStream(this.resourcePath + "LICENSE.txt");
			InputStreamReader reader = new InputStreamReader(is);
			char[] buffer = new char[4096];
			int read;
			while (-1 != (read = reader.read(buffer, 0, buffer.length))) {
				contents.append(buffer, 0, read);
			}
			reader.close();
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e1) {
			e1.printStackTrace();
		}
		
		// 15 rows by 80 columns.
		JTextArea textArea = new JTextArea(contents.toString(), 15, 80);
		textArea.setFont(new Font("Courier New", Font.PLAIN, 20));
		// enable line wrapping
		textArea.setLineWrap(true);
		// wrap at word boundaries
		textArea.setWrapStyleWord(true);
		
		textArea.setEditable(false);
		
		JScrollPane scrollPane = new JScrollPane(textArea);
		// always make sure the vertical scroll bar is displayed 
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// create the frame
		JFrame frame = new JFrame("GNU General Public License");
		// add the scroll pane inside our frame
		frame.add(scrollPane);
		// set the frame location on the desktop
		frame.setLocation(0, 0);
		// pack our frame
		frame.pack();
		// make our frame visible
		frame.setVisible(true);
	}

	/**
	 * Minutes are truncated: 1,500,000 ms gives 25, shown as "Less than 25 minutes remaining...".
	 * 119,999 ms gives 1, and anything down to zero or below shows the almost-finished text.
	 */
	private String generateTooltip(boolean act, boolean brk, long ttc) {
		
		StringBuffer message = new StringBuffer();
		if (brk) {
			message.append(msgBreakTime).append(" - ");
		} // else nothing
		long minutes = ttc / 60000;
		if (minutes > 1) {
			message	.append("Less than ")
					.append(minutes)
					.append(" minutes remaining...");
		} else { // virtually 1 minute remaining...
			message.append(msgAlmostFinished);
		}
		return message.toString();
	}
	
	/**
	 * Called on the Swing event thread through Controller.eventTick.
	 */
	void onTickEvent(boolean act, boolean brk, long ttc) {
		this.trayIcon.setToolTip(generateTooltip(act, brk, ttc));
	}
	
	/**
	 * Popup menu labels
	 */
	private final String lblStart = "Start";
	private final String lblStop = "Stop";
	private final String lblBacklog = "Backlog (things to do later)";
	private final String lblPreferences = "Preferences";
	private final String lblAbout = "About";
	private final String lblLicense = "License";
	private final String lblExit = "Exit";
	
	private final String msgAuthorName = "Jane Doe";
	private final String msgYear = "2011";

	private final String msgDescribeActivity = "Describe the activity to start...";
	private final String msgActivityEnd = "Activity completed. Time for a break!";
	private final String msgAlmostFinished = "Less than one minute remaining...";
	private final String msgBreakTime = "Break Time";
	
	/**
	 * Resource path, relative to the class loader
	 */
	private final String resourcePath = "alessio/marchetti/name/java/pomodoro/resources/";
	private final String nameImgIdle = "idle.png";
	private final String nameImgActive = "active.png";
	private final String nameImgBreak = "break.png";

	/**
	 * A reference to the current model (in the MVC sense)
	 */
	private Model model;
	
	/**
	 * The backlog window, created the first time the backlog is requested
	 * by the user
	 */
	private BacklogArea backlogArea; 
	
	// general icon
	private TrayIcon trayIcon;
	
	// main popup menu
	private PopupMenu menu;
	private MenuItem menuStartItem;
	private MenuItem menuStopItem;
	private MenuItem menuBacklogItem;
	private MenuItem menuPrefsItem;
	private MenuItem menuAboutItem;
	private MenuItem menuLicenseItem;
	private MenuItem menuExitItem;

	// tray icon images
	private Image imgIdle;
	private Image imgActive;
	private Image imgBreak;
	
}
