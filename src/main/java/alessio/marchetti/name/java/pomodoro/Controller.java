package alessio.marchetti.name.java.pomodoro;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * 
 * Pomodoro Time Manager
 * <br><br>
 * 
 * The controller (as in MVC): binds the listeners of the view and forwards
 * user and timer events to the view and the model.
 *  
 * @see 		{@link Model}
 * @see 		{@link View}
 * 
 */
public class Controller {

	/**
	 * Only stores the references. init() must be called after View.init(), because the view's
	 * setters dereference the tray icon and menu items created there.
	 */
	Controller(Model m, View v) {
		this.model = m;
		this.view = v;
	}
	
	/**
	 * Performs additional initialization steps which require that
	 * all objects be created. More precisely, this routine binds all event listeners 
	 * to the related menu items and tray icon. 
	 */
	void init() {
		
		// Each getter creates its listener once and caches it, so every call hands out the same
		// instance.
		view.setMouseListener(mouseListener());

		view.setMenuStartListener(menuStartListener());
		view.setMenuStopListener(menuStopListener());

		view.setMenuBacklogListener(menuBacklogListener());
		view.setMenuPrefsListener(menuPreferencesListener());
		view.setMenuAboutListener(menuAboutListener());
		view.setMenuLicenseListener(menuLicenseListener());
		view.setMenuExitListener(menuExitListener());
	}	
	
	/**
	 * Get the mouse listener for the tray icon, creating it on first use.
	 * 
	 * @return  The mouse listener to use within the View above, for events to take place.
	 * @see 	View
	 * @see     Controller#menuStartListener()
	 * @see     Controller#menuStopListener()
	 * @see     Controller#menuExitListener()
	 * 
	 */
	MouseListener mouseListener() {
		if (null == mouseListener) {
			mouseListener = new MouseListener() {
				// Only clicks are handled; the popup menu is opened by the system tray itself.
				public void mouseClicked(MouseEvent e) {
					eventMouseClick(e);
				}
				public void mousePressed(MouseEvent e) {;}
				public void mouseReleased(MouseEvent e) {;}
				public void mouseEntered(MouseEvent e) {;}
				public void mouseExited(MouseEvent e) {;}			
			};
		}
		return mouseListener;
	}

