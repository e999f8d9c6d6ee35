// Stand-in for the Bluetooth SDK cn.jalsavel.lockprotocol's date (not served by any registry): a time to the
// second whose text "yyyy-MM-dd HH:mm:ss" sorts in time order, as the app compares it with server dates.
package cn.jalsavel.lockprotocol;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BriefDate {
    final Date date;

    private BriefDate(Date date) {
        this.date = new Date(date.getTime() / 1000 * 1000);
    }

    public static BriefDate fromNature(Date date) {
        return new BriefDate(date);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
