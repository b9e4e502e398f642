package wt.clients.beans.table;

import javax.swing.AbstractAction;

/**
 * An action on a table (for example the loading of a table model), named by its action command.
 */
public abstract class WTTableAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/**
	 * The name becomes the action's NAME value, the text shown on buttons and menus.
	 */
	public WTTableAction(String name) {
		super(name);
	}
}
