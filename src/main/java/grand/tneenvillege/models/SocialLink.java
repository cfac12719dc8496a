package grand.tneenvillege.models;

/**
 * A social media account: its title, its link (shown as the site) and its icon (under
 * admin/img/).
 */
public class SocialLink {

  private String title;
  private String link;
  private String icon;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }
}
