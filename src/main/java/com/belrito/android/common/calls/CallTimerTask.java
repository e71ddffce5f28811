package com.belrito.android.common.calls;

import java.util.TimerTask;

/**
 * Counts call duration in seconds and reports it to the listener as clock
 * text.
 * 
 */
public class CallTimerTask extends TimerTask {
  /**
   * The current time of timer. 0 represents 0s.
   */
  private int currentCount = 0;

  /**
   * Listener of displays.
   */
  private CallTimerListener listener;

  /**
   * A null listener is not stored, so the field stays null.
   */
  public CallTimerTask(CallTimerListener listener) {
    if (listener != null) {
      this.listener = listener;
    }
  }

  /**
   * Get time string.
   * 
   * @param date Elapsed seconds.
   * 
   * @return Time string.
   */
  private String getClockTimeText(int date) {
    int hour, min, sec;
    // Splits elapsed seconds into fields, e.g. 3725 gives 1 h, 2 min, 5 s and "01:02:05".
    hour = date / 3600;
    date -= hour * 3600;
    min = date / 60;
    date -= min * 60;
    sec = date;
    if (hour > 0) {
      return String.format("%s:%s:%s", getNumStr(hour), getNumStr(min),
          getNumStr(sec));
    } else {
      // Under one hour only minutes and seconds show, e.g. 65 gives "01:05".
      return String.format("%s:%s", getNumStr(min), getNumStr(sec));
    }
  }

  /**
   * Get correct string by date.
   * 
   * @param date such as 1 ,11
   * @return such as 01 , 11
   */
  private String getNumStr(int date) {
    if (date == 0) {
      return "00";
    }
    // Values 0 to 9 get a leading zero; 10 and above print as they are.
    if (date > 0 && date < 10) {
      return "0" + date;
    }
    return date + "";
  }

  /**
   * Reset the elapsed seconds.
   * 
   * @param second New elapsed seconds.
   */
  public void resetCurrentCount(int second) {
    currentCount = second;
  }

  @Override
  public void run() {
    // Pre-increment, so the first tick after a reset to 0 reports "00:01".
    String date = getClockTimeText(++currentCount);
    listener.onTimeChanged(date);
  }
}
