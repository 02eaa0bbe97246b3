/*
 * A serializable list of sessions, saved and loaded as one object; createSession appends a new
 * session and returns it.
 */
package app.session;

import java.io.Serializable;
import java.util.ArrayList;

public class SessionStore implements Serializable {
    public ArrayList<Session> sessions = new ArrayList<Session>();


    public Session createSession() {
        // Recreates a null list first.
        if(sessions == null) {
            sessions = new ArrayList<Session>();
        }
        sessions.add(new Session());
        return sessions.get(sessions.size() - 1);
    }

    public ArrayList<Session> getSessions() {
        return sessions;
    }
}
