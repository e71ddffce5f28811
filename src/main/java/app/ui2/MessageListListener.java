/*
 * Callbacks for message batches with a token, refresh, clearing, and count changes.
 */
package app.ui2;

import java.util.ArrayList;

import org.belrito.iris.datamodel.db.MessageBean;

public interface MessageListListener
{
	public void onMessagesLoaded(String token, ArrayList<MessageBean> messages);
	public void onRefresh();
	public void onClear();
	public void onCountChanged(int count);
}
