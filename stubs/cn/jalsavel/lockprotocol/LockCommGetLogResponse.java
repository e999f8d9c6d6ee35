// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's log page (not served by any registry).
package cn.jalsavel.lockprotocol;

import java.util.List;

public class LockCommGetLogResponse extends LockCommResponse {
    private final List<LogRecord> records;
    private final int more;

    LockCommGetLogResponse(List<LogRecord> records, int more) {
        super(0, new byte[0]);
        this.records = records;
        this.more = more;
    }

    public int logCount() {
        return records.size();
    }

    /** Records still on the lock after this page. */
    public int hasMoreLog() {
        return more;
    }

    public long getLogIndexMin() {
        return records.isEmpty() ? 0 : records.get(0).idx;
    }

    public long getLogIndexMax() {
        return records.isEmpty() ? 0 : records.get(records.size() - 1).idx;
    }

    public List<LogRecord> getLogRecord() {
        return records;
    }

    public static class LogRecord {
        private final long idx;
        private final byte[] bytes;

        LogRecord(long idx, byte[] bytes) {
            this.idx = idx;
            this.bytes = bytes;
        }

        public long getIdx() {
            return idx;
        }

        public byte[] getLogBytes() {
            return bytes;
        }
    }
}
