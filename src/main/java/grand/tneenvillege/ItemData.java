/*
 * Plain name-and-number pair; value starts at 0 and name stays null until set.
 */
package grand.tneenvillege;

public class ItemData {
  String name;
  double value = 0;

  public String getName() {
    return name;
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public void setName(String name) {
    this.name = name;
  }


}
