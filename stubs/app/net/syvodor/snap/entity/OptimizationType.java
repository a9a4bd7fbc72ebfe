/* Stand-in for the Scanbot SDK's OptimizationType (outside code, not served by any registry):
   the image filters a page can have, each with the int code ContourDetector.processImageF takes. */
package net.syvodor.snap.entity;

public enum OptimizationType {
    NONE(0),
    COLOR_ENHANCED(1),
    COLOR_DOCUMENT(2),
    GRAYSCALE(3),
    BLACK_AND_WHITE(4);

    private final int code;

    OptimizationType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * An unknown code gives NONE.
     */
    public static OptimizationType getByCode(int code) {
        for (OptimizationType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return NONE;
    }
}
