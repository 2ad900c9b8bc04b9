/*
 * Serializable holder for one call event's id, number, label, time and duration, filled only
 * through setters; numbers never set stay -1 and strings stay null.
 */
package extension;

import java.io.Serializable;

public class CallEvent implements Serializable {

  private long eventId = -1;
  private String number = null;
  private String label = null;
  private long time = -1;
  private long duration = -1;

  public void setTime(long mktime) {
    time = mktime;
  }

  public void setEventId(long eventId) {
    this.eventId = eventId;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }
}
