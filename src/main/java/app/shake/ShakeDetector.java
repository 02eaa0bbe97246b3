/*
 * Turns accelerometer and magnetic-field readings into shake, tilt and heading callbacks on an
 * AdCallback. start registers one listener for the first sensor of each type. Once accelerometer
 * data has arrived, the listener compares new readings with earlier ones on samples more than 100
 * ms apart. Thresholds and minimum intervals are public fields that the string setters overwrite.
 * stop clears the registered flag, so the listener ignores any further events, and then
 * unregisters it.
 */
package app.shake;

import ad.html.AdCallback;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import logging.Logger;
import ad.util.Validator;

import java.util.List;

public class ShakeDetector
{

	public SensorManager sensorManager;
	public float lastX = 0;
	public float lastY = 0;
	public float lastZ = 0;
	/**
	 * Compared with the absolute change in the sum of the three axes between samples; a shake
	 * needs strictly more than this value.
	 */
	public int forceThreshold = 25;
	/**
	 * Minimum milliseconds between two onShake calls.
	 */
	public int shakeIntervalMs = 500;
	/**
	 * Minimum milliseconds between two onTilt calls.
	 */
	public int directionIntervalMs = 200;
	/**
	 * Minimum milliseconds between two heading computations.
	 */
	public int rotationIntervalMs = 100;
	/**
	 * Set from registerListener's result for the accelerometer. The listener returns early while
	 * it is false.
	 */
	public boolean registered = false;
	/**
	 * Null until isAccelerometerAvailable first runs, then cached. isMagnetometerAvailable fills
	 * magnetometerAvailable the same way.
	 */
	public Boolean accelerometerAvailable;
	public Boolean magnetometerAvailable;

	/**
	 * Holds -1 in each slot until a rotation matrix has been computed. After that it is replaced
	 * by a new array on each computation.
	 */
	public float[] orientation = new float[]
			{-1, -1, -1};
	public AdCallback callback;

	public boolean isRunning()
	{
		return registered;
	}

