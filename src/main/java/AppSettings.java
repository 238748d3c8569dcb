import java.net.URL;

final class AppSettings implements Constants, ServerConstants
{
	private static String registrationName;
	private static URL homeUrl;
	private static int flags;

	/**
	 * Runs reset when the class loads, so the defaults hold before first use.
	 */
	static
	{
		reset();
	}

	public static void reset()
	{
		registrationName=null;
		flags=0;

		try
		{
			// If the URL is rejected the error is ignored, and homeUrl stays at its previous
			// value.
			homeUrl=new URL("http://www.sample-animator.example");
		}
		catch (Exception e) {}
	}

	public static void setRegistrationName(String name)
	{
		AppSettings.registrationName=name;
	}

	public static String getRegistrationName()
	{
		return registrationName;
	}

	public static boolean isExpired()
	{
		return false;
	}

	public static URL getHomeUrl()
	{
		return homeUrl;
	}

	public static void setFlags(int flags)
	{
		AppSettings.flags=flags;
	}

	public static void addFlag(int flag)
	{
		flags|=flag;
	}

	public static boolean hasFlag(int flag)
	{
		// True only when every bit of flag is set. With flags 6, flag 2 gives true and flag 3
		// gives false.
		return (flags&flag)==flag;
	}
}
