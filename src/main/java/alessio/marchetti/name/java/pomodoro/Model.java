package alessio.marchetti.name.java.pomodoro;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Observable;
import java.util.Timer;

import javax.swing.JOptionPane;

/**
 * 
 * Pomodoro Time Manager
 * <br><br>
 * 
 * The model (as in MVC): holds the timer settings, runs the timer and
 * logs the started activities.
 * 
 * @see 		{@link Controller}
 * @see 		{@link View}
 */
public class Model extends Observable {
	
	Model() {}
	
	/**
	 * The activity is logged before the timer starts, so a failed log write shows a dialog but
	 * does not stop the activity.
	 */
	public void start(String activityDescription, Controller controller) {
		logActivity(activityDescription);
		this.task = new PomodoroTick(this, controller);
		this.timer = new Timer();
		// Delay 0 fires the first tick at once with the full 1,500,000 ms. With a 60,000 ms
		// period, the tick that reads 0 arrives 25 minutes later.
		this.timer.schedule(this.task, 0, this.tickPeriod());
	}
	
	/**
	 * Timer.cancel drops all scheduled runs, and clearing the reference makes a second call do
	 * nothing. The task reference is kept.
	 */
	public void cancelTask() {
		if (null != this.timer) {
			this.timer.cancel();
			timer = null;
		}
	}
	
	public void updateBacklog() {
		;
	}
	
	public void setPreferences() {
		;
	}
	
	public void exit() {
		// Ends the VM, including the non-daemon thread created by new Timer(), which would
		// otherwise keep it running.
		System.exit(0);
	}
	
	/**
	 * Get the duration of an activity.
	 * 
	 * @return The activity duration in milliseconds (25 minutes).
	 * @see    {@link Model#activityDuration}
	 * @see    {@link Model#breakDuration}
	 * @see    {@link Model#tickPeriod}
	 * 
	 */
	public long activityDuration() {
		return this.activityDuration;
	}
	
	/**
	 * Get the duration of a break.
	 *
	 * @return The break duration in milliseconds (5 minutes).
	 * @see    {@link Model#breakDuration}
	 * @see    {@link Model#activityDuration}
	 * @see    {@link Model#tickPeriod}
	 * 
	 */
	public long breakDuration() {
		return this.breakDuration;
	}
	
	/**
	 * Get the tick period used by the timer.
	 * 
	 * @return The tick period in milliseconds, used as a clock step.
	 * @see    {@link Model#breakDuration}
	 * @see    {@link Model#activityDuration}
	 * 
	 */
	public long tickPeriod() {
		return this.tickPeriod;
	}
	
	/**
	 * Get the current timer task.
	 * 
	 * @return The current task, scheduled on the timer below.
	 * @see    {@link java.util.TimerTask}
	 * @see    {@link Model#timer}
	 * 
	 */
	public PomodoroTick task() {
		return this.task;
	}
	
	public String applicationName() {
		return Model.APPLICATION_NAME;
	}
	
	public String applicationVersion() {
		return APPLICATION_VERSION;
	}
	
	/**
	 * Appends one line per started activity, shaped like "<yyyy-MM-dd HH:mm:ss> - <description>".
	 */
	private void logActivity(String activityDescription) {
		
		StringBuffer msg = new StringBuffer();
		
		final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

	    Calendar cal        	= Calendar.getInstance();
	    SimpleDateFormat sdf	= new SimpleDateFormat(DATE_FORMAT_NOW);
	    
	    // <date>
		msg.append(sdf.format(cal.getTime()));
		
	    // separator
	    msg.append(" - ");
	    
	    // <message from controller>
	    if (activityDescription == null || activityDescription.equalsIgnoreCase("")) {
	    	// Null or empty descriptions get a placeholder; whitespace-only text is kept as typed.
	    	activityDescription = "<description not provided>";
	    }
	    msg.append(activityDescription);
		
		StringBuffer fileName = new StringBuffer();
		fileName.append(System.getProperty("user.home"));
		fileName.append(System.getProperty("file.separator"));
		fileName.append(LOG_FILE_NAME);
		try {
			// Passing true opens the file in append mode, keeping earlier entries. The file is
			// created if missing.
			PrintWriter pw = new PrintWriter(new FileOutputStream(fileName.toString(), true));
			pw.println(msg.toString());
			pw.close();

		} catch (final FileNotFoundException e) {
			StringBuffer errorMsg = new StringBuffer();
			errorMsg.append("Cannot open [");
			errorMsg.append(fileName);
			errorMsg.append("] for writing");
			JOptionPane.showMessageDialog(null, errorMsg.toString());
		}
	}

	
	/**
	 * Duration of an activity: 25 minutes.
	 */
	private final long activityDuration 	= 25 * 60 * 1000;
	
	/**
	 * Duration of a break: 5 minutes.
	 */
	private final long breakDuration		= 5 * 60 * 1000;

	/**
	 * Period of the scheduled timer ticks: 1 minute.
	 */
	private final long tickPeriod			= 1 * 60 * 1000;
	
	
	private static final String APPLICATION_NAME = "Pomodoro Time Manager";
	private static final String APPLICATION_VERSION = "1.5";
	
	
	/**
	 * Log file name
	 */
	private String LOG_FILE_NAME = "pomodoro.log";
	
	/**
	 * A reference to the currently running pomodoro timer.
	 */
	private Timer timer = null;
	
	/**
	 * A reference to the current task (scheduled with the above timer).
	 */
	private PomodoroTick task = null;

}
