package unnamed;

/**
 * Receives the value that a control reports.
 */
public interface ValueListener<T> {

    void onValue(T value);
}
