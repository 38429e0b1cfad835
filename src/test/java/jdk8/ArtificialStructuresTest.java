/*
 * Checks that ArtificialStructures.methodType() equals the method type int(int).
 */
package jdk8;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.invoke.MethodType;
import org.junit.jupiter.api.Test;

class ArtificialStructuresTest {

  @Test
  void methodTypeIsIntToInt() {
    assertEquals(MethodType.methodType(int.class, int.class), ArtificialStructures.methodType());
  }
}
