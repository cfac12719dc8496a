package grand.tneenvillege.models;

/**
 * A partner in the partners grid. A placeholder fills the last row and is drawn invisible.
 */
public class Partner {

  private int id;
  private String name;
  private String logo;
  private boolean placeholder;

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLogo() {
    return logo;
  }

  public void setLogo(String logo) {
    this.logo = logo;
  }

  public boolean isPlaceholder() {
    return placeholder;
  }

  public void setPlaceholder(boolean placeholder) {
    this.placeholder = placeholder;
  }
}
