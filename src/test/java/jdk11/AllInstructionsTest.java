/*
 * Checks two behaviours of AllInstructions. Calling m() a second time rethrows the very same
 * BootstrapMethodError. The nested Linkage class, reached through reflection, turns reflective
 * failures into linkage errors, and its constant method rejects bootstrap handles of the wrong
 * shape.
 */
package jdk11;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class AllInstructionsTest {

  @Test
  void failedConstantKeepsFailingWithTheSameError() {
    // Two separate instances are used, so assertSame shows the failed result is kept beyond one
    // object.
    BootstrapMethodError first = assertThrows(BootstrapMethodError.class, new AllInstructions()::m);
    assertSame(first, assertThrows(BootstrapMethodError.class, new AllInstructions()::m));
  }

  @Test
  void linkageRules() throws Exception {
    Class<?> linkage = Class.forName("jdk11.AllInstructions$Linkage");
    Method failure = linkage.getDeclaredMethod("failure", ReflectiveOperationException.class);
    Method constant = linkage.getDeclaredMethod("constant", MethodHandle.class, Object[].class);
    failure.setAccessible(true);
    constant.setAccessible(true);

    assertSame(
        NoSuchMethodError.class, failure.invoke(null, new NoSuchMethodException()).getClass());
    assertSame(NoSuchFieldError.class, failure.invoke(null, new NoSuchFieldException()).getClass());
    assertSame(
        IllegalAccessError.class, failure.invoke(null, new IllegalAccessException()).getClass());
    // When the cause is already a LinkageError, failure returns that cause itself instead of a new
    // error.
    LinkageError cause = new NoClassDefFoundError();
    assertSame(cause, failure.invoke(null, new ReflectiveOperationException(cause)));

    // Both bootstraps would accept these arguments, so only the shape rule can reject them.
    Object[] arguments = {MethodHandles.lookup(), "name", Object.class};
    // A lone varargs Object[] parameter collects every argument into one array.
    MethodHandle oneParameter =
        MethodHandles.identity(Object[].class).asVarargsCollector(Object[].class);
    // Three Object parameters, the first not a Lookup; identity returns the first argument.
    MethodHandle objectFirst =
        MethodHandles.dropArguments(
            MethodHandles.identity(Object.class), 1, Object.class, Object.class);
    for (MethodHandle bootstrap : new MethodHandle[] {oneParameter, objectFirst}) {
      // Method.invoke wraps what constant throws, so getCause exposes the BootstrapMethodError.
      InvocationTargetException thrown =
          assertThrows(
              InvocationTargetException.class, () -> constant.invoke(null, bootstrap, arguments));
      assertSame(BootstrapMethodError.class, thrown.getCause().getClass());
    }
  }
}
