package ri.core.pipe;

/**
 * The keys dictionary of a pipe: which PktListener gets the packets addressed to a key (0..255).
 */
public class RiriKeys
{
	private PktListener[] _listeners = new PktListener[256];

	public synchronized void put(PktListener listener, int key) throws PktKeysException
	{
		if (key < 0 || key >= _listeners.length) throw new PktKeysException("Key out of range: " + key);
		if (_listeners[key] != null && _listeners[key] != listener) {
			throw new PktKeysException("Key " + key + " already held by " + _listeners[key].getRiRiName());
		}
		_listeners[key] = listener;
	}

	public synchronized PktListener get(int key)
	{
		return (key < 0 || key >= _listeners.length) ? null : _listeners[key];
	}
}
