package alessio.marchetti.name.java.pomodoro;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * 
 * Pomodoro Time Manager
 * <br><br>
 * 
 * The timer task driving an activity followed by a break; all events are
 * forwarded to the controller on the Swing event thread.
 * 
 */
public class PomodoroTick extends TimerTask {

	/**
	 * Every task starts in the activity phase with the full activity time.
	 */
	public PomodoroTick(Model m, Controller c) {
		this.model = m;
		this.controller = c;
		this.withinActivity = true;
		this.withinBreak = false;
		this.timeToCompletion = this.model.activityDuration();		
	}
	
	/**
	 * Fire a tick event to the controller. When the activity time runs out the break
	 * starts; when the break time runs out this task is cancelled.
	 */
	public void run() {
		// run() executes on the Timer thread, so every controller call is queued onto the Swing
		// event thread. The fields are read now, before this tick changes them below.
		final boolean act = withinActivity;
		final boolean brk = withinBreak;
		final long ttc = timeToCompletion;
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					controller.eventTick(act, brk, ttc);
				}
			});

		// Successive ticks read 1,500,000 ms down to 0 ms, and the one reading 0 switches to the
		// break. The 300,000 ms break is reduced by the decrement queued below, so the break ends
		// 5 ticks later.
		if (timeToCompletion <= 0) {
			if (withinActivity) { // break follows: signal about activity completion
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							controller.eventActivityEnd();
						}
					});
				// signal about break time... 
				withinActivity = false;
				withinBreak = true;
				// ...reset the time to completion for the current break
				timeToCompletion = model.breakDuration();
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							controller.eventBreakStart();
						}
					});
				// break will now take place
			} else if (withinBreak){ // pair ends: signal about break completion
				// simply cancel this task
				cancel();
				// notify the controller about break time end
				SwingUtilities.invokeLater(
					new Runnable() {
						public void run() {
							controller.eventBreakEnd();
						}
					});				
			} // else nothing
		}
		
		// The decrement is queued too, so each tick sees the value left after the previous tick's
		// decrement.
		SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					timeToCompletion -= model.tickPeriod();
				}
			});		

	}

	/**
	 * The time-to-completion currently left (for both activity and break, up to the discretization error)
	 */
	public long timeToCompletion() {
		return timeToCompletion;
	}
	
	public boolean isActive() {
		return withinActivity;
	}

	public boolean isBreak() {
		return withinBreak;
	}

	/**
	 * A reference to the current controller (MVC)
	 */
	private final Controller controller; 

	/**
	 * A reference to the current model (MVC)
	 */
	private final Model model;

	/**
	 * A simple boolean signaling whether an activity takes place within a pair 
	 * of activity-break operations
	 */
	private boolean withinActivity;
	
	/**
	 * A simple boolean signaling whether a break takes place within a pair
	 * of activity-break operations
	 */
	private boolean withinBreak;
	
	/**
	 * Keep track of the time-to-completion for the current activity-break pair; the Timer thread
	 * and the event thread both read and write it
	 */
	private volatile long timeToCompletion;


	
}
