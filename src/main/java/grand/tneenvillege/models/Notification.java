/*
 * Holds one server notification: its id, type, title, details, creation time and optional media
 * references, all stored exactly as the setters receive them.
 */
package grand.tneenvillege.models;

/**
 * A notification from the server, with an optional image, YouTube video and voice clip.
 */
public class Notification {

  private int id;
  private int type;
  private String title;
  private String details;
  private String image;
  /**
   * The creation time is kept as text; nothing here parses or formats it.
   */
  private String created;
  private String video;
  private String voice;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  /**
   * The type is stored but has no getter, so nothing can read it back through this class.
   */
  public void setType(int type) {
    this.type = type;
  }

  public String getTitle() {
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

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public String getCreated() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getVideo() {
    return video;
  }

  public void setVideo(String video) {
    this.video = video;
  }

  public String getVoice() {
    return voice;
  }

  public void setVoice(String voice) {
    this.voice = voice;
  }
}
