/*
 * Holds the serializable state of one usage session: a random id, start, last and end times, view
 * count, revenue, an igaData string and per-ad event counters. SessionManager creates it through
 * SessionStore, updates it, then sends and discards it. LOCK guards changes to the counter list.
 */
package app.session;

import ad.util.DeviceInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import logging.Logger;

public class Session implements Serializable {
    public static final long serialVersionUID = -2203306871223259269L;
    /**
     * Static, so one monitor serves every instance: adding to or clearing any session's counters
     * blocks the same work on all other sessions.
     */
    public static final Object LOCK = new Object();
    public final UUID uuid = UUID.randomUUID();
    public final long startTime = DeviceInfo.getCurrentTime();
    public final List<NetworkEvent> counters = new ArrayList<NetworkEvent>();
    public long lastTime = startTime;
    /**
     * -1 means no end time; duration code then falls back to lastTime.
     */
    public long endTime = -1;
    public int viewCount = 0;
    public float revenue = 0F;
    public String igaData = "";

    public void clearCounters() {
        try {
            synchronized (LOCK) {
                this.counters.clear();
            }

        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }

    }

    public void setRevenue(float revenue) {
        this.revenue = revenue;
    }

    /**
     * Increments every counter with this ad id and event code, and adds a new counter with count 1
     * only if none matched. With (7, X, 2) stored, addEvent(7, X) gives count 3, while addEvent(8,
     * X) appends (8, X, 1).
     */
    public void addEvent(int adId, AnalyticsEvent eventType) {
        try {
            synchronized (LOCK) {
                NetworkEvent networkEvent = null;
                for (NetworkEvent event : counters) {
                    if (event.getAdId() == adId && event.getEventCode() == eventType.getCode()) {
                        event.setCount(event.getCount() + 1);
                        networkEvent = event;
                    }
                }
                if (networkEvent == null) {
                    this.counters.add(new NetworkEvent(adId, eventType.getCode(), 1));
                }
            }

        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setIgaData(String igaData) {
        this.igaData = igaData;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getIgaData() {
        return igaData;
    }

    public long getLastTime() {
        return lastTime;
    }

    /**
     * Returns the live list, not a copy; the lock is held only while the reference is read.
     */
    public List<NetworkEvent> getCounters() {
        synchronized (LOCK) {
            return counters;
        }

    }

    public UUID getUuid() {
        return uuid;
    }

    public float getRevenue() {
        return revenue;
    }

    public int getViewCount() {
        return viewCount;
    }


}
