/*
 * Stand-in for the host web framework's bridge to its React panels: it keeps the timeframe in
 * epoch milliseconds and tells the panels that it changed.
 */
package rs.zendenix.icmynet.view.framework.client.state;

import com.google.gwt.user.client.Command;

import java.util.ArrayList;
import java.util.List;

public class ReactGwtBridge {

    private static long start;
    private static long end;
    private static final List<Command> listeners = new ArrayList<>();

    public static void timeframeChangeHandler(long start, long end) {
        ReactGwtBridge.start = start;
        ReactGwtBridge.end = end;
        for (Command listener : listeners) {
            listener.execute();
        }
    }

    public static void addListener(Command listener) {
        listeners.add(listener);
    }

    public static long getStart() {
        return start;
    }

    public static long getEnd() {
        return end;
    }
}
