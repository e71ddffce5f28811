/*
 * Single callback that delivers one CallLogRecord result to the implementer.
 */
package app.ui2;

import com.belrito.android.xsilibrary.core.CallLogRecord;

public interface ResultCallback
{
	 public void onResult(CallLogRecord item); 
}
