package unnamed;

/**
 * Public so a lookup from package jdk11 can find handleField.
 */
public class HandleOwner {

  // Looked up from jdk11.AllInstructions as the bootstrap of its "name" constant.
  public static Object handleField(Object value) {
    return value;
  }
}
