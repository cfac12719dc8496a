package grand.tneenvillege.models;

/**
 * An advert banner from the "setting" response. A banner with an empty link opens the page
 * given by its type, type id and style type; otherwise the link opens outside the app.
 * The image is the icon (under admin/img/), the url is the link, and the target name, type
 * and id are the title, type and type id.
 */
public class Banner {

  private int id;
  private String link;
  private String icon;
  private String title;
  private String details;
  private int type;
  private int typeId;
  private int styleType;

  public void setId(int id) {
    this.id = id;
  }

  public String getLink() {
    return link;
  }

  public String getUrl() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getImage() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public String getTitle() {
    return title;
  }

  public String getName() {
    return title;
  }

  public String getTargetName() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDetails() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public int getTargetType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getTargetId() {
    return typeId;
  }

  public void setTypeId(int typeId) {
    this.typeId = typeId;
  }

  public int getStyleType() {
    return styleType;
  }

  public void setStyleType(int styleType) {
    this.styleType = styleType;
  }
}
