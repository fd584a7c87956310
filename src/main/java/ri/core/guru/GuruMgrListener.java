package ri.core.guru;

/**
 * Told when a GuruMgr's connection closes and when it comes back.
 */
public interface GuruMgrListener
{
	public void guruMgrClosed(GuruMgr guruMgr);
	public void guruMgrReconnected(GuruMgr guruMgr);
}
