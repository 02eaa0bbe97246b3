/*
 * Supplies fixed degree bounds for DevicePositionTracker.isInRange. For each display rotation 0 to
 * 3 there is a primary range, chosen by the sign of Z (Neg below 0, Pos otherwise), and a
 * secondary Other range. isAngleInRange tests the shorter arc, so 60..310 covers 310 through 0 to
 * 60, while 95..265 stays a plain interval.
 */
package sensor.orientation;

public class OrientationThresholds {

    public int getRot1NegMin() {
        return 60;
    }

    public int getRot1NegMax() {
        return 310;
    }

    public int getRot1OtherMin() {
        return 120;
    }


    public int getRot1OtherMax() {
        return 298;
    }


    public int getRot1PosMin() {
        return 95;
    }


    public int getRot1PosMax() {
        return 265;
    }


    public int getRot0NegMin() {
        return 60;
    }

    public int getRot0NegMax() {
        return 290;
    }

    public int getRot0PosMin() {
        return 95;
    }

    public int getRot0PosMax() {
        return 265;
    }

    public int getRot0OtherMin() {
        return 110;
    }

    public int getRot0OtherMax() {
        return 285;
    }

    public int getRot3NegMin() {
        return 60;
    }

    public int getRot3NegMax() {
        return 310;
    }

    public int getRot3OtherMin() {
        return 75;
    }

    public int getRot3OtherMax() {
        return 250;
    }

    public int getRot3PosMin() {
        return 95;
    }

    public int getRot3PosMax() {
        return 265;
    }

    public int getRot2NegMin() {
        return 60;
    }

    public int getRot2NegMax() {
        return 290;
    }

    public int getRot2PosMin() {
        return 95;
    }

    public int getRot2PosMax() {
        return 265;
    }

    public int getRot2OtherMin() {
        return 75;
    }

    public int getRot2OtherMax() {
        return 250;
    }

}
