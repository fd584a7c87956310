package ri.core.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Walks a folder tree and hands each file (not folder) to doFileRecurseAction.
 */
public abstract class FileRecursor
{
	public abstract void doFileRecurseAction(File file);

	/** Visits every file under dir that filter accepts (all when filter is null); folders are entered whatever the filter says. */
	public void recurseOn(File dir, FileFilter filter)
	{
		File[] files = (dir == null) ? null : dir.listFiles();
		if (files == null) return;
		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory()) recurseOn(files[i], filter);
			else if (filter == null || filter.accept(files[i])) doFileRecurseAction(files[i]);
		}
	}
}
