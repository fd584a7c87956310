package ri.core.pipe;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every authentication request with the one user name and password it was made with
 * (RiProxyInfo installs it as the default for a SOCKS proxy).
 */
public class SimpleAuthenticator extends Authenticator
{
	private String _user;
	private String _pwd;

	//*********************************************************************
	public SimpleAuthenticator(String user, String pwd)
	//*********************************************************************
	{
		_user = user;
		_pwd = pwd;
	}

	//*********************************************************************
	protected PasswordAuthentication getPasswordAuthentication()
	//*********************************************************************
	{
		return new PasswordAuthentication(_user, (_pwd == null ? new char[0] : _pwd.toCharArray()));
	}
}
