// Stand-in for javatests.TestSupport, a test helper shipped with Jython's test sources (not served by any registry).
package javatests;

/** Test helpers. */
public class TestSupport {
    /** Thrown where code reaches a state it holds to be impossible. */
    public static class AssertionError extends RuntimeException {
        public AssertionError(String message) {
            super(message);
        }
    }
}
