package ri.core.riri;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Something that writes itself as riri bytes, with the separators of its level.
 */
public interface RiriStreamable
{
	public void ririOut(OutputStream out) throws IOException;
	public void setRiriLevel(int level);
}
