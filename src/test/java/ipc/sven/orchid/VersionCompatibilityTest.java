/*
 * Checks Version.fromString on three-part, two-part, suffixed and non-numeric text. The parsed
 * helper compares the major.minor.patch triple and returns the Version for further checks.
 */
package ipc.sven.orchid;

import static org.junit.Assert.*;

import ipc.sven.utility.Version;

import org.junit.Test;

/** Version parsing and the minimum-version rule. */
public class VersionCompatibilityTest {

    private static Version parsed(String text, String parts) {
        Version v = Version.fromString(text);
        assertEquals(text, parts, v.getMajor() + "." + v.getMinor() + "." + v.getPatch());
        return v;
    }

    @Test
    public void parsesVersionStrings() {
        parsed("1.12.2", "1.12.2");
        parsed("2.0", "2.0.0");
        // The suffix is kept in the version string but left out of the three numbers.
        assertEquals("1.12.2-beta7", parsed("1.12.2-beta7", "1.12.2").getVersionString());
        assertThrows(IllegalArgumentException.class, () -> Version.fromString("latest"));
    }

    @Test
    public void requiresAtLeast1_12_2ExceptMajorZero() {
        for (String text : new String[] {"1.12.1", "1.11.9", "1.12.2", "1.12.10", "1.13.0", "2.0.0", "0.1.0"}) {
            CompatibleOrchidApi.Status status = CompatibleOrchidApi.checkCompatibility(Version.fromString(text));
            // Only 1.12.1 and 1.11.9 are expected to fail. 1.12.10 passes because parts compare as
            // numbers, not text, and major 0 passes too.
            assertEquals(text, !text.matches("1\\.12\\.1|1\\.11\\.9"), status.isCompatible());
            assertTrue(status.getMessage(), status.getMessage().contains(": " + text + " "));
        }
    }
}
