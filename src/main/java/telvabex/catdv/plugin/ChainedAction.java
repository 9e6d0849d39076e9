package telvabex.catdv.plugin;

/**
 * Base class for chained actions used for progress polling and other callback mechanisms
 *
 */
public abstract class ChainedAction implements Command {
	/**
	 * Only the name is set here. Clip mode, arguments and execute come from the subclass, while
	 * menu and shortcut are fixed below.
	 */
	public ChainedAction(String name) {
		this.name=name;
	}
	public String getName() {
		return name;
	}
	/**
	 * Menu is always MENU_NONE for chained actions, they can only be triggered through returning
	 * RESULT_CHAIN_ACTION from another command.
	 */
	public final int getMenu() {
		return MENU_NONE;
	}
	/**
	 * chained actions are never shown in the menu, so they have no shortcut
	 */
	public final String getShortcut() {
		return null;
	}
	private String name;
}
