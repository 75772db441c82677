/*
 * Checked exception holding only a message; any method that throws it must declare it, and its
 * callers must handle it.
 */
package unnamed;

public class CommandException extends Exception {
    public static final long serialVersionUID = -8713947214162841310L;

    public CommandException(final String message) {
        super(message);
    }
}
