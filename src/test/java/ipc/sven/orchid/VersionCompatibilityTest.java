package ipc.sven.orchid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ipc.sven.utility.Version;

import org.junit.Test;

/** Version parsing and the minimum-version rule. */
public class VersionCompatibilityTest {

    private static Version parsed(String text, int major, int minor, int patch) {
        Version version = Version.fromString(text);
        assertEquals(text, major + "." + minor + "." + patch,
                version.getMajor() + "." + version.getMinor() + "." + version.getPatch());
        return version;
    }

    @Test
    public void parsesVersionStrings() {
        parsed("1.12.2", 1, 12, 2);
        parsed("2.0", 2, 0, 0);
        assertEquals("1.12.2-beta7", parsed("1.12.2-beta7", 1, 12, 2).getVersionString());
        assertThrows(IllegalArgumentException.class, () -> Version.fromString("latest"));
    }

    @Test
    public void requiresAtLeast1_12_2ExceptMajorZero() {
        for (String text : new String[] {"1.12.1", "1.11.9", "1.12.2", "1.12.10", "1.13.0", "2.0.0", "0.1.0"}) {
            boolean expected = !text.equals("1.12.1") && !text.equals("1.11.9");
            CompatibleOrchidApi.Status status = CompatibleOrchidApi.checkCompatibility(Version.fromString(text));
            assertEquals(text, expected, status.isCompatible());
            assertTrue(status.getMessage(), status.getMessage().contains(": " + text + " "));
        }
    }
}
