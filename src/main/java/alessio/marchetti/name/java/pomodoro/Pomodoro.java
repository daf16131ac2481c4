package alessio.marchetti.name.java.pomodoro;

import java.awt.AWTException;

/**
 * 
 * Pomodoro Time Manager
 * <br><br>
 * 
 * The start: creates the model, the view and the controller (MVC) and puts
 * the icon in the system tray.
 * 
 * @see 		{@link Model}
 * @see 		{@link View}
 * @see 		{@link Controller}
 * 
 */
public class Pomodoro {

	/**
	 * The order follows the constructors of Controller and View: View.init() before
	 * Controller.init(), and both before View.activate().
	 */
	public static void main(String[] args) throws AWTException {
		Model model = new Model();
		View view = new View(model);
		view.init();
		Controller controller = new Controller(model, view);
		controller.init();
		view.activate();
	}
}
