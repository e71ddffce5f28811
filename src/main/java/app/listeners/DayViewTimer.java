/*
 * Lets an implementer toggle a day view and report a timestamp.
 */
package app.listeners;

public interface DayViewTimer {

    void setShowDayView(boolean enabled);

    long getTimeStamp();
}
