package grand.tneenvillege.models;

/**
 * A comment on an item. The date is the created time and the image is the attached file
 * (under comments/, empty when there is none).
 */
public class Comment {

  private String name;
  private String comment;
  private String created;
  private String attach;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getDate() {
    return created;
  }

  public void setCreated(String created) {
    this.created = created;
  }

  public String getImage() {
    return attach;
  }

  public void setAttach(String attach) {
    this.attach = attach;
  }
}
