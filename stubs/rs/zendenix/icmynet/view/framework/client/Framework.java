/*
 * Stand-in for the host web framework's global state: the timeframe that the host page sets.
 */
package rs.zendenix.icmynet.view.framework.client;

import java.util.Date;

public class Framework {

    private static final State state = new State();

    public static State getState() {
        return state;
    }

    public static class State {

        private Timeframe timeframe;

        public Timeframe getTimeframe() {
            return timeframe;
        }

        public void setTimeframe(Timeframe timeframe) {
            this.timeframe = timeframe;
        }
    }

    public static class Timeframe {

        private final Date start;
        private final Date end;

        public Timeframe(Date start, Date end) {
            this.start = start;
            this.end = end;
        }

        public Date getStart() {
            return start;
        }

        public Date getEnd() {
            return end;
        }
    }
}
