package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;

/**
 * A base implementation for some form-based screen which handles the logic common
 * to most form-based screens, such as showing and hiding notices and commands.
 */
public abstract class BaseScreen extends Form implements ScreenHandler, CommandListener, Refreshable {

	/**
	 * The logger for the concrete screen class.
	 */
	public final Logger logger;

	/**
	 * The factory for creating the commands for the actions
	 * specific to this screen.
	 */
	public Strings uiFactory = Strings.getInstance();

	/**
	 * The notice which is currently displayed on this screen
	 */
	public Notice currentNotice;

	/**
	 * The parent of the current screen
	 */
	public ScreenHandler parentHandler;

	/**
	 * The back command of this screen.
	 */
	public Command backCommand;


	{
		this.logger = Logger.getLogger(this.getClass().getName());
	}


	/**
	 * Calls the superclass constructor without any changes to it.
	 *
	 * @param title the screen title
	 */
	public BaseScreen(final String title) {
		super(title);
	}


	/**
	 * Returns the given value unchanged.
	 *
	 * @param enable the value to return
	 *
	 * @return <code>enable</code>
	 */
	public boolean accept(final boolean enable) {
		return enable;
	}


	/**
	 * Returns this screen as a {@link Displayable}.
	 */
	public final Displayable asDisplayable() {
		return this;
	}


	/**
	 * Stores the parent handler and sets this screen as the current screen.
	 *
	 * @param to the screen handler that served as parent of this instance, or <code>null</code>.
	 * @param extra an arbitrary object, not used in this implementation.
	 */
	public void show(final ScreenHandler to, final Object extra) {
		this.parentHandler = to;
		ScreenManager.getInstance().show(this, this, true);
	}


	/**
	 * Handles a key press on a given screen.
	 * @param cmd the command which was performed.
	 * @param d an instance to the screen for which the command was performed.
	 */
	public abstract void commandAction(Command cmd, Displayable d);


	/**
	 * Returns to this screen by setting it as the current screen again.
	 * @param extra not used in this implementation.
	 */
	public void goBack(final Object extra) {
		ScreenManager.getInstance().show(this, this, true);
	}


	/**
	 * The subclasses must build their forms by providing an implementation of this method.
	 */
	public abstract void buildForm();


	/**
	 * Clears the current notice and displays the given one.
	 *
	 * @param n the notice instance to display.
	 */
	public void showNotice(final Notice n) {
		clearNotice();

		if (n.type == 111) {
			this.setTicker(new Ticker(n.text));

			if (n.action != null) {
				this.currentNotice = n;
				this.addCommand(currentNotice.action);
			}
		} else {
			this.setTicker(null);
		}
	}


	/**
	 * Provides a default implementation of the {@link Refreshable#refresh()}
	 * method that rebuilds the whole form by calling the implementation of
	 * this screen's {@link #buildForm()} method.
	 */
	public void refresh() {
		buildForm();
	}


	/**
	 * Clears the current notice if it is displayed.  Safe to
	 * invoke even if there is no notice.  Removes the notice's
	 * command from the screen if it has one.
	 */
	public final void clearNotice() {
		if (currentNotice != null && currentNotice.action != null) {
			this.removeCommand(currentNotice.action);
		}

		currentNotice = null;
	}


	/**
	 * Returns <code>this</code>, because this screen is the {@link ScreenHandler}.
	 *
	 * @return this screen.
	 */
	public ScreenHandler getScreenHandler() {
		return this;
	}
}
