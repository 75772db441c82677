/*
 * Reply handler for a shell command. It logs every reply line with its id and counts it, and for
 * id 158 it also adds the line's pieces to the set the caller passed in.
 */
package unnamed;

import java.util.Arrays;
import java.util.Set;

public final class CommandResponseHandler extends CommandBase {
    public final Set received;

    public CommandResponseHandler(final int id, final boolean flag, final String[] commands, final Set received) {
        super(id, flag, commands);
        this.received = received;
    }

    @Override
    public void handleReply(final int id, final String line) {
        // reply 158 carries space-separated entries to collect
        if (id == 158) {
            // Splits on single spaces, so two spaces in a row give an empty-string entry: "a  b"
            // adds "a", "" and "b". The set keeps one copy of any repeat, and a null set or line
            // fails here.
            this.received.addAll(Arrays.asList(line.split(" ")));
        }
        ShellLog.log("Command", "ID: " + id + ", " + line);
        ++this.outputCount;
    }
}
