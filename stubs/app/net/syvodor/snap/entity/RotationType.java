/* Stand-in for the Scanbot SDK's RotationType (outside code, not served by any registry):
   a page's clockwise rotation in quarter turns. */
package net.syvodor.snap.entity;

public enum RotationType {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int degrees;

    RotationType(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }

    /**
     * The next quarter turn clockwise; ROTATION_270 wraps to ROTATION_0, null counts as ROTATION_0.
     */
    public static RotationType rotateClockwise(RotationType rotationType) {
        int degrees = rotationType == null ? 0 : rotationType.degrees;
        return getByDegrees(degrees + 90);
    }

    /**
     * Any multiple of 90 (also negative); other values are rounded down to a quarter turn.
     */
    public static RotationType getByDegrees(int degrees) {
        int normalized = ((degrees % 360) + 360) % 360;
        for (RotationType type : values()) {
            if (type.degrees == normalized - normalized % 90) {
                return type;
            }
        }
        return ROTATION_0;
    }
}
