package unnamed;

/**
 * Kept public so code in package jdk11 can reach the field.
 */
public class ArgumentHandleOwner {

  // Its static getter is the bootstrap of the "argumentName" constant in jdk11.AllInstructions.
  public static Object argumentHandleName;
}
