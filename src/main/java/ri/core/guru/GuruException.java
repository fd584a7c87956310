package ri.core.guru;

import java.io.IOException;

/**
 * A failed Guru request, with its code (e.g. 1000 "No connection"; 1 for a wrapped failure). An
 * IOException, so it passes through the calls that declare IOException (e.g. enableSM).
 */
public class GuruException extends IOException
{
	private int _code;

	public GuruException(int code, String msg)
	{
		super(msg);
		_code = code;
	}

	/** Wraps e; a wrapped GuruException keeps its code and message. */
	public GuruException(Exception e)
	{
		super(e instanceof GuruException ? e.getMessage() : String.valueOf(e), e);
		_code = (e instanceof GuruException) ? ((GuruException)e).getCode() : 1;
	}

	public int getCode()
	{
		return _code;
	}

	public String toString()
	{
		return "GuruException " + _code + ": " + getMessage();
	}
}
