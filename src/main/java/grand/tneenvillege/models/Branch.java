/*
 * Holds one branch's contact details, opening hours and map coordinates as plain fields that are
 * filled through setters and read back through getters, with no checks and no derived values.
 */
package grand.tneenvillege.models;

/**
 * A branch with its place on the map. The name is the title.
 */
public class Branch {

  private int id;
  /**
   * Written by setTitle but read only through getName; there is no getTitle, so code that needs
   * the branch name must call getName.
   */
  private String title;
  private String address;
  private String phone1;
  private String phone2;
  /**
   * Latitude and longitude are primitives, so a branch whose coordinates were never set reads 0.0,
   * 0.0 rather than null, and callers cannot tell an unset location from that point.
   */
  private double latitude;
  private double longitude;
  private String mail;
  private String fax;
  /**
   * The opening hours are kept as whatever text the setters received; nothing here parses or
   * compares them.
   */
  private String fromWorking;
  private String toWorking;
  /**
   * These are set apart from phone1 and phone2; nothing links a Whats value to its matching phone,
   * so each pair must be filled separately.
   */
  private String phone1Whats;
  private String phone2Whats;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getPhone1() {
    return phone1;
  }

  public void setPhone1(String phone1) {
    this.phone1 = phone1;
  }

  public String getPhone2() {
    return phone2;
  }

  public void setPhone2(String phone2) {
    this.phone2 = phone2;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public String getMail() {
    return mail;
  }

  public void setMail(String mail) {
    this.mail = mail;
  }

  public String getFax() {
    return fax;
  }

  public void setFax(String fax) {
    this.fax = fax;
  }

  public String getFromWorking() {
    return fromWorking;
  }

  public void setFromWorking(String fromWorking) {
    this.fromWorking = fromWorking;
  }

  public String getToWorking() {
    return toWorking;
  }

  public void setToWorking(String toWorking) {
    this.toWorking = toWorking;
  }

  public String getPhone1Whats() {
    return phone1Whats;
  }

  public void setPhone1Whats(String phone1Whats) {
    this.phone1Whats = phone1Whats;
  }

  public String getPhone2Whats() {
    return phone2Whats;
  }

  public void setPhone2Whats(String phone2Whats) {
    this.phone2Whats = phone2Whats;
  }
}
