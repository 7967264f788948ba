/*
 * Orders Long values from largest to smallest, e.g. 5 sorts before 3; both arguments must be Long.
 */
package selnotia.fromzjtxpost.util;

import java.util.Comparator;

public class ComparativeNumberUtil implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		Long l1 = (Long) obj1;
		Long l2 = (Long) obj2;
		int num = l2.compareTo(l1);
		return num;
	}

}
