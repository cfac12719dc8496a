package grand.tneenvillege.models;

/**
 * A basket row: a product whose quantity is the amount in the basket, with the buyer's
 * comment (the text "null" when there is none) and the line total. The stock is the plus
 * count, how many more can be added. The total price is the total and the total quantity is
 * the quantity.
 */
public class CartItem extends Product {

  private int plusCount;
  private String comment;
  private double total;

  public int getStock() {
    return plusCount;
  }

  public int getPlusCount() {
    return plusCount;
  }

  public void setStock(int stock) {
    this.plusCount = stock;
  }

  public void setPlusCount(int plusCount) {
    this.plusCount = plusCount;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public double getTotal() {
    return total;
  }

  public double getTotalPrice() {
    return total;
  }

  public void setTotal(double total) {
    this.total = total;
  }

  public double getTotalQuantity() {
    return getQuantity();
  }

  public void setCommentsCount(int commentsCount) {
    setCommentsNum(commentsCount);
  }

  public void setLikesCount(int likesCount) {
    setLikesNum(likesCount);
  }
}
