package grand.tneenvillege;

/**
 * Text starts empty rather than null, and only setText changes it.
 */
public class TextHolder {

  private String text = "";

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setTextSilently(String text) {
    // Does not change the stored text.
  }
}
