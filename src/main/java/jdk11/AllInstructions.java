/*
 * Lazily resolves a constant for m by invoking a bootstrap handle, the way the JVM links a dynamic
 * constant. Four Linkage cells hold, by index, the outer constant, its bootstrap handle, the
 * nested argument constant and that constant's bootstrap handle. Each resolver fills its cell once
 * with either the value or the LinkageError, and every later call replays that outcome.
 */
package jdk11;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import unnamed.ArgumentHandleOwner;
import unnamed.HandleOwner;

public class AllInstructions {

  public Object m() {
    return nameConstant();
  }

  private static Object nameConstant() {
    // A null cell has not been resolved yet. Racing threads may both resolve it, and keep decides
    // whose result is stored.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Arguments evaluate left to right, so the bootstrap handle is resolved before the nested
        // constant. A LinkageError from either of them, or from constant, is caught below and
        // cached in cell 0.
        linked =
            Linkage.keep(
                0,
                Linkage.constant(
                    handleFieldMethod(),
                    MethodHandles.lookup(),
                    "name",
                    Object.class,
                    argumentNameConstant()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // Rethrows a cached error on every call, so a failed resolution is never retried.
    return linked.get();
  }

  private static MethodHandle handleFieldMethod() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        HandleOwner.class,
                        "handleField",
                        handleFieldType()),
                null);
      } catch (ReflectiveOperationException error) {
        // A reflective lookup failure becomes the matching LinkageError, so it is cached and
        // rethrown like any other linkage failure.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType handleFieldType() {
    // findStatic needs this exact type: one Object parameter and an Object result.
    return MethodType.methodType(Object.class, Object.class);
  }

  private static Object argumentNameConstant() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                Linkage.constant(
                    argumentHandleNameGetter(), MethodHandles.lookup(), "argumentName", Object.class),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return linked.get();
  }

  private static MethodHandle argumentHandleNameGetter() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // The getter handle takes no arguments and returns the static field's current value.
        linked =
            Linkage.keep(
                3,
                MethodHandles.lookup()
                    .findStaticGetter(
                        ArgumentHandleOwner.class,
                        "argumentHandleName",
                        Object.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(3, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  // Caches each resolved constant or its linkage error once per cell, so later lookups repeat the same outcome.
  private static final class Linkage {
    /**
     * Holds one slot per resolver, indices 0 to 3; a slot stays null until its first outcome is
     * kept.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    // The first result stored in a cell wins; every caller gets that one back.
    static Linkage keep(int cell, Object value, LinkageError error) {
      // Succeeds only while the slot is null. The read-back gives a losing thread the winner's
      // Linkage, and its own result is dropped.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Rejects a bootstrap handle that has fewer than two parameters or whose first parameter
        // is not Lookup, before invoking it.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        // Arguments arrive as lookup, name, type, then extras, so index 2 is the requested class.
        // The identity handle casts the bootstrap result to it, and a mismatch raises
        // ClassCastException, which is wrapped below.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    // Maps a reflective failure to the linkage error the JVM would raise for the same problem.
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }

      // Later checks override this default. For example, ClassNotFoundException stays
      // IncompatibleClassChangeError, while a NoSuchFieldException with no cause becomes
      // NoSuchFieldError with the exception itself as its cause.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
