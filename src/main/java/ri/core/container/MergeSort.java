package ri.core.container;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stable sorts into natural order (the JDK's sorts are stable merge sorts); the items must be
 * Comparable with each other, e.g. Strings or KeyValPairs (by key).
 */
public class MergeSort
{
	private MergeSort() {;}

	public static void sort(List list)
	{
		if (list != null) Collections.sort(list);
	}

	public static void sort(Object[] oa)
	{
		if (oa != null) Arrays.sort(oa);
	}
}
