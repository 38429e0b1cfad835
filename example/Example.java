import jdk11.AllInstructions;
import jdk8.ArtificialStructures;

public class Example {

  public static void main(String[] args) {
    // The method type is printed before the calls, so it appears even when both fail.
    System.out.println(ArtificialStructures.methodType());
    Error first = call();
    Error second = call();
    // The kept error is rethrown, so both calls see one instance.
    System.out.println("same instance: " + (first == second));
  }

  /**
   * Returns the error m throws, or null when m completes normally.
   */
  private static Error call() {
    try {
      new AllInstructions().m();
      return null;
    } catch (Error error) {
      System.out.println(error);
      return error;
    }
  }
}
