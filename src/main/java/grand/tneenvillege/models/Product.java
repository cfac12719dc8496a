/*
 * Holds one product or post as the setters fill it, and is the base that CartItem and RandomItem
 * extend. Most members are plain accessors. The exception is the discounted price, whose getters
 * fall back to the full price. Several setters are aliases that write one shared field:
 * setLatitude and setLocationLat, setLongitude and setLocationLng, setLiked and setFavourite,
 * setProductQuantity and setQuantity, and setPriceAfterDisc and setPriceAfterDiscount. Several
 * further fields have setters but no getter.
 */
package grand.tneenvillege.models;

/**
 * An item (type 1) or a post (type 0) from the server. The page type is the type, the title
 * is the name, the price before discount is the price, and the lovers number is the likes
 * number. A price after discount of 0 means no discount: its getters then give the price.
 * The quantity is the stock left (in a CartItem, the amount in the basket). A separator is a
 * list row that only shows its banner. Liked and favourite are the same flag (the ids kept
 * in the "likes" setting).
 */
public class Product {

  private int id;
  private int categoryId;
  private int type;
  private String name;
  private String details;
  private int sold;
  private int kind;
  private String created;
  private String url;
  private String image;
  /**
   * Quantity is a double, so whole-number counts from setProductQuantity are widened, for example
   * 3 becomes 3.0.
   */
  private double quantity;
  private double price;
  private double priceAfterDiscount;
  /**
   * Both setLiked and setFavourite write this flag, and isLiked reads it.
   */
  private boolean liked;
  /**
   * The comment and like counts are read as getCommentsNumber and getLoversNumber. CartItem's
   * setCommentsCount and setLikesCount also write them.
   */
  private int commentsNum;
  private int likesNum;
  /**
   * These are kept as text rather than booleans; whatever values arrive are stored without being
   * interpreted.
   */
  private String commentsActive;
  private String likesActive;
  /**
   * postUrl through imageShow have setters but no getters here, so their values cannot be read
   * back through this class.
   */
  private String postUrl;
  private String postFile;
  /**
   * A location that was never set reads 0.0, 0.0, because these fields are primitives.
   */
  private double locationLat;
  private double locationLng;
  private String fileText;
  private String urlText;
  private String locationText;
  private int imageShow;
  private boolean separator;
  /**
   * This is null unless setBanner was called.
   */
  private Banner banner;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getCategoryId() {
    return categoryId;
  }

  public void setCategoryId(int categoryId) {
    this.categoryId = categoryId;
  }

  public int getType() {
    return type;
  }

  public int getPageType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public int getSold() {
    return sold;
  }

  public void setSold(int sold) {
    this.sold = sold;
  }

  public int getKind() {
    return kind;
  }

  public void setKind(int kind) {
    this.kind = kind;
  }

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public double getQuantity() {
    return quantity;
  }

  public void setQuantity(double quantity) {
    this.quantity = quantity;
  }

  /**
   * This takes an int and stores it in the double quantity field, overwriting any value set
   * through setQuantity.
   */
  public void setProductQuantity(int quantity) {
    this.quantity = quantity;
  }

  public double getPrice() {
    return price;
  }

  public double getPriceBefore() {
    return price;
  }

  public void setPrice(double price) {
    this.price = price;
  }

  public double getPriceAfterDiscount() {
    // The stored discount is used unless it is exactly 0. For example, price 50 with
    // priceAfterDiscount 40 gives 40, while price 50 with priceAfterDiscount 0 gives 50.
    return priceAfterDiscount == 0 ? price : priceAfterDiscount;
  }

  /**
   * Both aliases go through getPriceAfterDiscount, so they apply the same fallback to price.
   */
  public double getPriceAfterDisc() {
    return getPriceAfterDiscount();
  }

  public double getPriceAfter() {
    return getPriceAfterDiscount();
  }

  public void setPriceAfterDiscount(double priceAfterDiscount) {
    this.priceAfterDiscount = priceAfterDiscount;
  }

  public void setPriceAfterDisc(double priceAfterDisc) {
    this.priceAfterDiscount = priceAfterDisc;
  }

  public boolean isLiked() {
    return liked;
  }

  public void setLiked(boolean liked) {
    this.liked = liked;
  }

  public void setFavourite(boolean favourite) {
    this.liked = favourite;
  }

  public int getCommentsNumber() {
    return commentsNum;
  }

  public void setCommentsNum(int commentsNum) {
    this.commentsNum = commentsNum;
  }

  public int getLoversNumber() {
    return likesNum;
  }

  public void setLikesNum(int likesNum) {
    this.likesNum = likesNum;
  }

  public String getCommentsActive() {
    return commentsActive;
  }

  public void setCommentsActive(String commentsActive) {
    this.commentsActive = commentsActive;
  }

  public String getLikesActive() {
    return likesActive;
  }

  public void setLikesActive(String likesActive) {
    this.likesActive = likesActive;
  }

  public void setPostUrl(String postUrl) {
    this.postUrl = postUrl;
  }

  public void setPostFile(String postFile) {
    this.postFile = postFile;
  }

  public void setLocationLat(double locationLat) {
    this.locationLat = locationLat;
  }

  public void setLatitude(double latitude) {
    this.locationLat = latitude;
  }

  public void setLocationLng(double locationLng) {
    this.locationLng = locationLng;
  }

  public void setLongitude(double longitude) {
    this.locationLng = longitude;
  }

  public void setFileText(String fileText) {
    this.fileText = fileText;
  }

  public void setUrlText(String urlText) {
    this.urlText = urlText;
  }

  public void setLocationText(String locationText) {
    this.locationText = locationText;
  }

  public void setImageShow(int imageShow) {
    this.imageShow = imageShow;
  }

  public boolean isSeparator() {
    return separator;
  }

  public void setSeparator(boolean separator) {
    this.separator = separator;
  }

  public Banner getBanner() {
    return banner;
  }

  public void setBanner(Banner banner) {
    this.banner = banner;
  }
}
