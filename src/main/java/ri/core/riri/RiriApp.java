package ri.core.riri;

import ri.core.guru.sm.GuruSystemMessage;

/**
 * An application registered with a Guru, told what the Guru asks of it.
 */
public interface RiriApp
{
	public void ririExitApplication();
	public void ririUserChanged(String cid);
	public void ririZorderTop();
	public void receiveGuruSystemMessage(GuruSystemMessage sm);
}
