/*
 * Tests drive the tray program from end to end as a user would. Before each test, start points
 * user.home at a fresh temporary folder, runs Pomodoro.main and keeps the first tray icon. After
 * each test, stop removes every tray icon and disposes every window, so the next test begins with
 * an empty tray. choose sends menu actions on the event thread, answer polls showingPane and
 * replies through the JOptionPane's value, and drain waits for the replies' effects. The wait
 * loops have no limit of their own; the Timeout rule ends a test that waits forever.
 */
package alessio.marchetti.name.java.pomodoro;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * 
 * Pomodoro Time Manager
 * <br><br>
 * 
 * The jobs of the program, started through Pomodoro.main and driven through the
 * tray icon's popup menu and mouse listener as a user's clicks would; every dialog
 * is answered here. Needs a desktop with a system tray (see README).
 * 
 */
public class PomodoroTest {

	/**
	 * A new empty folder for each test; the tests read pomodoro.log and pomodoro.bklog directly
	 * from it.
	 */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/**
	 * Fails any test whose polled dialog, tooltip, frame or balloon never appears.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	/**
	 * Set by start; activityThenBreakThenTheQuestion replaces it with the icon at index 1, which
	 * it adds itself.
	 */
	private TrayIcon icon;

	@Before
	public void start() throws Exception {
		// Set before main so that the program starts with the temporary folder as its home.
		System.setProperty("user.home", home.getRoot().getPath());
		Pomodoro.main(new String[0]);
		// Index 0 holds only because stop left the tray empty.
		icon = SystemTray.getSystemTray().getTrayIcons()[0];
	}

