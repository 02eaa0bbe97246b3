/*
 * Serializes the given session object into an app-private file on a background task. The
 * MODE_PRIVATE flag replaces any earlier save. A shared static lock orders concurrent saves, and
 * any error is only logged.
 */
package ad.util;

import android.content.Context;

import app.session.SessionStore;
import app.task.AsyncRequestTask;
import app.task.HttpRequest;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import ad.analytics.AdManager;
import logging.Logger;

/**
 * Saves the object for the Current Session to a private file
 */
public class SessionSaveTask extends AsyncRequestTask<Void> {
  /**
   * Being static, the lock is shared across every instance, so two saves cannot write the file at
   * the same time.
   */
  public static final Object SESSION_LOCK = new Object();
  public final SessionStore session;
  
  public SessionSaveTask(Context context, SessionStore session) {
    super(context);
    this.session = session;
  }

  @Override
  public Void parseResponse(String response) {
    return null;
  }

  @Override
  public Void doInBackground(Void... params) {
    ObjectOutputStream os = null;
    try {
      synchronized (SESSION_LOCK) {
        Logger.info("saving session-details...");

        // The session object must be serializable. Otherwise writeObject throws and the failure is
        // only logged.
        FileOutputStream fileOutputStream = AdManager.getInstance().getContext().openFileOutput("savedTellalinSession", Context.MODE_PRIVATE);
        os = new ObjectOutputStream(fileOutputStream);
        os.writeObject(session);
        // Flushes the object stream, then forces the data to disk before leaving the lock.
        os.flush();
        fileOutputStream.getFD().sync();
      }
    } catch (Throwable t) {
      Logger.warn("Error saving session-details! ", t);
    } finally {
      if (os != null)
        try {
          os.close();
        } catch (Exception e) {
          Logger.error(e);
        }
    }
    return null;
  }
  
  @Override
  public void onPostExecute(Void result) {
  }

@Override
public String getBaseUrl() {
	return null;
}

@Override
public String getUrlPath() {
	return null;
}

@Override
public HttpRequest getRequest() {
	return null;
}
}
