/*
 * Parses version text into major, minor and patch numbers with one regular expression and keeps
 * the trimmed input for display. For example, " 1.12.2-beta" gives 1, 12, 2 and "1.12.2-beta", and
 * "7" gives 7, 0, 0.
 */
package ipc.sven.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A major.minor.patch version. Missing parts count as 0, and anything after the numbers is kept
 * in the version string only.
 */
public class Version
{
	/**
	 * At least one leading digit is required after optional whitespace; DOTALL lets the trailing
	 * .* also take line breaks.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("^\\s*(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?.*$", Pattern.DOTALL);

	private final int major;
	private final int minor;
	private final int patch;
	private final String versionString;

	private Version(int major, int minor, int patch, String versionString)
	{
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.versionString = versionString;
	}

	public static Version fromString(String version)
	{
		// Null is matched as empty text, which fails, so null and blank input both throw
		// IllegalArgumentException before trim is reached.
		Matcher matcher = VERSION_PATTERN.matcher(version == null ? "" : version);
		if (!matcher.matches())
		{
			throw new IllegalArgumentException("Not a version: " + version);
		}
		return new Version(part(matcher.group(1)), part(matcher.group(2)), part(matcher.group(3)), version.trim());
	}

	private static int part(String digits)
	{
		// A part with more digits than an int holds makes parseInt throw NumberFormatException.
		return digits == null ? 0 : Integer.parseInt(digits);
	}

	public int getMajor()
	{
		return major;
	}

	public int getMinor()
	{
		return minor;
	}

	public int getPatch()
	{
		return patch;
	}

	public String getVersionString()
	{
		return versionString;
	}
}
