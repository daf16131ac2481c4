package alessio.marchetti.name.java.pomodoro;

import java.awt.Font;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * 
 * Pomodoro Time Manager
 * <br><br>
 * 
 * A self-contained window showing the backlog file (things to do later) in an
 * editable text area; on closing, modified contents can be saved back to the file.
 * 
 * @see 		Controller
 * @see 		View
 * 
 */
public class BacklogArea 
	extends 	JPanel
	implements 	WindowListener, DocumentListener
{
	
	/**
	 * Builds the text area and frame once, loading the backlog file. Nothing is shown until show()
	 * is called, and View keeps this single instance for reuse.
	 */
	public BacklogArea() {

		// the very first time we instantiate BacklogArea, the current object is 
		// assumed to be unmodified
		contentChanged = false;
		
		// create a text area widget: its first parameter is the initial content,
		// read from the backlog file
		// the two other parameters are the size, in lines and columns, of the text area
		textArea = new JTextArea(read(), 15, 50);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 20));
		// enable line wrapping
		textArea.setLineWrap(true);
		// wrap at word boundaries
		textArea.setWrapStyleWord(true);
		// The listener is registered only after the text area holds the file contents, so the
		// initial load fires no change event and contentChanged stays false.
		textArea.getDocument().addDocumentListener(this);
		
		JScrollPane scrollPane = new JScrollPane(textArea);
		// always make sure the vertical scroll bar is displayed 
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// create the frame
		frame = new JFrame("Backlog - Things to do later");
		
		// add the scroll pane inside our frame
		frame.add(scrollPane);
		
		// set the frame location on the desktop
		frame.setLocationRelativeTo(null);
		
		// register as a window listener, so we can react to window events
		// in particular, we are interested in a window closing event (see below)
		frame.addWindowListener(this);

	}

	/**
	 * Make the current frame visible on the desktop.
	 */
	public void show() {
		// unsaved edits in the open window are kept; otherwise the text area is reloaded with
		// exactly what is on the file system
		if (!contentChanged) {
			// setText fires remove and insert events that set contentChanged, so the flag is
			// cleared again to mark the text as matching the file.
			textArea.setText(read());
			contentChanged = false;
		}

		// pack our frame
		frame.pack();
		// make our frame visible
		frame.setVisible(true);
	}
	
	/**
	 * Read the contents of the backlog file using an <code>InputStreamReader</code>.
	 * A missing file yields empty contents.
	 * 
	 * @return The contents of the backlog file, as read from the file system.
	 */
	public String read() {
		// The path is user.home, the platform separator and the file name, e.g. "/home/u" + "/" +
		// "pomodoro.bklog". windowClosing builds the same path, so both must stay in step.
		StringBuffer fileName = new StringBuffer();
		fileName.append(System.getProperty("user.home"));
		fileName.append(System.getProperty("file.separator"));
		fileName.append(nameFileBacklog);
		
		StringBuffer contents = new StringBuffer();
		try {
			// No charset is given, so the platform default is used, the same one the PrintWriter
			// in windowClosing uses to save.
			InputStreamReader reader = new InputStreamReader(new FileInputStream(fileName.toString()));
			// create a standard buffer used to read chunks of 4K in each iteration
			char[] buffer = new char[4096];
			int read;
			// read() returns -1 at end of stream. Only the first read characters of each chunk are
			// appended, since the last chunk is usually partial.
			while (-1 != (read = reader.read(buffer, 0, buffer.length))) {
				contents.append(buffer, 0, read);
			}
			reader.close();

		} catch (final FileNotFoundException e) {
		
			// A missing file is not an error: the backlog simply starts empty, and the first save
			// creates the file.
			;
		
		} catch (final IOException e) {
			StringBuffer errorMsg = new StringBuffer();
			errorMsg.append("I/O error while reading from [");
			errorMsg.append(fileName);
			errorMsg.append("]");
			// Other read errors are reported, and whatever was read before the failure is still
			// returned.
			JOptionPane.showMessageDialog(null, errorMsg.toString());
			
		}

		return contents.toString();
	}
	
	/**
	 * The following methods are needed to register the current class as a <code>WindowListener</code>
	 */
	public void windowOpened(WindowEvent e) {;}
	public void windowClosed(WindowEvent e) {;}
	public void windowIconified(WindowEvent e) {;}
	public void windowDeiconified(WindowEvent e) {;}
	public void windowActivated(WindowEvent e) {;}
	public void windowDeactivated(WindowEvent e) {;}
	
	/**
	 * Called when the window is being closed: offers to save modified contents.
	 */
	public void windowClosing(WindowEvent e) {

		// Under JFrame's default close operation, closing only hides the frame, so the same window
		// can be shown again.
		if (contentChanged) {
			int answer = JOptionPane.showConfirmDialog(frame, 
				"Do you want to save the backlog?", "Save", JOptionPane.OK_CANCEL_OPTION);
			
			if (JOptionPane.OK_OPTION == answer) {
				StringBuffer filePath = new StringBuffer();
				filePath.append(System.getProperty("user.home"));
				filePath.append(System.getProperty("file.separator"));
				filePath.append(nameFileBacklog);

				try {
					// Creates the file or truncates it, then writes the whole text area.
					PrintWriter pw = new PrintWriter(filePath.toString());
					pw.print(textArea.getText());
					pw.close();
					
				} catch (FileNotFoundException e1) {
					JOptionPane.showMessageDialog(frame, 
						"Cannot save the backlog - File error", 
						"Error", 
						JOptionPane.ERROR_MESSAGE);
				}
				
			} else {
				// cancelled: ignore
			}
		} else {
			// unmodified
		}
		// Cleared whatever the answer. show() reloads the file anyway, so cancelled edits do not
		// survive the next opening.
		contentChanged = false;
	}

	/**
	 * The following methods are needed to register the current class as a
	 * DocumentListener
	 */
	public void changedUpdate(DocumentEvent e) {
		// Every document change counts, including those fired by setText in show().
		contentChanged = true;
	}
	public void insertUpdate(DocumentEvent e) {
		contentChanged = true;
	}
	public void removeUpdate(DocumentEvent e) {
		contentChanged = true;
	}
	
	/**
	 * Serializable objects ID.
	 */
	private static final long serialVersionUID = -6235607117288559999L;

	/**
	 * Our primary container frame
	 */
	private JFrame frame;

	/**
	 * Textual area of the frame
	 */
	private JTextArea textArea;
	
	/**
	 * Name of the backlog file, in the user's home directory
	 */
	private String nameFileBacklog = "pomodoro.bklog";
	
	/**
	 * A simple boolean indicating whether the contents of the text area has changed
	 * with respect to the underlying backlog file on the file system
	 */
	private boolean contentChanged;
}
