package grand.tneenvillege.models;

/**
 * A question (the title) and its answer (the details). Expanded shows the answer.
 */
public class Faq {

  private int id;
  private String title;
  private String details;
  private boolean expanded;

  public void setId(int id) {
    this.id = id;
  }

  public String getQuestion() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getAnswer() {
    return details;
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }
}
