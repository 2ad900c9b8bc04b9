/*
 * Serializable snapshot of one call's state: app name, mode, state string, number, label, contact
 * and photo ids, duration and hold flag. Setters fill every field, but getters cover only app
 * name, mode, label, number and hold flag; state, contact id, photo id and duration can be read
 * back only through toString.
 */
package extension;

import java.io.Serializable;

public class CallStateInfo implements Serializable {
  private String appName = null;
  /**
   * Numeric fields default to -1 and strings to null; onHold defaults to false, so a fresh object
   * reads as not on hold.
   */
  private int mode = -1;
  private String state = null;
  private String number = null;
  private long contactId = -1L;
  private long photoId = -1L;
  private long duration = -1L;
  private String label = null;
  private boolean onHold = false;

  public String getAppName() {
    return this.appName;
  }

  public int getMode() {
    return this.mode;
  }

  public String getLabel() {
    return this.label;
  }

  public String getNumber() {
    return this.number;
  }

  public boolean isOnHold() {
    return this.onHold;
  }

  public void setAppName(String appNameVal) {
    this.appName  = appNameVal;
  }

  public void setContactId(long contactIdVal) {
    this.contactId = contactIdVal;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public void setOnHold(boolean onHold) {
    this.onHold = onHold;
  }

  public void setMode(int modeVal) {
    this.mode = modeVal;
  }

  public void setLabel(String paramString) {
    this.label = paramString;
  }

  public void setNumber(String paramString) {
    this.number = paramString;
  }

  public void setPhotoId(long paramLong) {
    this.photoId = paramLong;
  }

  public void setState(String stateVal) {
    this.state = stateVal;
  }

  /**
   * Prints eight fields in a fixed order; onHold is not part of the output.
   */
  @Override
  public String toString() {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("AppName=[");
    localStringBuilder.append(this.appName);
    localStringBuilder.append("],Mode=[");
    localStringBuilder.append(this.mode);
    localStringBuilder.append("],State=[");
    localStringBuilder.append(this.state);
    localStringBuilder.append("],Number=[");
    localStringBuilder.append(this.number);
    localStringBuilder.append("],Name=[");
    // The label is printed under the key Name, so a label of Home yields Name=[Home].
    localStringBuilder.append(this.label);
    localStringBuilder.append("],ContactId=[");
    localStringBuilder.append(this.contactId);
    localStringBuilder.append("],PhotoId=[");
    localStringBuilder.append(this.photoId);
    localStringBuilder.append("],Duration=[");
    localStringBuilder.append(this.duration);
    localStringBuilder.append("],");
    return localStringBuilder.toString();
  }
}
