package ri.core.guru.sm;

/**
 * Receives system messages as the bytes they came in (see GuruSystemMessage for their form).
 */
public interface SmBytesReceiver
{
	public void receiveGuruSystemMessage(byte[] smBytes);
}