	/**
	 * Does nothing without a SensorManager or an accelerometer, and in that case callback stays
	 * unset and registered stays false. The magnetometer is optional: without it shakes and tilts
	 * still fire, but headings never do.
	 */
	public void start(final Context context, AdCallback listener)
	{
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		if (sensorManager == null)
		{
			return;
		}
		List<Sensor> accelerometerList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (accelerometerList.size() > 0)
		{
			Sensor accelerometerSensor = accelerometerList.get(0);
			registered = sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME);

			List<Sensor> magneticList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticList.size() > 0)
			{
				Logger.debug("Magnetic sensors found");
				Sensor magneticSensor = magneticList.get(0);
				sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_GAME);
			}
			else
			{
				Logger.debug("Magnetic sensors not found");
			}

			callback = listener;
		}
	}


	/**
	 * Non-numeric input is logged and the old value stays.
	 */
	public void setRotationIntervalMs(String rotationInterval)
	{
		try
		{
			if (Validator.isUsable(rotationInterval))
			{
				rotationIntervalMs = Integer.parseInt(rotationInterval);
			}
		}
		catch (Throwable t)
		{
			Logger.printStackTrace(t);
		}
	}

	/**
	 * The two values are parsed separately, so a bad force string still lets the interval update.
	 */
	public synchronized void setForceAndShakeInterval(String force, String shakeInterval)
	{
		try
		{
			if (Validator.isUsable(force))
			{
				forceThreshold = Integer.parseInt(force);
			}
		}
		catch (Throwable t)
		{
			Logger.printStackTrace(t);
		}

		try
		{
			if (Validator.isUsable(shakeInterval))
			{
				shakeIntervalMs = Integer.parseInt(shakeInterval);
			}
		}
		catch (Throwable t)
		{
			Logger.printStackTrace(t);
		}
	}


	public synchronized void setDirectionIntervalMs(String directionInterval)
	{
		try
		{
			if (Validator.isUsable(directionInterval))
			{
				directionIntervalMs = Integer.parseInt(directionInterval);
			}
		}
		catch (Throwable t)
		{
			Logger.printStackTrace(t);
		}
	}


	/**
	 * Caches the first answer. A null context caches false for good, and later calls with a
	 * context do not check again. A null SensorManager returns false without caching. It also
	 * replaces the sensorManager field that stop uses.
	 */
	public boolean isMagnetometerAvailable(Context context)
	{
		if(magnetometerAvailable==null)
		{
			if (context != null)
			{
				sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

				if (sensorManager == null)
				{
					return false;
				}
				List<Sensor> magnetometerList;
				magnetometerList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);

				if (magnetometerList.size() > 0)
					magnetometerAvailable= true;
				else
					magnetometerAvailable= false;
			}
			else
			{
				magnetometerAvailable= false;

			}
		}
		return magnetometerAvailable;
	}

	public boolean isAccelerometerAvailable(final Context context)
	{
		if(accelerometerAvailable==null)
		{
			if (context != null)
			{
				sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

				if (sensorManager == null)
				{
					return false;
				}

				List<Sensor> accelerometerList;
				accelerometerList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

				if (accelerometerList.size() > 0)
				{
					accelerometerAvailable= true;
				}
				else
					accelerometerAvailable= false;
			}
			else
				accelerometerAvailable= false;
		}
		// Fills the magnetometer cache as a side effect.
		isMagnetometerAvailable(context);
		return accelerometerAvailable;
	}

	public void stop()
	{
		// Cleared first, so any event still being delivered returns early.
		registered = false;
		try
		{
			if (sensorManager != null)
			{
				Logger.debug("Stop Accelerometer manager");
				sensorManager.unregisterListener(sensorListener);
			}
		}
		catch (Exception e)
		{
			Logger.error("Stop Accelerometer manager failed", e);
		}
	}

	public final SensorEventListener sensorListener = new SensorEventListener()
	{

		boolean magneticReceived = false;
		boolean accelerometerReceived = false;
		float[] magneticValues = null;
		float[] accelerometerValues = null;

		long eventTimestamp = 0;
		long lastUpdate = 0;
		long elapsed = 0;
		long lastShake = 0;
		long lastDirection =0;
		long lastRotation =0;
		float prevX = 0;
		float prevY = 0;
		float prevZ = 0;
		float force=0;
		float lastAzimuth = 0;

		public void onSensorChanged(SensorEvent event)
		{
			if (!registered)
			{
				return;
			}
			switch (event.sensor.getType())
			{
				case Sensor.TYPE_ACCELEROMETER:
					accelerometerReceived = true;
					// Cloned because the platform may reuse an event's values array.
					accelerometerValues = event.values.clone();
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					magneticReceived = true;
					magneticValues = event.values.clone();
					break;
			}
			// Timestamps come from the event, in nanoseconds; the check below takes 100 ms between
			// samples.
			long currentTimestamp = event.timestamp;
			eventTimestamp = currentTimestamp;
			if (accelerometerReceived)
			{
				lastX = accelerometerValues[0];
				lastY = accelerometerValues[1];
				lastZ = accelerometerValues[2];
				// The first accelerometer sample only seeds the timestamps and previous values;
				// nothing is reported for it.
				if (lastUpdate == 0)
				{
					lastUpdate = currentTimestamp;
					lastShake = currentTimestamp;
					lastDirection = currentTimestamp;
					lastRotation = currentTimestamp;
					prevX =lastX;
					prevY =lastY;
					prevZ =lastZ;
					return;
				}
				else
				{
					elapsed = currentTimestamp - lastUpdate;
				}
				// Dividing nanoseconds by 1,000,000 gives whole milliseconds. For example,
				// 150,000,000 ns is 150 ms and is processed, while exactly 100 ms is not.
				if (elapsed / 1000000 > 100)
				{
					// Example: going from (0, 0, 9.8) to (20, 10, 9.8) gives |39.8 - 9.8| = 30,
					// which is above the default 25.
					force = lastX + lastY + lastZ - prevX-prevY-prevZ;
					force=Math.abs(force);
					if(Float.compare(force,forceThreshold)>0)
					{
						Logger.debug("shake force " + force);
						if(((currentTimestamp-lastShake)/1000000)>=shakeIntervalMs) {
							Logger.debug("shake interval " + ((currentTimestamp - lastShake) / 1000000));

							callback.onShake(force);
						}
						// Updated on every strong sample, even one whose callback was skipped.
						// Steady shaking therefore keeps pushing the next onShake further away.
						lastShake = currentTimestamp;
					}
					prevX =lastX;
					prevY =lastY;
					prevZ =lastZ;
					lastUpdate = currentTimestamp;

					// tilt direction from the dominant horizontal axis
					float yawValue = Math.abs(Math.abs(lastX) - Math.abs(lastY));
					// A tilt needs |x| and |y| to differ by more than 2. Example: x = -6 and y = 1
					// differ by 5, |x| is the larger, and x is negative, so onTilt gets "RIGHT".
					if (Float.compare(yawValue,2) > 0)
					{
						if(((currentTimestamp-lastDirection)/1000000)>=directionIntervalMs) {
							if (Math.abs(lastX) > Math.abs(lastY)) {

								if(lastX<0)
									callback.onTilt("RIGHT",lastX,lastY,lastZ);
								else if(lastX>0)
								{
									callback.onTilt("LEFT",lastX,lastY,lastZ);
								}

							}
							else {
								if(lastY<0)
								{
									callback.onTilt("TOP",lastX,lastY,lastZ);
								}
								else if(lastY>0)
								{
									callback.onTilt("BOTTOM",lastX,lastY,lastZ);
								}
							}
						}
						// Like lastShake, this is reset even when the interval held back the
						// callback.
						lastDirection=currentTimestamp;
					}

					// azimuth from accelerometer and magnetic readings
					if(accelerometerReceived&&magneticReceived)
					{
						if(((currentTimestamp-lastRotation)/1000000)>=rotationIntervalMs)
						{
							// Both flags are cleared so the next computation waits for a fresh
							// reading from each sensor. Until a new accelerometer sample arrives,
							// the outer branch is skipped.
							magneticReceived = accelerometerReceived = false;
							float[] r = new float[9];
							float[] i = new float[9];
							// getRotationMatrix returns false when the readings cannot give a
							// matrix, such as in free fall; orientation then keeps its old value.
							if(SensorManager.getRotationMatrix(r,i,accelerometerValues,magneticValues))
							{
								float[] o = new float[3];
								SensorManager.getOrientation(r, o);
								orientation = o;

								// The change is taken the short way round, so a turn across
								// north or south counts as it is. 0.3 radians is about 17
								// degrees.
								float change = Math.abs(orientation[0] - lastAzimuth);
								// Example: a move from 6.2 to 0.1 radians has a raw change of 6.1,
								// but the short way is about 0.18, below 0.3, so no callback
								// fires.
								if(Math.min(change, (float) (2 * Math.PI) - change)>=0.3F)
								{
									// lastAzimuth moves only when a callback fires, so slow drift
									// builds up until it reaches 0.3.
									lastAzimuth = orientation[0];
									callback.onHeadingChanged(orientation[0]);
								}
							}

							lastRotation = currentTimestamp;
						}

					}
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};
}
