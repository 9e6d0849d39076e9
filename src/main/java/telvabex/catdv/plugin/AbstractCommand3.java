/*
 * Base for Command3 plugins that stores name, menu and clip mode, and returns null for arguments,
 * shortcut and event updates. The two-argument execute is routed to an abstract
 * ClientContext3/CommandParameters3 overload.
 */
package telvabex.catdv.plugin;

import java.util.Map;

public abstract class AbstractCommand3 implements Command3 {
	public AbstractCommand3(String name, int menu, int clipMode) {
		this.name=name;
		this.menu=menu;
		this.clipMode=clipMode;
	}
	/**
	 * Defaults to no menu and no clips.
	 */
	public AbstractCommand3(String name) {
		this.name=name;
		this.menu=MENU_NONE;
		this.clipMode=CLIPMODE_NO_CLIPS;
	}
	public String getName() {
		return name;
	}
	public int getMenu() {
		return menu;
	}
	public int getClipMode() {
		return clipMode;
	}
	public CommandArgument[] getArguments() {
		return null;
	}
	
	@Override
	public String getShortcut() {
	    return null;
	}
	@Override
	public ArgumentFormItemUpdate[] processEvent(ClientContext3 clientContext, String name, Map<String,String> eventData) throws Exception {
	    return null;
	}
	@Override
	public CommandResponse execute(ClientContext clientContext, CommandParameters params) throws Exception {
		// The casts throw ClassCastException if the caller passes objects that are not the
		// version-3 types.
		return execute((ClientContext3)clientContext, (CommandParameters3)params);
	}
	public abstract CommandResponse execute(ClientContext3 clientContext, CommandParameters3 params) throws Exception;
	
	private String name;
	private int menu;
	private int clipMode;
}
