/*
 * Holds process-wide proxy settings in static fields and applies them from a map or a CSV string.
 * setProxyInfoFrom always first removes the four SOCKS system properties, then picks a branch by
 * the TYPE entry. HTTP only stores host, port and credentials and sets useThis. SOCKS writes them
 * into JVM system properties and sets the default Authenticator. Any other type clears the default
 * Authenticator. RiSocketIo reads useThis, type, proxyHost and the port to decide whether to
 * tunnel through an HTTP proxy.
 */
package ri.core.pipe;

import java.net.Authenticator;
import java.util.Map;
import java.util.Properties;

import ri.core.cff.CffReader;

public class RiProxyInfo
{
	public static final int PROXYTYPE_NONE          = 0;
	public static final int PROXYTYPE_HTTP          = 1;
	public static final int PROXYTYPE_SOCKS         = 2;
	
	/**
	 * Last type chosen by setProxyInfoFrom. It is kept even when useThis is false, so readers
	 * check useThis first, as RiSocketIo does.
	 */
	public static int               type        = PROXYTYPE_NONE;
	public static String            proxyHost   = null;
	/**
	 * Kept as text; getProxyPortAsInt converts it when a socket needs a number.
	 */
	public static String            proxyPort   = null;
	public static String            uname       = null;
	public static String            pw          = null;
	/**
	 * True only after an HTTP setup. SOCKS and none both leave it false, because SOCKS routing
	 * goes through system properties and needs no tunnel.
	 */
	public static boolean           useThis     = false;

	private RiProxyInfo()
	{
	}

	/**
	 * Any parse failure returns 0, since parseInt's NumberFormatException is caught: "8080" gives
	 * 8080, while null or "80a" gives 0.
	 */
	public static int getProxyPortAsInt()
	{
	    try {
	        return Integer.parseInt(proxyPort);
	    } catch (Exception e) {
	        return 0;
	    }
	}

	//*********************************************************************
	public static Authenticator setProxyInfoFrom(String csvProxyInfo)
	//*********************************************************************
	{
		// TYPE, USERNAME, PASSWORD, PROXYHOST, PROXYPORT
		return setProxyInfoFrom(CffReader.toMap(csvProxyInfo, true));
	}

	//*********************************************************************
	public static Authenticator setProxyInfoFrom(Map proxyInfo)
	//*********************************************************************
	{
	    // A null map or a missing TYPE becomes "", which matches neither name and selects
	    // PROXYTYPE_NONE. Matching ignores case, so "Socks" gives PROXYTYPE_SOCKS.
	    Object ob = (proxyInfo == null ? null: proxyInfo.get("TYPE"));
	    String s = (ob == null ? "": ob.toString());
	    int proxyType;
	    if (s.equalsIgnoreCase("http")) {
	        proxyType = PROXYTYPE_HTTP;
	    } else if (s.equalsIgnoreCase("socks")) {
	        proxyType = PROXYTYPE_SOCKS;
	    } else {
	        proxyType = PROXYTYPE_NONE;
	    }

	    // props is the live system Properties object, so these removals take effect at once.
	    // Switching from SOCKS to HTTP or none leaves no stale SOCKS routing; the SOCKS branch
	    // adds the values back.
	    Properties props = System.getProperties();
	    props.remove("socksProxyHost");
	    props.remove("socksProxyPort");
	    props.remove("java.net.socks.username");
	    props.remove("java.net.socks.password");
	    	
	    type        = proxyType;
	    // Reset before dispatch so that only the HTTP branch can turn it back on.
	    useThis     = false;
	    switch (proxyType) {

	    case PROXYTYPE_HTTP:
	        return initForHttpProxy(proxyInfo);

	    case PROXYTYPE_SOCKS:
	        return initForSocksProxy(proxyInfo);

	    default:
	        return initForNoProxy();
	    }
	}
	
	private static Authenticator initForHttpProxy(Map proxyInfo)
    {
	    // Missing entries become null fields. System properties and the default Authenticator are
	    // left as they were, and null is returned.
	    if (proxyInfo == null) {
	        return null;
	    }
	    Object ob = proxyInfo.get("PROXYHOST");
	    String proxyHost = (ob == null ? null: ob.toString());

	    ob = proxyInfo.get("PROXYPORT");
	    String proxyPort = (ob == null ? null: ob.toString());

	    ob = proxyInfo.get("USERNAME");
	    String uname = (ob == null ? null : ob.toString());

	    ob = proxyInfo.get("PASSWORD");
	    String pwd = (ob == null ? null : ob.toString());

	    useThis             = true;
	    RiProxyInfo.proxyHost      = proxyHost;
	    RiProxyInfo.proxyPort      = proxyPort;
	    RiProxyInfo.uname          = uname;
	    RiProxyInfo.pw             = pwd;
	    return null;
    }
	
	private static Authenticator initForSocksProxy(Map proxyInfo)
	{
	    // Each present entry is copied into the standard java.net SOCKS system properties that
	    // plain Socket connections consult, and the same values go to the static fields. With no
	    // USERNAME the default Authenticator is set to null; otherwise it is built from USERNAME
	    // and PASSWORD and also returned.
	    if (proxyInfo == null) {
	        return null;
	    }
	    Properties props = System.getProperties();
	    Object ob = proxyInfo.get("PROXYHOST");
	    String proxyHost = (ob == null ? null: ob.toString());
	    if (proxyHost != null) {
	        props.put("socksProxyHost", proxyHost);
	    }

	    ob = proxyInfo.get("PROXYPORT");
	    String proxyPort = (ob == null ? null: ob.toString());
	    if (proxyPort != null) {
	        props.put("socksProxyPort", proxyPort);
	    }

	    ob = proxyInfo.get("USERNAME");
	    String uname = (ob == null ? null : ob.toString());
	    if (uname != null) {
	        props.put("java.net.socks.username", uname);
	    }

	    ob = proxyInfo.get("PASSWORD");
	    String pwd = (ob == null ? null : ob.toString());
	    if (pwd != null) {
	        props.put("java.net.socks.password", pwd);
	    }
	    System.setProperties(props);
        Authenticator authenticator = (uname == null ? null: new SimpleAuthenticator(uname, pwd));
        Authenticator.setDefault(authenticator);

        useThis     = false;
        RiProxyInfo.proxyHost  = proxyHost;
        RiProxyInfo.proxyPort  = proxyPort;
        RiProxyInfo.uname      = uname;
        RiProxyInfo.pw         = pwd;

        return authenticator;
	}
	
	private static Authenticator initForNoProxy()
	{
	    // Host, port and credential fields keep their earlier values, but useThis false stops
	    // RiSocketIo from reading them.
	    Properties props = System.getProperties();
	    props.remove("socksProxyHost");
	    props.remove("socksProxyPort");
	    props.remove("java.net.socks.username");
	    props.remove("java.net.socks.password");

	    Authenticator authenticator = null;
	    Authenticator.setDefault(authenticator);

	    useThis     = false;
	    return authenticator;
	}
}
