/*
 * Keeps one process-wide session store and the current session in static fields, and drives their
 * life cycle. startSessionManager loads the saved store from a private file, or makes an empty
 * one, then appends a fresh current session. The add and update methods start it lazily, change
 * the current session and save the whole store again through a serial task. sendAllSessions later
 * uploads the other stored sessions through independent tasks whose success callbacks clear
 * counters, clear igaData or remove the session. sessionLock guards the store and listLock the
 * counter lists.
 */
package app.session;

import android.content.Context;
import android.os.AsyncTask;

import ad.util.CacheFiles;
import ad.util.DeviceInfo;
import ad.util.SessionSaveTask;
import ad.util.Validator;
import ad.analytics.AdManager;
import app.filter.CategoryFetchTask;
import app.model.PreferenceStore;
import app.task.AppInstallTask;
import app.task.CategoryTask;
import app.task.IgaAnalyticsTask;
import app.task.NetworkTrackerTask;
import app.task.SendCategoryTask;
import app.task.SendSessionDetailsTask;

import exceptions.AdException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import logging.Logger;

public class SessionManager {
    public static final AtomicBoolean started = new AtomicBoolean(false);
    public static SessionStore sessionStore = null;
    public static final Object sessionLock = new Object();
    public static final Object listLock = new Object();

    /**
     * Receives new revenue, igaData and events; sendSession refuses to send this session.
     */
    public static Session currentSession = null;
    public static AppInstallTask appInstallTask = null;
    public static CategoryFetchTask fetchCategoryTask = null;
    public static CategoryTask getCategoryTask = null;

    public static Object getListLock() {
        return listLock;
    }

