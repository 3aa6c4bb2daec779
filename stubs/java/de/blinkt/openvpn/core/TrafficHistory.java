/*
 * Replacement for the OpenVPN engine library's traffic history: records the byte-count reports
 * (totals in and out) and gives the difference between the newest and an earlier one.
 */
package de.blinkt.openvpn.core;

import java.util.ArrayDeque;

public class TrafficHistory {
    public static final class TrafficDatapoint {
        final long in;
        final long out;

        public TrafficDatapoint(long in, long out) {
            this.in = in;
            this.out = out;
        }
    }

    public static final class LastDiff {
        private final long in;
        private final long out;

        LastDiff(long in, long out) {
            this.in = in;
            this.out = out;
        }

        public long getIn() {
            return in;
        }

        public long getOut() {
            return out;
        }
    }

    /** The newest two reports, which are all that getLastDiff reads. */
    private final ArrayDeque<TrafficDatapoint> points = new ArrayDeque<>();

    synchronized void add(long in, long out) {
        points.addLast(new TrafficDatapoint(in, out));
        if (points.size() > 2) points.removeFirst();
    }

    /**
     * The newest report less the given point, or less the report before it when the point is null
     * (less zero when there is only one); null when nothing was recorded.
     */
    public synchronized LastDiff getLastDiff(TrafficDatapoint point) {
        if (points.isEmpty()) return null;
        final TrafficDatapoint newest = points.getLast();
        final TrafficDatapoint base = point != null ? point
                : points.size() > 1 ? points.getFirst() : new TrafficDatapoint(0, 0);
        return new LastDiff(newest.in - base.in, newest.out - base.out);
    }
}
