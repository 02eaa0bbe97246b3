package sensor.orientation;

/**
 * Callback for whether the device is held in the expected viewing position.
 */
public interface DevicePositionListener {
    /**
     * Called when the device position is detected to match the expected viewing position.
     */
    public void onOrientationMatched();

    /**
     * Called when the device position is detected not to match the expected viewing position.
     */
    public void onOrientationMismatched();

}
