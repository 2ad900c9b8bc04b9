/*
 * Serializable record of one call-log row: setters fill all six fields, getters return only name,
 * number and phone id, and toString renders every field as a labelled bracketed pair.
 */
package extension;

import java.io.Serializable;

public class CallLogEntry implements Serializable {

  /**
   * Ids and type start at -1 and strings at null, so a field never set shows up as -1 or null in
   * toString.
   */
  private long callId = -1;
  private int callType = -1;
  private String date = null;
  private String name = null;
  private String number = null;
  private long phoneId = -1;

  public String getName() {
    return name;
  }

  public String getNumber() {
    return number;
  }

  public long getPhoneId() {
    return phoneId;
  }

  public void setDate(String paramString) {
    date = paramString;
  }

  public void setCallId(long paramLong) {
    callId = paramLong;
  }

  public void setName(String paramString) {
    name = paramString;
  }

  public void setNumber(String paramString) {
    number = paramString;
  }

  public void setPhoneId(long paramLong) {
    phoneId = paramLong;
  }

  public void setCallType(int paramInt) {
    callType = paramInt;
  }

  @Override
  public String toString() {
    // Example: callId 7, type 1, number 123 and nothing else set gives
    // Id=[7],Type=[1],Number=[123],Date=[null],Name=[null],PhoneId=[-1], with the trailing comma.
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("Id=[");
    localStringBuilder.append(callId);
    localStringBuilder.append("],Type=[");
    localStringBuilder.append(callType);
    localStringBuilder.append("],Number=[");
    localStringBuilder.append(number);
    localStringBuilder.append("],Date=[");
    localStringBuilder.append(date);
    localStringBuilder.append("],Name=[");
    localStringBuilder.append(name);
    localStringBuilder.append("],PhoneId=[");
    localStringBuilder.append(phoneId);
    localStringBuilder.append("],");
    return localStringBuilder.toString();
  }
}
