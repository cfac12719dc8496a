/*
 * Holds one order's summary as received: its total, creation time, current case, status name and
 * colour, and the basket lists. Every value is text except the id, and none of it is parsed or
 * checked.
 */
package grand.tneenvillege.models;

/**
 * An order of the user. The order number is the id. The items, counts and comments are the
 * basket's comma-separated lists.
 */
public class Order {

  private int id;
  /**
   * The total is a String rather than a number, so any formatting or arithmetic on it is left to
   * the caller.
   */
  private String totalPrice;
  private String created;
  private String currentCase;
  private String statusName;
  private String statusColor;
  private String comments;
  /**
   * The items, count and comments lists are raw strings. Nothing here splits them or checks that
   * they have the same length, so matching the nth item with the nth count is up to the reader.
   */
  private String items;
  private String count;

  public void setId(int id) {
    this.id = id;
  }

  /**
   * Returns the id written by setId; there is no getId.
   */
  public int getOrderNumber() {
    return id;
  }

  public String getTotalPrice() {
    return totalPrice;
  }

  public void setTotalPrice(String totalPrice) {
    this.totalPrice = totalPrice;
  }

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getCurrentCase() {
    return currentCase;
  }

  public void setCurrentCase(String currentCase) {
    this.currentCase = currentCase;
  }

  public String getStatusName() {
    return statusName;
  }

  public void setStatusName(String statusName) {
    this.statusName = statusName;
  }

  public String getStatusColor() {
    return statusColor;
  }

  public void setStatusColor(String statusColor) {
    this.statusColor = statusColor;
  }

  public String getComments() {
    return comments;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public String getItems() {
    return items;
  }

  public void setItems(String items) {
    this.items = items;
  }

  public String getCount() {
    return count;
  }

  public void setCount(String count) {
    this.count = count;
  }
}
