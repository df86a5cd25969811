package com.att.uve;

import java.net.ServerSocket;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IpAddrAndPortHelper
{

	private static Object portLock = new Object();

	/**
	 * Returns portnum if a ServerSocket can bind to it. Otherwise it returns a random bindable
	 * port from 100 to 65099. A portnum of 0 always takes the random path. The socket is closed
	 * before returning, so the port is free but not reserved.
	 */
	public static int findFreePort(int portnum)
	{
		int newport = portnum;

		synchronized (portLock)
		{
			// A port of 0 means no port was given, so pick a random one.
			try
			{
				if (portnum == 0)
				{
					throw new Exception("Randomly generating a new port");
				}

				ServerSocket testport = new ServerSocket(portnum);
				testport.close();
			}
			catch (Exception e)
			{
				UveLog.logDebug("IpAddrAndPortHelper", "Port: " + portnum + " is in use");
				boolean invalidport = true;
				while (invalidport)
				{
					// Math.random() * 65000 + 100 lies in [100, 65100), which truncates to
					// 100..65099.
					newport = (int) ((Math.random() * 65000) + 100);

					try
					{
						ServerSocket testport = new ServerSocket(newport);
						testport.close();
						invalidport = false;
					}
					catch (Exception e1)
					{
						UveLog.logDebug("IpAddrAndPortHelper", "Port: " + newport + " is in use");
					}
				}
			}
		}

		return newport;
	}

	// get just the host name of a URL
	public static String extractHost(String url)
	{
		Pattern p = Pattern.compile("(http[s]?://)([a-zA-Z0-9\\.\\-]*)(.*)");
		Matcher m = p.matcher(url);
		String host = null;
		if (m.find())
		{
			host = m.group(2);
		}
		return host;

	}

	// Strips the __MPF parameters from the URL when the configuration says "none".
	static String restrictUrl(String uri)
	{
		String s = uri;
				
		if (uveManager.instance.sessionState.getAllowUrlLayers().equals("none") == true)
		{
			if (uri != null)
			{
				// Throw out stuff like '&__MPF/DevelopmentConfig/en-US=true'
				Pattern p = Pattern.compile("__MPF[^=]*=[^&]*&?");
				Matcher m = p.matcher(uri);
				s = m.replaceAll("");
			
				// Throw out trailing '?' or '&', probably left behind by above lopping 
				while (s.endsWith("?") || s.endsWith("&"))
				{
					s = s.substring(0, s.length() - 1);
				}
			}
			UveLog.logDebug("IpAddrAndPortHelper", "Restricted URL=" + s);
		}
		else
		{
			UveLog.logDebug("IpAddrAndPortHelper", "Not restricting URL=" + uri);
		}
		
		return (s);
	}

	// Just a wrapper for the above.
	static String restrictUri(URI uri)
	{
		String tmpStr = null;
		// A null URI gives null whatever the detail level.
		if (uri != null)
		{
			if (uveManager.instance.sessionState.getAllowUrlLayers().equals("none") == true)
			{
				tmpStr = restrictUrl(uri.toString());
			}
			else
			{
				tmpStr = uri.toString();
			}
		}
		return (tmpStr);
	}
}