    /**
     * Builds the upload payload. s_d is the end time when set, else the last time, minus the start
     * time. With start 1000, last 5000 and end -1, s_d is 4000; with end 6000 it is 5000. A
     * failing put is logged, and the partly filled object is still returned.
     */
    public static JSONObject buildSessionJson(Session session) {
        JSONObject sessionJson = new JSONObject();

        try {
            long lastActivityTime = session.getEndTime() != -1 ? session.getEndTime() : session.getLastTime();

            sessionJson.put("s_id", session.getUuid().toString());
            sessionJson.put("s_ct", session.getStartTime());
            sessionJson.put("s_lt", session.getLastTime());
            sessionJson.put("s_et", session.getEndTime());
            sessionJson.put("s_d", lastActivityTime - session.getStartTime());
            sessionJson.put("s_tvc", session.getViewCount());
            sessionJson.put("s_pe", session.getRevenue());

        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
        return sessionJson;
    }


    public static void startAppInstall(Context context) {
        // Runs only while the preference flag is unset. A task that is still pending or running is
        // not duplicated, while a finished or absent one is replaced by a new task.
        if (!PreferenceStore.getInstance().isAppInstallTrackerFired()) {
            if (appInstallTask != null && (appInstallTask.getStatus() == AsyncTask.Status.RUNNING || appInstallTask.getStatus() == AsyncTask.Status.PENDING)) {
                Logger.debug("Cancel Task : appInstallTask Already Running");
            } else {
                appInstallTask = new AppInstallTask(context);
                appInstallTask.runSerial();
            }
        }

    }

    /**
     * Adds to the running total rather than replacing it: 2.5 then 1.0 leaves revenue 3.5.
     * Starting first ensures currentSession is not null; the activity time is then stamped and the
     * store saved.
     */
    public static void addRevenue(Context context, float revenue) {

        if (!isStarted()) {
            startSessionManager(context);
        }
        Logger.debug("updating total revenue by : " + revenue + "...");
        SessionManager.currentSession.setRevenue(SessionManager.currentSession.getRevenue() + revenue);
        SessionManager.currentSession.setLastTime(DeviceInfo.getCurrentTime());
        persistSessions(context);
    }

    public static void removeSession(Context context, Session session) {
        removeSessionFromStore(context, session);
    }

    /**
     * Replaces the current session's igaData outright and stamps the activity time before saving.
     */
    public static void updateIgaData(Context context, String igaData) {

        if (!isStarted()) {
            startSessionManager(context);
        }
        Logger.debug("updating iga data...");
        SessionManager.currentSession.setIgaData(igaData);
        SessionManager.currentSession.setLastTime(DeviceInfo.getCurrentTime());
        persistSessions(context);

    }
    /**
     * adId must parse as a decimal int. Otherwise NumberFormatException is caught and logged and
     * no counter changes, but the store is still saved.
     */
    public static void addEvent(Context context, String adId, AnalyticsEvent eventType) {

        if (!isStarted()) {
            startSessionManager(context);
        }

        try {
            synchronized (listLock) {
                SessionManager.currentSession.addEvent(Integer.parseInt(adId), eventType);
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }

        persistSessions(context);
    }

    public static void resetCounters(Context context, List<NetworkEvent> counters) {
        resetMatchingCounters(context, counters);
    }

    /**
     * Reads the field once, so the null check and the call see the same session; the result is
     * null before startSessionManager has run.
     */
    public static UUID getSessionId() {
        Session session = currentSession;
        return session != null ? session.getUuid() : null;
    }

    public static void loadSession(Context context) {
        Logger.debug("reading session-details...");

        ObjectInputStream ois = null;
        // Cleared first so that any failure leaves the store null, which startSessionManager then
        // replaces with an empty store.
        sessionStore = null;
        // an unreadable file is deleted only after the stream has been closed
        boolean deleteSavedSession = false;
        try {
            FileInputStream is = context.openFileInput("savedTellalinSession");
            ois = new ObjectInputStream(is);
            sessionStore = (SessionStore) ois.readObject();

        } catch (FileNotFoundException e) {
            // A missing file only logs; there is nothing to delete.
            Logger.debug("no existing session found!");
        } catch (ClassNotFoundException e) {
            Logger.debug("serialization class mismatch ... deleting old file !!");
            deleteSavedSession = true;
        } catch (OptionalDataException e) {
            Logger.debug("Optional data issue ... deleting old file !!");
            deleteSavedSession = true;
        } catch (StreamCorruptedException e) {
            Logger.debug("Stream data issue ... deleting old file !!");
            deleteSavedSession = true;
        } catch (Throwable e) {
            // Any other error, such as InvalidClassException after serialVersionUID changes, also
            // leads to deletion, so the next start begins with an empty store.
            Logger.debug("Exception ... will try again !!");
            deleteSavedSession = true;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (deleteSavedSession) {
            CacheFiles.deleteFile("savedTellalinSession");
        }
    }

    /**
     * Needs a loaded store. ArrayList.remove uses equals, which Session does not override, so only
     * this exact instance is removed; the store is then saved.
     */
    public static void removeSessionFromStore(Context context, Session session) {
        synchronized (sessionLock) {
            Logger.debug("removing session with id: " + session.getUuid());
            sessionStore.getSessions().remove(session);
            persistSessions(context);
        }
    }

    /**
     * Clears every stored session whose counter list equals the given one. List.equals compares
     * element by element, and an ArrayList compared with itself is always equal, so the session
     * that supplied the list is matched. The store is saved once per match. A null store or list
     * does nothing.
     */
    public static void resetMatchingCounters(Context context, List<NetworkEvent> counters) {
        try {
            synchronized (sessionLock) {
                if ((sessionStore == null) || (counters == null)) {
                    return;
                }
                synchronized (listLock) {
                    for (Session session : sessionStore.getSessions()) {
                        if (counters.equals(session.getCounters())) {
                            session.clearCounters();
                            persistSessions(context);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Saves the whole store, not one session, through a serial SessionSaveTask given the store
     * reference current at call time.
     */
    public static void persistSessions(Context context) {
        SessionSaveTask saveSession = new SessionSaveTask(context, sessionStore);
        saveSession.runSerial();
    }

    /**
     * Uploads one session through independent tasks: counters, igaData when usable, then session
     * details. Each success acts only on its own part, so a failed counter upload does not stop
     * removal once the details upload succeeds. The current session is skipped so it keeps
     * collecting.
     */
    public static void sendSession(Context context, final Session session) throws AdException {
        if (session == currentSession) {
            Logger.error("Active Session");
            return;
        }
        try {
            synchronized (listLock) {
                // The session's own list object is passed on, so on success resetCounters matches
                // at least this session.
                final List<NetworkEvent> list = session.getCounters();
                NetworkTrackerTask networkTrackerTask = new NetworkTrackerTask(context, list, new NetworkTrackerTask.NetworkResultListener() {
                    @Override
                    public void onFailure(String error) {
                        Logger.warn(error);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        try {
                            // The session lock is taken before the list lock, in the same order as the senders.
                            synchronized (sessionLock) {
                                synchronized (getListLock()) {
                                    // Java monitors are reentrant, so when resetMatchingCounters
                                    // takes these locks again it does not block this thread.
                                    resetCounters(context, list);
                                }
                            }
                        } catch (Throwable e) {
                            Logger.printStackTrace(e);
                        }
                    }
                });
                networkTrackerTask.runSerial();
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }

        if (Validator.isUsable(session.getIgaData())) {
            // Same duration rule as s_d in buildSessionJson.
            long sessionDuration = (session.getEndTime() != -1 ? session.getEndTime() : session.getLastTime()) - session.getStartTime();
            IgaAnalyticsTask igaTracker = new IgaAnalyticsTask(context, session.getIgaData(), sessionDuration, new IgaAnalyticsTask.IgaResultListener() {
                @Override
                public void onFailure(String error) {
                    Logger.warn(error);
                }

                @Override
                public void onSuccess(Void result) {
                    try {
                        // Empties igaData so a later send skips this upload; this callback does
                        // not save the store.
                        session.setIgaData("");
                    } catch (Exception e) {
                    }
                }
            });
            igaTracker.runSerial();
        }
        // The JSON is built at this call, before the other uploads finish, so it reflects the
        // session as it stands now.
        SendSessionDetailsTask sessionTask = new SendSessionDetailsTask(context, buildSessionJson(session), new SendSessionDetailsTask.ResultDelegate() {
            @Override
            public void onFailure(String error) {
                Logger.warn(error);
            }

            @Override
            public void onSuccess(Void result) {
                // Only success removes the session, and removal also saves the store; on failure
                // the session stays stored for a later sendAllSessions.
                SessionManager.removeSession(context, session);
            }
        });
        sessionTask.runSerial();

    }

    public static boolean isStarted() {
        return started.get();
    }

    /**
     * Sends each stored session while holding sessionLock. sendSession skips the current one, and
     * errors are logged per session so the rest still go out.
     */
    public static void sendAllSessions(Context context) {
        Logger.debug("sending session data...");
        synchronized (sessionLock) {
            if ((sessionStore == null) || (sessionStore.getSessions() == null) || (sessionStore.getSessions().size() == 0)) {
                Logger.debug("session data not found");
                return;
            }
            Logger.debug("total sessions to send: " + sessionStore.getSessions().size());
            for (Session session : sessionStore.getSessions()) {
                try {
                    sendSession(context, session);
                } catch (Throwable e) {
                    Logger.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Checks two separate schedules in turn: a category fetch every getCategoryFetchInterval
     * seconds and a refresh every getRefreshRateInDays days. A value of 0 or less turns a schedule
     * off. Nothing runs while GDPR restriction is reported, and any error is logged.
     */
    public static void fetchCategoriesIfDue(final Context context) {
        try {


            if (AdManager.getInstance().getConsentInfo().isGDPRRestricted()) {
                Logger.debug("User data access restricted. Will not start category fetch!");
                return;
            }
            long lastCategoryFetch = System.currentTimeMillis() - PreferenceStore.getInstance().getLastCategoryFetchedAt();
            // Elapsed time in whole seconds. A last fetch 7,200,000 ms ago gives 7200, which is
            // due with an interval of 3600. The test is strict, so exactly 3600 is not due.
            long secondsSinceLastFetch = lastCategoryFetch / 1000;
            if (PreferenceStore.getInstance().getCategoryFetchInterval() > 0 && secondsSinceLastFetch > PreferenceStore.getInstance().getCategoryFetchInterval()) {
                if (getCategoryTask != null && (getCategoryTask.getStatus() == AsyncTask.Status.RUNNING || getCategoryTask.getStatus() == AsyncTask.Status.PENDING)) {
                    Logger.debug("Cancel Task : getCategory Already Running");
                    // a running task also skips the refresh check below
                    return;
                } else {
                    getCategoryTask = new CategoryTask(context, new CategoryTask.StringResultListener() {
                        @Override
                        public void onFailure(String error) {
                            Logger.error(error);
                        }

                        @Override
                        public void onSuccess(String jsonData) {
                            // The fetched data is sent on, and the timestamp moves only when that
                            // send succeeds, so a failure at either step leaves the fetch due on
                            // the next call.
                            new SendCategoryTask(context, jsonData, new SendCategoryTask.CategoryResultListener() {
                                @Override
                                public void onFailure(String error) {
                                    Logger.error(error);
                                }

                                @Override
                                public void onSuccess(Void result) {
                                    PreferenceStore.getInstance().setLastCategoryFetchedAt(System.currentTimeMillis());
                                }
                            }).runSerial();
                        }
                    });
                    getCategoryTask.runSerial();
                }
            } else {
                Logger.debug("category last get at :" + secondsSinceLastFetch);
            }

            long total = System.currentTimeMillis() - PreferenceStore.getInstance().getLastCategoryFetched();
            // Whole days since the last refresh at 86,400,000 ms per day: 8.5 days becomes 8,
            // which is due with a rate of 7 because the test is >=.
            long days = total / (1000 * 60 * 60 * 24);
            if (PreferenceStore.getInstance().getRefreshRateInDays() > 0 && days >= PreferenceStore.getInstance().getRefreshRateInDays()) {
                if (fetchCategoryTask != null && (fetchCategoryTask.getStatus() == AsyncTask.Status.RUNNING || fetchCategoryTask.getStatus() == AsyncTask.Status.PENDING)) {
                    Logger.debug("Cancel Task : fetchCategory Already Running");
                    return;
                } else {
                    fetchCategoryTask = new CategoryFetchTask(context, new CategoryFetchTask.ResultDelegate() {
                        @Override
                        public void onFailure(String error) {
                            Logger.error(error);
                        }

                        @Override
                        public void onSuccess(String result) {
                            // Only success stamps the time, so a failed refresh is tried again on
                            // the next call.
                            PreferenceStore.getInstance().setLastCategoryFetched(System.currentTimeMillis());
                        }
                    });
                    fetchCategoryTask.runSerial();
                }
            } else {
                Logger.debug("category last get at days:" + days);
            }

        } catch (Throwable e) {
            Logger.error("Could not start category fetch", e);
        }
    }

    /**
     * Each successful start appends a new current session to the loaded store, so sessions from
     * earlier runs remain behind it for sendAllSessions.
     */
    public static void startSessionManager(Context context) {
        Logger.debug("starting session manager...");
        // This is a quick exit. Started is set only once the session exists, so a caller that
        // sees it set also sees currentSession.
        if (started.get()) {
            return;
        }
        // Callers that lose the race wait here for the session, and then find it started.
        synchronized (sessionLock) {
            if (started.get()) {
                return;
            }
            // Replaces sessionStore with the saved store, or with null.
            loadSession(context);
            if (sessionStore == null) {
                Logger.debug("creating new session details...");
                sessionStore = new SessionStore();
            }
            Logger.debug("creating new session data...");
            currentSession = sessionStore.createSession();
            started.set(true);
            // Saves at once so the new session is handed to the save task even if no event
            // follows.
            persistSessions(context);

        }
    }


}
