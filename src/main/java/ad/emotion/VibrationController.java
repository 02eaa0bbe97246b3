/*
 * Plays vibration patterns in step with a MediaPlayer's playback position. initialize parses a
 * JSON object that maps playback positions in milliseconds to comma-separated duration lists. It
 * then starts a HandlerThread whose single posted task polls the attached player. When the
 * position is close to a key, the matching pattern plays once and the loop sleeps past it.
 * setMediaPlayer, stop, pause and resume only change shared fields that the loop thread reads.
 */
package ad.emotion;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;

import ad.util.Validator;
import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class VibrationController {
  public static final String TAG = "b0.a";
  
  public Vibrator vibrator;
  
  /**
   * Written by stop, pause and resume on the caller's thread and read by the loop thread, hence
   * volatile.
   */
  public volatile boolean vibrationEnabled = true;
  
  public WeakReference<MediaPlayer> mediaPlayerRef;
  
  public boolean playerAttached = false;
  
  public volatile boolean running = true;
  
  /**
   * Filled in initialize before the thread starts, so the loop sees every entry; after that it is
   * only read.
   */
  public HashMap<Long, long[]> patterns = new HashMap<>();
  
  /**
   * Set by findVibratePosition and read right after it on the loop thread to pick the pattern to
   * play.
   */
  public long vibratePosition;
  
  public final String json;
  
  public final VibrationThread vibrationThread;
  
  /**
   * Returns early, leaving the thread unstarted, when there is no vibrator. A value "0, 200,100"
   * under key "1500" becomes the pattern [0, 200, 100] at 1500 ms, and an entry that
   * Validator.isUsable rejects stays 0. Any parse error, such as a non-numeric key, lands in the
   * catch, and the thread is then never started.
   */
  public void initialize(Context context) {
    this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    if (this.vibrator == null || !this.vibrator.hasVibrator()) {
      Logger.b("Vibrator is not supported by hardware");
      return;
    } 
    try {
      JSONObject patternJson = new JSONObject(this.json);
      Iterator<String> keys = patternJson.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        String jsonPatternList = patternJson.optString(key, "");
        String[] durations = jsonPatternList.split(",");
        if (durations.length > 0) {
          long[] patternMillis = new long[durations.length];
          for (int i = 0; i < durations.length; i++) {
            if (Validator.isUsable(durations[i]))
              patternMillis[i] = Long.parseLong(durations[i].trim()); 
          } 
          this.patterns.put(Long.valueOf(Long.parseLong(key.trim())), patternMillis);
        } 
      } 
      // start must come before startLoop, because getLooper returns a looper only once the thread
      // is running.
      this.vibrationThread.start();
      this.vibrationThread.startLoop();
    } catch (Throwable t) {
      Logger.logException(t);
    } 
  }
  
  public class VibrationThread extends HandlerThread {
    public Handler handler;
    
    public VibrationThread(String name) {
      super(name);
    }
    
    public final void startLoop() {
      if (this.handler == null)
        this.handler = new Handler(getLooper()); 
      this.handler.post(new Runnable() {
            @Override
            public void run() {
              while (running) {
                // While disabled but still running, the outer loop waits 10 ms a turn; pause
                // clears both flags, which ends the loop and the posted task.
                while (vibrationEnabled) {
                  // The sleep is the pattern's total length plus 10 ms, so [0, 200, 100] gives 310
                  // ms and the pattern is not retriggered while it still plays; with no match the
                  // loop sleeps only the base 10 ms.
                  int sum = 10;
                  try {
                    if (vibrator != null && findVibratePosition()) {
                      long[] time = patterns.get(vibratePosition);
                      // A repeat index of -1 plays the pattern once without looping.
                      vibrator.vibrate(time, -1);
                      for (int i = 0; i < time.length; i++)
                        sum = (int)(sum + time[i]); 
                    } 
                    try {
                      Thread.sleep(sum);
                    } catch (Throwable t) {}
                  } catch (Throwable t) {
                    Logger.b(TAG + " thread crash ", t);
                  } 
                } 
                try {
                  Thread.sleep(10);
                } catch (Throwable t) {}
              } 
            }
          });
    }
  }
  
  /**
   * A null player is ignored, keeping any earlier one. The reference is weak, so this controller
   * does not keep the player alive; once the player is collected, findVibratePosition returns
   * false.
   */
  public void setMediaPlayer(MediaPlayer player) {
    if (player != null) {
      this.mediaPlayerRef = new WeakReference<>(player);
      this.playerAttached = true;
    } 
  }
  
  // A pattern fires when playback is within 50 ms of its key position.
  public final boolean findVibratePosition() {
    // With cur at 1030, key 1000 gives a diff of 30 and fires, while key 1100 gives 70 and does
    // not. HashMap key order is unspecified, so when two keys are both within 50 ms either may be
    // chosen.
    try {
      if (this.playerAttached && this.mediaPlayerRef != null && this.mediaPlayerRef.get() != null) {
        int cur = this.mediaPlayerRef.get().getCurrentPosition();
        for (Long value : this.patterns.keySet()) {
          long vibrationPosition = value.longValue();
          long diff = Math.abs(vibrationPosition - cur);
          if (diff <= 50L) {
            this.vibratePosition = vibrationPosition;
            Logger.a(TAG + " vibrate now : cur " + cur + " vibratePos " + vibrationPosition);
            return true;
          } 
        } 
      } 
    } catch (Throwable t) {
      // A player that throws, such as a released one, is detached, so later calls return false
      // until setMediaPlayer is called again.
      Logger.b("MediaPlayer not available", t);
      this.playerAttached = false;
      this.mediaPlayerRef = null;
    } 
    return false;
  }
  
  /**
   * The thread is only created here; initialize starts it.
   */
  public VibrationController(String name, Context context, String json) {
    this.vibrationThread = new VibrationThread(name);
    this.json = json;
  }
  
  public void stop() {
    // stop leaves running set, so the loop task keeps waiting; resume can re-enable it.
    this.vibrationEnabled = false;
    // playerAttached is set again only by setMediaPlayer, so resume alone does not restart
    // vibrating after stop.
    this.playerAttached = false;
    if (this.vibrator != null)
      this.vibrator.cancel(); 
  }
  
  /**
   * Once running is false the posted task returns, but the HandlerThread itself is not quit.
   */
  public void pause() {
    this.vibrationEnabled = false;
    this.running = false;
  }
  
  public void resume() {
    this.vibrationEnabled = true;
  }
}
