/*
 * Single callback that delivers one Notification2 to the implementer.
 */
package app.ui2;

import org.belrito.iris.datamodel.Notification2;

public interface DataReceiver
{
   void onDataReceived(Notification2 data);
}
