/*
 * Serializable contact record with a scalar id, name, photo id and sort key, plus three lists of
 * phone ids, numbers and labels that each grow by one element per add call. toString dumps
 * everything, printing each list in ArrayList's own bracketed form.
 */
package extension;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactEntry implements Serializable {
  private long contactId = -1;
  private String name = null;
  private long photoId = -1;
  private String sortKey = null;
  /**
   * The three lists are independent; nothing keeps their lengths or positions aligned, so callers
   * must add matching entries in the same order if they are meant to pair up.
   */
  private ArrayList<Long> phoneIds = new ArrayList();
  private ArrayList<String> numbers = new ArrayList();
  private ArrayList<String> labels = new ArrayList();

  public void addLabel(String label) {
    labels.add(label);
  }

  public void addNumber(String number) {
    numbers.add(number);
  }

  public void addPhoneId(long phoneId) {
    phoneIds.add(Long.valueOf(phoneId));
  }

  public long getContactId() {
    return contactId;
  }

  /**
   * Returns the internal list itself, so edits made by the caller change this entry.
   */
  public ArrayList<String> getNumbers() {
    return numbers;
  }

  public String getName() {
    return name;
  }

  public long getPhotoId() {
    return photoId;
  }

  public void setContactId(long paramLong) {
    contactId = paramLong;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPhotoId(long photoId) {
    this.photoId = photoId;
  }

  public void setSortKey(String paramString) {
    sortKey = paramString;
  }

  @Override
  public String toString() {
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append("ContactId=[");
    localStringBuilder.append(contactId);
    localStringBuilder.append("],Name=[");
    localStringBuilder.append(name);
    localStringBuilder.append("],PhotoId=[");
    localStringBuilder.append(photoId);
    localStringBuilder.append("],SortKey=[");
    localStringBuilder.append(sortKey);
    // Lists nest brackets: numbers 1 and 2 print as ListNumber=[[1, 2]].
    localStringBuilder.append("],ListPhoneId=[");
    localStringBuilder.append(phoneIds);
    localStringBuilder.append("],ListNumber=[");
    localStringBuilder.append(numbers);
    localStringBuilder.append("],ListLabel=[");
    localStringBuilder.append(labels);
    localStringBuilder.append("],");
    return localStringBuilder.toString();
  }
}
