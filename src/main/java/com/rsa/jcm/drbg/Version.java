package com.rsa.jcm.drbg;

/**
 * Lists the versions associated with this module using static member functions.
 */
public final class Version 
{
	/**
	 * No instances should exist.
	 */
	private Version()
	{
	}
	
	/**
	 * Returns the version string in 'a.b.c' format.
	 * @return The version number as a string.
	 */
	public static String getVersionString()
	{
		return "6.2.5";
	}
	
	/**
	 * Returns the version as a double.
	 * @return the double representation of the version. 
	 */
	public static double getVersionDouble()
	{
	    // Keep in step with getVersionString: "6.2.5" becomes 6.25 by joining the digits after the
	    // first dot.
	    return 6.25d;
	}
	
	/**
	 * Returns the full version string.
	 * @return The full version string.
	 */
	public static String getFullVersionInfo()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("BSAFE Java Crypto Module ").append(getVersionString());
		// Two fixed build tokens follow the version, each preceded by a space.
		buf.append(" ").append("20190305");
		buf.append(" ").append("1421");
		return buf.toString();
	}
	
	/**
	 * Returns the name of the currently loaded module.
	 * @return the name of the currently loaded module.
	 */
	public static String getModuleName()
	{
		// Checked on every call, so the name follows the current FIPS mode setting.
		return FipsMode.isEnabled() ? "Java Crypto Module FIPS140" : "Java Crypto Module";
	}
}
