/*
 * Decides whether a reported Orchid version meets the minimum 1.12.2 this build supports, and
 * returns the verdict with a readable message. checkCompatibility compares major, then minor, then
 * patch, and wraps the outcome in an immutable Status. OrchidPuller checks that Status both when
 * registering a device and on each pull.
 */
package ipc.sven.orchid;

import ipc.sven.utility.Version;

public final class CompatibleOrchidApi {

    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 12;
    public static final int VERSION_PATCH = 2;

    /**
     * Built once from the three constants, giving "1.12.2" for the messages.
     */
    private static final String VERSION_MAJOR_MINOR_PATCH = VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_PATCH;

    private static final String COMPATIBLE_VERSION_MSG_FORMAT = "Fusion is compatible with Orchid version: %1$s  Fusion requires a minimum Orchid version: %2$s";
    private static final String INCOMPATIBLE_VERSION_MSG_FORMAT = "Fusion is not compatible with Orchid version: %1$s  Fusion requires a minimum Orchid version: %2$s";

    public static class Status {
        final boolean compatible;
        final String message;

        private Status(boolean compatible, String message) {
            this.compatible = compatible;
            this.message = message;
        }

        public boolean isCompatible() {
            return compatible;
        }

        public String getMessage() {
            return message;
        }
    }

    public static Status checkCompatibility(Version version) {
        boolean compatible;
        // A major version of 0 is always accepted
        if(version.getMajor() == 0)
            compatible = true;
        else if(version.getMajor() > VERSION_MAJOR)
            compatible = true;
        else if(version.getMajor() == VERSION_MAJOR) {
            if(version.getMinor() > VERSION_MINOR)
                compatible = true;
            else if(version.getMinor() == VERSION_MINOR) {
                // With equal major and minor the patch decides, so 1.12.1 fails and 1.12.2 passes;
                // a higher minor such as 1.13.0, or a higher major such as 2.0.0, passes whatever
                // follows.
                compatible = version.getPatch() >= VERSION_PATCH;
            }
            else
                compatible = false;
        }
        else {
            compatible = false;
        }

        // The reported version string fills %1$s and the minimum fills %2$s.
        String msg = String.format(compatible ? COMPATIBLE_VERSION_MSG_FORMAT : INCOMPATIBLE_VERSION_MSG_FORMAT,
                                   version.getVersionString(), VERSION_MAJOR_MINOR_PATCH);

        return new Status(compatible, msg);
    }
}
