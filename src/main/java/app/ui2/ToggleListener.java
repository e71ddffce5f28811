/*
 * Signals that a toggle started, then reports its new checked state.
 */
package app.ui2;

public interface ToggleListener
{
	public void onStart();
	public void onToggled(boolean isChecked);
}
