// Counter of one event for one ad network; kept in Session (serialised) and sent by NetworkTrackerTask.
package app.session;

import java.io.Serializable;

/**
 * Only count changes after construction; adId and eventCode are fixed, so a different event needs
 * a new object.
 */
public class NetworkEvent implements Serializable {
    /**
     * Changing this value makes sessions already saved on disk unreadable.
     */
    public static final long serialVersionUID = 1L;

    public final int adId;
    public final String eventCode;
    public int count;

    public NetworkEvent(int adId, String eventCode, int count) {
        this.adId = adId;
        this.eventCode = eventCode;
        this.count = count;
    }

    /**
     * @return the ad network id.
     */
    public int getAdId() {
        return adId;
    }

    /**
     * The code is returned as its canonical (interned) string, so it still compares with == to the
     * event constants after the session was read back from disk.
     */
    public String getEventCode() {
        // A null eventCode throws here.
        return eventCode.intern();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
