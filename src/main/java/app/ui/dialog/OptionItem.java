/*
 * Holds the text of one row and the command number it stands for; OptionAdapter reads the text and
 * the enabled state.
 */
package app.ui.dialog;

public class OptionItem {

	private int command = -1;
	private boolean enabled = true;
	private int extra = -1;
	private CharSequence text;

	public OptionItem(CharSequence text, int command) {
		this.text = text;
		this.command = command;
	}

	public int getCommand() {
		return this.command;
	}

	public CharSequence getText() {
		return this.text;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