	/**
	 * Get a POPUP menu listener for the "Start" event. This is the listener that triggers
	 * the action of starting a new activity.
	 * 
	 * @return A POP-UP menu listener to be attached with the "Start" POP-UP menu item.
	 * @see    Controller#eventActivityStart()
	 * @see    Controller#mouseListener()
	 * @see    Controller#menuStopListener()
	 * @see    Controller#menuExitListener()
	 * 
	 */
	ActionListener menuStartListener() {
		// Same create-once pattern as mouseListener(); the other menu getters below follow it too.
		if (null == menuStartListener) {
			menuStartListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					eventActivityStart();
				}
			};
		}
		return menuStartListener;
	}
	
	/**
	 * Get a POPUP menu listener for a "Stop" event. This is the listener that triggers
	 * the action of stopping the currently running timer, if any.
	 * 
	 * @return A POP-UP menu listener to be attached with the "Stop" POP-UP menu item.
	 * @see    Controller#eventTimerStop()
	 * @see    Controller#mouseListener()
	 * @see    Controller#menuStartListener()
	 * @see    Controller#menuExitListener()
	 * 
	 */
	ActionListener menuStopListener() {
		if (null == menuStopListener) {
			menuStopListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					eventTimerStop();
				}
			};
		}
		return menuStopListener;
	}

	/**
	 * Get a POPUP menu listener for the backlog. This is the listener that shows
	 * the "things-to-do-later" window.
	 * 
	 * @return A POP-UP menu listener to be attached with the "Backlog" POP-UP menu item.
	 * @see    Controller#eventBacklogUpdate()
	 * @see    Controller#mouseListener()
	 * @see    Controller#menuExitListener()
	 * 
	 */
	ActionListener menuBacklogListener() {
		if (null == menuBacklogListener) {
			menuBacklogListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					eventBacklogUpdate();
				}
			};
		}
		return menuBacklogListener;		
	}
	
	/**
	 * Get a POPUP menu listener for the Preferences function.
	 * 
	 * @return A POP-UP menu listener to be attached with the "Preferences" POP-UP menu item.
	 * @see    Controller#eventSetPreferences()
	 * @see    Controller#mouseListener()
	 * @see    Controller#menuExitListener()
	 * 
	 */
	ActionListener menuPreferencesListener() {
		if (null == menuPreferencesListener) {
			menuPreferencesListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					eventSetPreferences();
				}
			};
		}
		return menuPreferencesListener;
	}
	
	/**
	 * Get a POPUP menu listener for "About" events, i.e. a dialog describing the
	 * application, with an option to give feedback.
	 * 
	 * @return A POP-UP menu listener to be attached with the "About" POP-UP menu item.
	 * @see    Controller#eventOnAbout()
	 * @see    Controller#mouseListener()
	 * @see    Controller#menuExitListener()
	 * 
	 */
	ActionListener menuAboutListener() {
		if (null == menuAboutListener) {
			menuAboutListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					eventOnAbout();
				}
			};
		}
		return menuAboutListener;				
	}
	
	/**
	 * Get a POPUP menu listener for License events, i.e. a separate window
	 * showing the license under which this application is distributed.
	 * 
	 * @return A POP-UP menu listener to be attached with the "License" POP-UP menu item.
	 * @see    Controller#eventOnLicense()
	 * @see    Controller#mouseListener()
	 * @see    Controller#menuExitListener()
	 * 
	 */
	ActionListener menuLicenseListener() {
		if (null == menuLicenseListener) {
			menuLicenseListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					eventOnLicense();
				}
			};
		}
		return menuLicenseListener;		
	}
	
	/**
	 * Get a POPUP menu listener for the 'Exit' event, which closes the application.
	 * 
	 * @return A POP-UP menu listener to be attached with the "Exit" POP-UP menu item.
	 * @see    Controller#eventOnExit()
	 * @see    Controller#mouseListener()
	 * @see    Controller#menuStartListener()
	 * @see    Controller#menuStopListener()
	 * 
	 */
	ActionListener menuExitListener() {
		if (null == menuExitListener) {
			menuExitListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					eventOnExit();
				}
			};
		}
		return menuExitListener;				
	}
	
	/**
	 * Handle a mouse click on the system tray icon: a left click displays
	 * a message balloon.
	 */
	void eventMouseClick(MouseEvent e) {
		if (MouseEvent.BUTTON1 == e.getButton()) {
			view.displayTrayMessage();
		} else {
			// do nothing: the OS will bring up the popup menu
		}
	}
	
	/**
	 * The view switches the menu and icon to the activity state before asking for a description. A
	 * null answer means the input dialog was cancelled. An empty answer still starts the timer and
	 * is logged with a placeholder.
	 */
	void eventActivityStart() {
		String activityDescription = view.onActivityStart();
		if (activityDescription == null) {
			// the user cancelled the input dialog; go back to idle
			view.onIdle();
		} else {
			// The controller is passed in so the timer task can send its tick, activity-end and
			// break events back here.
			model.start(activityDescription, this);
		}
	}
	
	/**
	 * Reached both when the activity time runs out and from eventTimerStop.
	 */
	void eventActivityEnd() {
		view.onActivityEnd();		
	}
	
	/**
	 * Order matters: onActivityEnd disables both menu items, then the timer is cancelled, and
	 * onIdle runs last so the Start item ends up enabled.
	 */
	void eventTimerStop() {
		eventActivityEnd();
		model.cancelTask();
		view.onIdle();
	}
	
	void eventBreakStart() {
		view.onBreakStart();
	}
	
	/**
	 * If the user wants another activity, the whole start sequence runs again, including the
	 * chance to cancel back to idle.
	 */
	void eventBreakEnd() {
		boolean isNewActivityRequested = view.onBreakEnd();
		if (isNewActivityRequested) {
			eventActivityStart();
		} else {
			view.onIdle();			
		}
	}

	/**
	 * The backlog window saves its own contents when it is closed.
	 */
	void eventBacklogUpdate() {
		view.onShowBacklog();
		model.updateBacklog();
	}

	void eventSetPreferences() {
		view.onSetPreferences();
		model.setPreferences();
	}
	
	void eventOnAbout() {
		view.onAbout();
	}
	
	void eventOnLicense() {
		view.onLicense();
	}
	
	void eventOnExit() {
		// forward to the model, which terminates the application
		model.exit();
	}
	
	/**
	 * Runs on the Swing event thread, where PomodoroTick queued it; ttc is the time left in
	 * milliseconds.
	 */
	void eventTick(boolean act, boolean brk, long ttc) {
		view.onTickEvent(act, brk, ttc);
	}
	
	/**
	 * The data model currently associated with the timer controller; MVC-compliant.
	 */
	private Model model;
	
	/**
	 * The view currently associated with the timer controller; MVC-compliant.
	 */
	private View view;
	
	/**
	 * Listeners bound to the tray icon and its popup menu items, created on first use
	 */
	private MouseListener mouseListener = null;
	private ActionListener menuStartListener = null;
	private ActionListener menuStopListener = null;
	private ActionListener menuBacklogListener = null;
	private ActionListener menuPreferencesListener = null;
	private ActionListener menuAboutListener = null;
	private ActionListener menuLicenseListener = null;
	private ActionListener menuExitListener = null;

}
