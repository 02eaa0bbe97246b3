/*
 * Reads the accelerometer to decide whether the device is held in a viewing position while a
 * player is paused. It reports a match or mismatch to a DevicePositionListener at most once a
 * second. onSensorChanged copies each reading and calls processSensorData, which updates running
 * absolute-value sums and roll and pitch angles. While no listener is attached, it turns the sums
 * into averages and a reference Z. Once onError attaches a listener and onPause sets isPaused,
 * checkPosition compares the averaged angle against ranges from OrientationThresholds. start() has
 * to be called to receive sensor events, and a mismatch that lasts past the configured pause
 * duration resets the accumulated state.
 */
package sensor.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import ad.analytics.AdManager;
import logging.Logger;
import app.model.PreferenceStore;
import app.shake.PlayerCallback;

public class DevicePositionTracker implements SensorEventListener, PlayerCallback {

    /**
     * Set by start() to the most recently started tracker, even when registration later bails out.
     */
    public static PlayerCallback activeInstance;
    /**
     * Static, so every tracker shares this count. resetState zeroes it, and onSensorChanged
     * increments it before processSensorData runs, so the divisor used for the averages is at
     * least 1.
     */
    public static long sampleCount;
    public final OrientationThresholds thresholds = new OrientationThresholds();
    public DevicePositionListener listener;
    public SensorManager sensorManager;
    /**
     * How long a mismatch may last, counted from the last match or reset, before resetState runs.
     * The default is 120 s; start() replaces it with the stored viewability pause duration in
     * seconds times 1000.
     */
    public int pauseDurationMillis = 120 * 1000;
    /**
     * Sums of absolute axis values since the last reset; only X and Y are turned into averages.
     */
    public double sumAbsX, sumAbsY, sumAbsZ;
    public float[] accelValues = new float[3];
    /**
     * Rounded to whole units of the accelerometer's m/s² scale.
     */
    public double avgAbsX, avgAbsY;

    //angles
    public double rollAngle, pitchAngle;
    /**
     * Display rotation (0 to 3) captured by onStart and start(); -1 until then.
     */
    public int startOrientation = -1;
    public float accelX = 0.0f, accelY = 0.0f, accelZ = 0.0f;
    /**
     * Z reading taken at the last averaging pass; getCurrentAngle pairs it with the averaged axes.
     */
    public double referenceZ;

    //orientation
    public int currentOrientation;

    /**
     * Timestamp of the event currently being processed.
     */
    public long now;
    /**
     * Time of the last match or reset; the mismatch timeout is measured from here.
     */
    public long lastMotionTime;
    /**
     * Time of the last once-per-second evaluation; used to space evaluations at least 1000 ms
     * apart.
     */
    public long lastSampleTime;

    /**
     * While true, checkPosition reports a match unconditionally. resetState sets it and only
     * onStart clears it.
     */
    public boolean isReset = false;
    /**
     * Last logged classification, so each change is logged once: 0 reset, 1 near average, 2 facing
     * user, 3 flat, -1 none.
     */
    public int positionState = -1;

    /**
     * Set by onPause and cleared by onComplete; position checks run only while it is true.
     */
    public boolean isPaused = false;

    /**
     * Angle of the X/Z gravity vector in whole degrees from 0 to 359. Example: ax -9.8 and az 0
     * give atan2(9.8, 0), which is 90; a device lying face-up (x 0, z about 9.8) gives 180.
     */
    public final double computeRollAngle(double ax, double az) {
        double theta = Math.round(Math.toDegrees(Math.atan2(-ax, -az)));
        return (theta < 0) ? theta + 360 : theta;
    }


    /**
     * Prepares a new playback. It captures the rotation, clears the orientation and listener, and
     * wipes the sums. isReset is cleared after resetState so that checks do not start out forced
     * to match.
     */
    @Override
    public void onStart() {
        startOrientation = getDisplayRotation();
        currentOrientation = -1;
        resetState();
        isReset = false;
        positionState = -1;
        listener = null;
    }

    /**
     * Records the orientation (0 to 3) that decides whether roll or pitch is checked and which
     * threshold set applies.
     */
    @Override
    public void onSeek(int orientation) {
        currentOrientation = orientation;
    }

    /**
     * Attaching a listener switches processSensorData from averaging to checking, once isPaused is
     * also set. The orientation is taken from the current display rotation.
     */
    @Override
    public void onError(DevicePositionListener listener) {
        this.listener = listener;
        currentOrientation = getDisplayRotation();
    }


