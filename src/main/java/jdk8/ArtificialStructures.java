/*
 * Exposes the method type of a function taking and returning int.
 */
package jdk8;

import java.lang.invoke.MethodType;

public class ArtificialStructures {

  public static MethodType methodType() {
    return intMethodType();
  }

  private static MethodType intMethodType() {
    return MethodType.methodType(int.class, int.class);
  }
}
