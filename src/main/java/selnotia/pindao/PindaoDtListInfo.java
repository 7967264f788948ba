/*
 * Holds one section: its tips header and its entries.
 */
package selnotia.pindao;

import java.util.ArrayList;

public class PindaoDtListInfo {
	String tips = null;
	long maxDistance = 0;
	ArrayList<PindaoInfo> data = null;
}