    /**
     * Decides, in priority order, whether the device counts as held for viewing. It returns true
     * after a reset, and true when the angle is within 30 degrees of the averaged angle and also
     * in the primary range. Otherwise, if X or Y is noticeably nonzero, the two-angle range check
     * decides. In all remaining cases it returns false, logging a flat device when the live angle
     * differs from the given one.
     */
    public final boolean checkPosition(double angle) {
        if (isReset) {
            if (positionState != 0) {
                Logger.log("DevicePosition = reset enabled");
                positionState = 0;
            }
            return true;
        } else if (isNearAverage(angle)) {
            if (positionState != 1) {
                Logger.log("DevicePosition = close to average : " + "avgInclination :" + angle);
                positionState = 1;
            }
            return true;
        } else if (Math.abs(Math.round(accelX)) > 0 || Math.abs(Math.round(accelY)) > 0) {
            if (isInRange(false)) {
                if (positionState != 2) {
                    Logger.log("DevicePosition = facing user");
                    positionState = 2;
                }
                return true;

            } else {
                return false;
            }
        } else if (hasChanged(getReferenceAngle(), angle)) {
            if (positionState != 3) {
                Logger.log("DevicePosition = has become flat");
                positionState = 3;
            }
            return false;
        }
        return false;
    }


    /**
     * Tests the angle against a circular range, always using the shorter arc. If the span from min
     * to max, wrapped into 0..360, is 180 or more, the bounds are swapped, and a range whose min
     * exceeds max then wraps through 0. Example: 60..310 spans 250, so it becomes angle >= 310 or
     * angle <= 60. By contrast, 120..298 spans 178 and stays a plain interval.
     */
    public final boolean isAngleInRange(double angle, double min, double max) {
        double diff = max - min;
        double offset = (diff % 360 + 360) % 360;
        if (offset >= 180) {
            double offsetMin = min;
            double offsetMax = max;
            min = offsetMax;
            max = offsetMin;
        }
        if (min <= max) {
            return angle >= min && angle <= max;
        } else {
            return angle >= min || angle <= max;
        }

    }

