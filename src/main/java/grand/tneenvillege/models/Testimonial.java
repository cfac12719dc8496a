package grand.tneenvillege.models;

/**
 * What a partner said about us: a partner with a note, as shown one at a time (and in the strip).
 */
public class Testimonial extends Partner {

  private String note;

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }
}
