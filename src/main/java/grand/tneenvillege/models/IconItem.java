package grand.tneenvillege.models;

/**
 * A home page icon or slider: a menu entry with an image under sliders/.
 */
public class IconItem extends MenuEntry {

  private String image;

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }
}
