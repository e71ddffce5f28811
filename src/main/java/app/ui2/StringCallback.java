/*
 * Single callback that delivers one string result to the implementer.
 */
package app.ui2;

public interface StringCallback
{
	public void onResult(String text);
}
