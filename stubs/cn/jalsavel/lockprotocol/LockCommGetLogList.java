// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's log reader (not served by any registry): reads the lock's
// log records with an index after the given one, oldest first, in pages of 5, on the calling thread.
package cn.jalsavel.lockprotocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class LockCommGetLogList extends LockCommand {
    private static final int PAGE = 5;
    private final long after;
    private final int max;

    private LockCommGetLogList(long after, int max) {
        this.after = after;
        this.max = max;
    }

    /**
     * Hands each page to the callback until the lock has no more records, maxCount records were read, or the
     * callback returns true (stop). Called once even when there is nothing to read.
     */
    public static void getLogFromOldest(BleLockConnector connector, short afterIdx, short maxCount,
            IResultCallback callback) {
        long after = afterIdx;
        int read = 0;
        while (true) {
            LockCommGetLogResponse page = (LockCommGetLogResponse) connector.send(
                    new LockCommGetLogList(after, Math.min(PAGE, maxCount - read)));
            read += page.logCount();
            if (page.logCount() > 0) {
                after = page.getLogIndexMax();
            }
            if (callback.getLogs(page) || page.hasMoreLog() == 0 || read >= maxCount) {
                return;
            }
        }
    }

    @Override
    LockCommResponse run(SimDevices.Lock lock) {
        SortedMap<Long, byte[]> tail = lock.logs.tailMap(after + 1);
        List<LockCommGetLogResponse.LogRecord> records = new ArrayList<>();
        for (Map.Entry<Long, byte[]> e : tail.entrySet()) {
            if (records.size() == max) {
                break;
            }
            records.add(new LockCommGetLogResponse.LogRecord(e.getKey(), e.getValue()));
        }
        return new LockCommGetLogResponse(records, tail.size() - records.size());
    }

    public interface IResultCallback {
        /** Returns true to stop reading. */
        boolean getLogs(LockCommGetLogResponse response);
    }
}
