package grand.tneenvillege.models;

/**
 * One field of a server-built form: its title, its type, the name its value is sent under,
 * whether it is required, and the select values of a list field.
 */
public class FormField {

  private String title;
  private int type;
  private String fieldName;
  private boolean required;
  private String selectValues;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public void setSelectValue(String selectValue) {
    this.selectValues = selectValue;
  }

  public void setSelectValues(String selectValues) {
    this.selectValues = selectValues;
  }
}
