package grand.tneenvillege.models;

/**
 * A partner with a note, as shown one at a time (and in "said about us").
 */
public class Partner2 extends Partner {

  private String note;

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }
}
