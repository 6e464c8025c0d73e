/*
 * Half-open interval [timeBegin, timeEnd) with a step, changed in place.
 */
package jalvaza.common.container;

public class ValuesRange {

    public long timeBegin;
    public long timeEnd;

    public long timeDelta;

    public ValuesRange(long b, long e) {
        timeBegin = b;
        timeEnd = e;
        timeDelta = 1;
    }

    public ValuesRange(long b, long e, long delta) {
        timeBegin = b;
        timeEnd = e;
        timeDelta = delta;
    }

    /**
     * Integer step count: 0 to 25 with delta 10 gives 2, and delta 0 throws ArithmeticException.
     */
    public long getSize() {
        return (timeEnd - timeBegin) / timeDelta;
    }

    public long getTimeSpan() {
        return timeEnd - timeBegin;
    }

    /**
     * Shifts by the smaller of timeBegin and time: begin 100 with time 150 shifts by 100, so begin
     * stops at 0.
     */
    public void setZero(long time) {
        final long zero = Math.min(timeBegin, time);
        timeBegin -= zero;
        timeEnd -= zero;
    }

    public void add(long time) {
        if (0 <= time) {
            timeBegin += time;
            timeEnd += time;
        }
    }

    public void alignDelta() {
        // align to fit delta
        timeBegin = (timeBegin / timeDelta) * timeDelta;
        timeEnd = (timeEnd / timeDelta) * timeDelta;
    }

    @Override
    public String toString() {
        return "[" + timeBegin + ", " + timeEnd + ")" + " timeDelta: " + timeDelta;
    }
}
