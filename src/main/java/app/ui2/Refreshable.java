/*
 * Single method an implementer uses to reload its own content.
 */
package app.ui2;

public interface Refreshable
{
	public void refresh();
}
