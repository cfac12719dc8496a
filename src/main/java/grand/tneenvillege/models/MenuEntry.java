package grand.tneenvillege.models;

/**
 * One entry of the drawer menu (or a page to open, built from a banner or an icon).
 * The parent id is the menu id (0 for a top-level entry), the page type is the type, the
 * target id is the type id (the id of the content the page shows), the title is the name,
 * the link is the external link (an empty link opens the page in the app), and the divider
 * is the line-before flag (1 draws dividers).
 */
public class MenuEntry {

  private int id;
  private int menuId;
  private String icon;
  private int type;
  private int typeId;
  private int styleType;
  private int lineBefore;
  private String extLink;
  private String name;
  private String details;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getParentId() {
    return menuId;
  }

  public void setMenuId(int menuId) {
    this.menuId = menuId;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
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

  public int getTypeId() {
    return typeId;
  }

  public int getTargetId() {
    return typeId;
  }

  public void setTypeId(int typeId) {
    this.typeId = typeId;
  }

  public void setTargetId(int targetId) {
    this.typeId = targetId;
  }

  public int getStyleType() {
    return styleType;
  }

  public void setStyleType(int styleType) {
    this.styleType = styleType;
  }

  public int getDivider() {
    return lineBefore;
  }

  public void setLineBefore(int lineBefore) {
    this.lineBefore = lineBefore;
  }

  public String getLink() {
    return extLink;
  }

  public String getExtUrl() {
    return extLink;
  }

  public void setExtLink(String extLink) {
    this.extLink = extLink;
  }

  public void setExtUrl(String extUrl) {
    this.extLink = extUrl;
  }

  public String getTitle() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setTitle(String title) {
    this.name = title;
  }

  public void setDetails(String details) {
    this.details = details;
  }
}
