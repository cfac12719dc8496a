package grand.tneenvillege.models;

/**
 * A partner with a note, as shown one at a time (and in "said about us").
 */
public class Partner2 {

  private int id;
  private String name;
  private String note;
  private String logo;

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public String getLogo() {
    return logo;
  }

  public void setLogo(String logo) {
    this.logo = logo;
  }
}