	@After
	public void stop() {
		// Without this, index 0 in the next test could pick an icon left over from this one.
		for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons()) {
			SystemTray.getSystemTray().remove(t);
		}
		// Dialogs and frames left open would otherwise be found by showingPane, textOf or balloon
		// in the next test.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	public void startShowsTheIconAndItsMenu() throws Exception {
		assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
		assertEquals("Pomodoro Time Manager", icon.getToolTip());
		// The order matters: the other tests use index 0 as Start and index 1 as Stop.
		String[] labels = {"Start", "Stop", "Backlog (things to do later)", "About", "License", "Exit"};
		PopupMenu menu = icon.getPopupMenu();
		assertEquals(labels.length, menu.getItemCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], menu.getItem(i).getLabel());
		}
		assertTrue(menu.getItem(0).isEnabled());
		assertFalse(menu.getItem(1).isEnabled());
	}

	@Test
	public void leftClickAloneShowsTheRunningBalloon() throws Exception {
		// clicked once the icon stands in the tray: before, the tray drops the balloon
		Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		// A frame counts as placed when it is showing and its top-left corner lies within the
		// screen size.
		boolean inTray = false;
		while (!inTray) {
			Thread.sleep(10);
			for (Frame f : Frame.getFrames()) {
				inTray |= f.isShowing() && screen.contains(f.getLocationOnScreen());
			}
		}
		// The listener is called directly; the last MouseEvent argument picks the button, BUTTON1
		// here and BUTTON3 below.
		MouseListener listener = icon.getMouseListeners()[0];
		listener.mouseClicked(new MouseEvent(new Label(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false,
			MouseEvent.BUTTON1));
		Label caption;
		while (null == (caption = balloon("Pomodoro Time Manager is running!"))) {
			Thread.sleep(10);
		}
		// closed by its X, as the next balloon would wait for it
		Button close = (Button) caption.getParent().getComponent(1);
		// Component 1 of the caption's parent is taken as that X button.
		close.dispatchEvent(new ActionEvent(close, ActionEvent.ACTION_PERFORMED, ""));
		// Waits until the balloon is really gone, so the check below cannot see this one.
		while (null != balloon("Pomodoro Time Manager is running!")) {
			Thread.sleep(10);
		}
		listener.mouseClicked(new MouseEvent(new Label(), MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false,
			MouseEvent.BUTTON3));
		// Half a second is given for a wrongly shown balloon to appear before checking that none
		// did.
		Thread.sleep(500);
		assertNull(balloon("Pomodoro Time Manager is running!"));
	}

	@Test
	public void startLogsTheActivityAndRunsTheTimer() throws Exception {
		choose("Start");
		answer("Describe the activity to start...", JOptionPane.OK_OPTION, "write the tests");
		while (!"Less than 25 minutes remaining...".equals(icon.getToolTip())) {
			Thread.sleep(10);
		}
		assertFalse(icon.getPopupMenu().getItem(0).isEnabled());
		assertTrue(icon.getPopupMenu().getItem(1).isEnabled());
		// One line is expected for the one activity started.
		List<String> lines = Files.readAllLines(new File(home.getRoot(), "pomodoro.log").toPath());
		assertEquals(1, lines.size());
		// The pattern is a date, a time, " - " and the description; the line itself is the failure
		// message.
		assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - write the tests"));
	}

	@Test
	public void cancelLogsNothingAndAnEmptyDescriptionIsLoggedAsNotProvided() throws Exception {
		File log = new File(home.getRoot(), "pomodoro.log");
		choose("Start");
		// Null input leaves the input value unset, as a cancelled input dialog would.
		answer("Describe the activity to start...", JOptionPane.CANCEL_OPTION, null);
		// Lets the cancel's handling finish before checking that no log exists.
		drain();
		assertFalse(log.exists());
		assertTrue(icon.getPopupMenu().getItem(0).isEnabled());
		assertFalse(icon.getPopupMenu().getItem(1).isEnabled());
		choose("Start");
		// An empty answer must be logged as "<description not provided>".
		answer("Describe the activity to start...", JOptionPane.OK_OPTION, "");
		drain();
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).endsWith(" - <description not provided>"));
	}

	@Test
	public void activityThenBreakThenTheQuestion() throws Exception {
		// joined as Pomodoro.main joins them, to reach the model's timer task
		Model model = new Model();
		View view = new View(model);
		view.init();
		new Controller(model, view).init();
		view.activate();
		icon = SystemTray.getSystemTray().getTrayIcons()[1];
		// Two rounds, one answering No and one answering Yes and then cancelling; each must end
		// with Start enabled and the idle tooltip, and the second round shows that a new start
		// still works.
		for (int reply : new int[] {JOptionPane.NO_OPTION, JOptionPane.YES_OPTION}) {
			choose("Start");
			answer("Describe the activity to start...", JOptionPane.OK_OPTION, "focus");
			// the timer runs the first tick at once; the others are run here
			while (model.task() == null || model.task().timeToCompletion() != 24 * 60 * 1000) {
				Thread.sleep(10);
			}
			// With the timer cancelled, only the calls to tick.run() below advance the task, so
			// each step can be checked.
			model.cancelTask();
			PomodoroTick tick = model.task();
			// Ticks 1 to 30: the completion dialog is answered after tick 25 and the break
			// question after tick 30; the check at the start of each pass shows that no other
			// dialog came up in between.
			for (int i = 1; i <= 30; i++) {
				assertNull("dialog before tick " + i, showingPane());
				tick.run();
				drain();
				if (1 == i) {
					assertEquals("Less than 24 minutes remaining...", icon.getToolTip());
				} else if (25 == i) {
					answer("Activity completed. Time for a break!", JOptionPane.OK_OPTION, null);
					drain();
					assertTrue(icon.getToolTip(), icon.getToolTip().startsWith("Break Time"));
				}
			}
			answer("Break is over. Do you want to start another activity?", reply, null);
			if (JOptionPane.YES_OPTION == reply) {
				// Yes opens the description dialog again; cancelling it returns to the idle state
				// checked below.
				answer("Describe the activity to start...", JOptionPane.CANCEL_OPTION, null);
			}
			drain();
			assertTrue(icon.getPopupMenu().getItem(0).isEnabled());
			assertFalse(icon.getPopupMenu().getItem(1).isEnabled());
			assertEquals("Pomodoro Time Manager", icon.getToolTip());
		}
	}

	@Test
	public void stopCancelsTheTimer() throws Exception {
		// A snapshot taken before Start, so that the timer thread started by Start can be told
		// apart from older threads.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		choose("Start");
		answer("Describe the activity to start...", JOptionPane.OK_OPTION, "to be stopped");
		while (!"Less than 25 minutes remaining...".equals(icon.getToolTip())) {
			Thread.sleep(10);
		}
		Thread timer = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads "Timer-" followed by a number.
			if (!before.contains(t) && t.getName().startsWith("Timer-")) {
				timer = t;
			}
		}
		choose("Stop");
		drain();
		// Waits up to five seconds for the timer thread to end after Stop.
		timer.join(5000);
		assertFalse(timer.isAlive());
		assertTrue(icon.getPopupMenu().getItem(0).isEnabled());
		assertFalse(icon.getPopupMenu().getItem(1).isEnabled());
		assertEquals("Pomodoro Time Manager", icon.getToolTip());
	}

	@Test
	public void backlogShowsTheFileAndSavesTheEdit() throws Exception {
		File file = new File(home.getRoot(), "pomodoro.bklog");
		Files.write(file.toPath(), "call the bank\n".getBytes());
		choose("Backlog (things to do later)");
		final JTextArea text = textOf("Backlog - Things to do later");
		assertEquals("call the bank\n", text.getText());
		// Swing components are changed only on the event thread.
		SwingUtilities.invokeAndWait(() -> text.append("buy milk\n"));
		// picked again while the window is open, the edit stays
		choose("Backlog (things to do later)");
		drain();
		assertEquals("call the bank\nbuy milk\n", text.getText());
		close(text);
		answer("Do you want to save the backlog?", JOptionPane.OK_OPTION, null);
		drain();
		// Compared byte for byte, trailing newline included.
		assertEquals("call the bank\nbuy milk\n", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void backlogCancelKeepsTheFileAndAnUneditedCloseAsksNothing() throws Exception {
		File file = new File(home.getRoot(), "pomodoro.bklog");
		choose("Backlog (things to do later)");
		final JTextArea text = textOf("Backlog - Things to do later");
		assertEquals("", text.getText());
		SwingUtilities.invokeAndWait(() -> text.setText("not to be saved"));
		close(text);
		answer("Do you want to save the backlog?", JOptionPane.CANCEL_OPTION, null);
		drain();
		assertFalse(file.exists());
		choose("Backlog (things to do later)");
		// The file was never written, so the reopened window shows it empty.
		assertEquals("", textOf("Backlog - Things to do later").getText());
		close(text);
		drain();
		// No save question may appear, since the text was not changed.
		assertNull(showingPane());
	}

	@Test
	public void aboutOffersCloseAndFeedback() throws Exception {
		choose("About");
		// The pane has its own option strings, so it is answered with the string "Close" and not
		// with a JOptionPane constant.
		JOptionPane pane = answer("Pomodoro Time Manager 1.5, Copyright (C) 2011", "Close", null);
		assertArrayEquals(new Object[] {"Close", "Give Feedback"}, pane.getOptions());
		drain();
		assertNull(showingPane());
	}

	@Test
	public void licenseShowsTheTextReadOnly() throws Exception {
		choose("License");
		JTextArea text = textOf("GNU General Public License");
		// Checks the first non-blank line of the text.
		assertEquals("GNU GENERAL PUBLIC LICENSE", text.getText().trim().split("\n")[0].trim());
		assertFalse(text.isEditable());
	}

	@Test
	public void exitEndsTheProgramWithCodeZero() throws Exception {
		// Exit ends its JVM, so it runs in a child JVM that executes this class's main, on the
		// same class path.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), PomodoroTest.class.getName()).inheritIO().start();
		try {
			// waitFor returns false if the child is still running after 20 seconds.
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			p.destroyForcibly();
		}
	}

	/**
	 * The program that exitEndsTheProgramWithCodeZero runs: started, then Exit chosen.
	 */
	public static void main(String[] args) throws Exception {
		Pomodoro.main(args);
		PomodoroTest test = new PomodoroTest();
		// The field is set by hand because no @Before runs in the child JVM.
		test.icon = SystemTray.getSystemTray().getTrayIcons()[0];
		test.choose("Exit");
	}

	/**
	 * Chooses the item with this label in the tray icon's popup menu, on the event thread as a
	 * click would.
	 */
	private void choose(String label) {
		PopupMenu menu = icon.getPopupMenu();
		// Every item with this label gets the event; invokeLater returns at once, so callers wait
		// through answer, textOf or drain.
		for (int i = 0; i < menu.getItemCount(); i++) {
			final MenuItem item = menu.getItem(i);
			if (label.equals(item.getLabel())) {
				SwingUtilities.invokeLater(
					() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label)));
			}
		}
	}

	/**
	 * Waits for the showing dialog whose message starts with msg and answers it: input is the text
	 * typed in an input dialog (or null), value the button chosen.
	 */
	private static JOptionPane answer(String msg, Object value, Object input) throws Exception {
		JOptionPane pane;
		// Polls until the first showing pane carries a message that starts with msg.
		while (null == (pane = showingPane()) || !String.valueOf(pane.getMessage()).startsWith(msg)) {
			Thread.sleep(10);
		}
		final JOptionPane shown = pane;
		// The input is set before the value, because setting the value closes the dialog.
		SwingUtilities.invokeAndWait(() -> {
			if (null != input) {
				shown.setInputValue(input);
			}
			shown.setValue(value);
		});
		return pane;
	}

	private static JOptionPane showingPane() {
		for (Window w : Window.getWindows()) {
			// Returns the first showing JDialog whose content pane holds a JOptionPane as its
			// first component, the layout JOptionPane gives its dialogs.
			if (w.isShowing() && w instanceof JDialog
				&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
				return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
			}
		}
		return null;
	}

	/**
	 * Runs what the event thread has queued so far.
	 */
	private static void drain() throws Exception {
		// An empty task queued and waited for returns only after every event queued before it has
		// run.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/**
	 * Waits for the showing frame with this title and gives the text area that it shows.
	 */
	private static JTextArea textOf(String title) throws Exception {
		for (;;) {
			for (Frame f : Frame.getFrames()) {
				if (f.isShowing() && title.equals(f.getTitle())) {
					// Expects the frame's first content component to be a scroll pane that views
					// the text area.
					JScrollPane scrollPane = (JScrollPane) ((JFrame) f).getContentPane().getComponent(0);
					return (JTextArea) scrollPane.getViewport().getView();
				}
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Closes the window of this text area as its close button would, on the event thread.
	 */
	private static void close(JTextArea text) {
		final Window w = SwingUtilities.getWindowAncestor(text);
		SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * The caption of the showing tray balloon with this text, or null.
	 */
	private static Label balloon(String text) {
		for (Window w : Window.getWindows()) {
			// Hidden windows are skipped, so a closed balloon is not found.
			Label caption = w.isShowing() ? find(w, text) : null;
			if (null != caption) {
				return caption;
			}
		}
		return null;
	}

	private static Label find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof Label && text.equals(((Label) child).getText())) {
				return (Label) child;
			}
			// Searches depth-first, into each child container before the next sibling.
			Label caption = child instanceof Container ? find((Container) child, text) : null;
			if (null != caption) {
				return caption;
			}
		}
		return null;
	}
}