    /**
     * For orientations 1 and 3, the primary range applies to pitch and the Other range to roll.
     * For 0 and 2, the primary applies to roll and Other to pitch. The sign of Z selects the Neg
     * or Pos primary bounds. With checkOnlyRollRange true, only the primary range is tested. A
     * display rotation outside the group's pair leaves every bound at 0, so only an angle of
     * exactly 0 can pass.
     */
    public final boolean isInRange(boolean checkOnlyRollRange) {
        int rotation = getDisplayRotation();
        switch (currentOrientation) {
            case 1:
            case 3:

                int rot1Min, rot1Max;
                int rot1OtherMin, rot1OtherMax;
                switch (rotation) {
                    case 1:
                        if (accelZ < 0.0f) {
                            rot1Min = thresholds.getRot1NegMin();
                            rot1Max = thresholds.getRot1NegMax();
                        } else {
                            rot1Min = thresholds.getRot1PosMin();
                            rot1Max = thresholds.getRot1PosMax();
                        }
                        rot1OtherMin = thresholds.getRot1OtherMin();
                        rot1OtherMax = thresholds.getRot1OtherMax();
                        break;
                    case 3:
                        if (accelZ < 0.0f) {
                            rot1Min = thresholds.getRot3NegMin();
                            rot1Max = thresholds.getRot3NegMax();
                        } else {
                            rot1Min = thresholds.getRot3PosMin();
                            rot1Max = thresholds.getRot3PosMax();
                        }
                        rot1OtherMin = thresholds.getRot3OtherMin();
                        rot1OtherMax = thresholds.getRot3OtherMax();
                        break;
                    default:
                        rot1Min = rot1Max = rot1OtherMin = rot1OtherMax = 0;
                        break;
                }

                boolean rangeA = isInAngleRange(pitchAngle, rot1Min, rot1Max);
                if ((checkOnlyRollRange && rangeA) ||
                        (isInAngleRange(rollAngle, rot1OtherMin, rot1OtherMax) && rangeA)) {
                    return true;
                }
                break;
            case 0:
            case 2:
                int rot0Min, rot0Max;
                int rot0OtherMin, rot0OtherMax;
                switch (rotation) {
                    case 0:
                        if (accelZ < 0.0f) {
                            rot0Min = thresholds.getRot0NegMin();
                            rot0Max = thresholds.getRot0NegMax();
                        } else {
                            rot0Min = thresholds.getRot0PosMin();
                            rot0Max = thresholds.getRot0PosMax();
                        }
                        rot0OtherMin = thresholds.getRot0OtherMin();
                        rot0OtherMax = thresholds.getRot0OtherMax();
                        break;
                    case 2:
                        if (accelZ < 0.0f) {
                            rot0Min = thresholds.getRot2NegMin();
                            rot0Max = thresholds.getRot2NegMax();
                        } else {
                            rot0Min = thresholds.getRot2PosMin();
                            rot0Max = thresholds.getRot2PosMax();
                        }
                        rot0OtherMin = thresholds.getRot2OtherMin();
                        rot0OtherMax = thresholds.getRot2OtherMax();
                        break;

                    default:
                        rot0Min = rot0Max = rot0OtherMin = rot0OtherMax = 0;
                        break;
                }

                if ((checkOnlyRollRange && isInAngleRange(rollAngle, rot0Min, rot0Max)) ||
                        (isInAngleRange(rollAngle, rot0Min, rot0Max) &&
                                isInAngleRange(pitchAngle, rot0OtherMin, rot0OtherMax))) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // Maps the averaged axes to the current orientation relative to the start rotation.
    public final double[] computeAxes(boolean isRotationZero, boolean isRotationTwo) {
        // Each case swaps and/or negates the averaged magnitudes. Rotations 0 and 2 are treated
        // alike except for orientation 3, where they give opposite signs. An orientation outside 0
        // to 3 returns {0, 0}.
        double x = 0.0;
        double y = 0.0;
        switch (currentOrientation) {
            case 0:
                if (isRotationZero || isRotationTwo) {
                    x = avgAbsX;
                    y = avgAbsY;
                } else {
                    x = avgAbsY;
                    y = avgAbsX;
                }
                break;
            case 1:
                if (isRotationZero || isRotationTwo) {
                    x = avgAbsY;
                    y = -avgAbsX;
                } else {
                    x = avgAbsX;
                    y = -avgAbsY;
                }
                break;
            case 2:
                if (isRotationZero || isRotationTwo) {
                    x = -avgAbsX;
                    y = -avgAbsY;
                } else {
                    x = -avgAbsY;
                    y = -avgAbsX;
                }
                break;
            case 3:
                if (isRotationZero) {
                    x = -avgAbsY;
                    y = avgAbsX;
                } else if (isRotationTwo) {
                    x = avgAbsY;
                    y = -avgAbsX;
                } else {
                    x = -avgAbsX;
                    y = avgAbsY;
                }
                break;
            default:
                break;
        }

        return new double[]{x, y};
    }

    /**
     * Same as computeRollAngle but in the Y/Z plane. Example: y -9.8 and z 0 give 90, while y 9.8
     * and z 0 give 270.
     */
    public final double computePitchAngle(double y, double z) {
        double theta = Math.round(Math.toDegrees(Math.atan2(-y, -z)));
        return (theta < 0) ? theta + 360 : theta;
    }

    @Override
    public void onPause() {
        isPaused = true;
    }

    /**
     * Checks the live angle for the orientation group: roll for 1 and 3, pitch for 0 and 2. It
     * matches when that angle lies within 30 degrees either side of the given angle, wrapped into
     * 0..360, and the primary threshold range also holds. Example: an input of 10 gives bounds 340
     * and 40; isAngleInRange sees a span of 60 and tests angle >= 340 or angle <= 40. Any other
     * orientation returns false.
     */
    public final boolean isNearAverage(double avgInclinationDegrees) {
        int range = 30;
        double halfRange = (double) range;
        double baseMin = avgInclinationDegrees - halfRange;
        double baseMax = avgInclinationDegrees + halfRange;

        double rollAvgDegreeMin = (baseMin < 0) ? baseMin + 360 : (baseMin > 360) ? baseMin - 360 : baseMin;
        double rollAvgDegreeMax = (baseMax < 0) ? baseMax + 360 : (baseMax > 360) ? baseMax - 360 : baseMax;

        double pitchAvgDegreeMin = (baseMin < 0) ? baseMin + 360 : (baseMin > 360) ? baseMin - 360 : baseMin;
        double pitchAvgDegreeMax = (baseMax < 0) ? baseMax + 360 : (baseMax > 360) ? baseMax - 360 : baseMax;

        boolean isRollBetween = false;
        switch (currentOrientation) {
            case 1:
            case 3:
                isRollBetween = isInAngleRange(rollAngle, rollAvgDegreeMin, rollAvgDegreeMax);
                break;
            case 0:
            case 2:
                isRollBetween = isInAngleRange(pitchAngle, pitchAvgDegreeMin, pitchAvgDegreeMax);
                break;
            default:
                break;
        }

        // isInRange(true) checks only the primary angle range for the current orientation.
        return isRollBetween && isInRange(true);
    }

    public final boolean isInAngleRange(double angle, double min, double max) {
        return isAngleInRange(angle, min, max);
    }

    @Override
    public void onComplete() {
        isPaused = false;
    }


    /**
     * For orientations 0 to 3, returns true whenever the two angles differ at all, with no
     * tolerance; any other orientation returns false.
     */
    public final boolean hasChanged(double currentAngleDegree, double avgAngleDegree) {
        switch (currentOrientation) {
            case 1:
            case 3:
                if (currentAngleDegree != avgAngleDegree)
                    return true;
                break;
            case 0:
            case 2:
                if (currentAngleDegree != avgAngleDegree)
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Runs on every sensor event. It updates the live axes, the sums and the angles, and at most
     * once a second does one of two things. With no listener yet, it refreshes the averages and
     * reference Z. While paused with a listener, it reports a match or mismatch. In every other
     * case it just advances the one-second window.
     */
    public final void processSensorData() {
        accelX = accelValues[0];
        accelY = accelValues[1];
        accelZ = accelValues[2];

        sumAbsX += Math.abs(accelX);
        sumAbsY += Math.abs(accelY);
        sumAbsZ += Math.abs(accelZ);
        rollAngle = computeRollAngle(accelX, accelZ);
        pitchAngle = computePitchAngle(accelY, accelZ);
        if (now - lastSampleTime >= 1000) {
            if (listener == null) {
                // Example: a sum of 19.6 over 2 samples averages 9.8, which rounds to 10.
                avgAbsX = Math.round(sumAbsX / sampleCount);
                avgAbsY = Math.round(sumAbsY / sampleCount);
                referenceZ = accelZ;
            } else if (isPaused) {
                boolean isPositionOk = checkPosition(getCurrentAngle());

                if (isPositionOk) {
                    listener.onOrientationMatched();
                    lastMotionTime = now;
                } else {
                    listener.onOrientationMismatched();
                    // Once a mismatch has lasted pauseDurationMillis since the last match or
                    // reset, resetState runs. From then on, checkPosition reports a match because
                    // isReset is set.
                    if (now - lastMotionTime >= pauseDurationMillis) {
                        resetState();
                    }
                }
            }
            lastSampleTime = now;
        }
    }

    /**
     * Remaps the averaged axes by start rotation, then returns pitch for orientations 0 and 2 and
     * roll otherwise, using the Z from the last averaging pass. Start rotations 1 and 3 share a
     * mapping. Any other start rotation, such as the initial -1, leaves both axes at 0.
     */
    public final double getCurrentAngle() {
        double[] axes = new double[2];
        double y;
        switch (startOrientation) {
            case 0:
                axes = computeAxes(true, false);
                break;
            case 1:
                axes = computeAxes(false, false);
                break;
            case 2:
                axes = computeAxes(false, true);
                break;
            case 3:
                axes = computeAxes(false, false);
                break;

        }
        double x = axes[0];
        y = axes[1];
        return currentOrientation == 0 || currentOrientation == 2 ? computePitchAngle(y, referenceZ) : computeRollAngle(x, referenceZ);
    }

    /**
     * Live angle from the latest raw reading, roll or pitch depending on orientation, and 0 for an
     * unset orientation; checkPosition compares it with the averaged angle.
     */
    public final double getReferenceAngle() {
        switch (currentOrientation) {
            case 1:
            case 3:
                return computeRollAngle(accelX, accelZ);
            case 0:
            case 2:
                return computePitchAngle(accelY, accelZ);
            default:
                break;
        }
        return 0;
    }


    /**
     * Reads the default display's rotation through the AdManager context, falling back to 0 when
     * there is no context or window manager.
     */
    public final int getDisplayRotation() {
        if (AdManager.getInstance().getContext() == null) {
            return 0;
        }
        WindowManager wm = (WindowManager) AdManager.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm != null ? wm.getDefaultDisplay().getRotation() : 0;
    }


    /**
     * Clears the sums and the shared sample count, forces checks to match through isReset, and
     * restarts the mismatch timer from the current event time.
     */
    public final void resetState() {
        sumAbsX = sumAbsY = sumAbsZ = 0;
        sampleCount = 0;
        isReset = true;
        positionState = 0;
        lastMotionTime = now;
    }

    /**
     * Registers for accelerometer events at normal delay, or returns without registering when
     * there is no context, sensor service or accelerometer. The pause duration is read only once
     * registration is certain, and the start rotation is captured after registering.
     */
    public void start() {
        if (AdManager.getInstance().getContext() == null) {
            return;
        }
        activeInstance = this;
        lastMotionTime = System.currentTimeMillis();
        sensorManager = (SensorManager) AdManager.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }

        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometerSensor == null) {
            return;
        }
        pauseDurationMillis = PreferenceStore.getInstance().getViewabilityPauseDuration() * 1000;
        if (sensorManager != null) {
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        startOrientation = getDisplayRotation();
    }

    /**
     * Counts and timestamps every event before processing it. Values are cloned because the system
     * may reuse the event's array. A non-accelerometer event reprocesses the last accelerometer
     * values.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        sampleCount++;
        now = System.currentTimeMillis();
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accelValues = event.values.clone();
        }
        if (accelValues != null) {
            processSensorData();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
