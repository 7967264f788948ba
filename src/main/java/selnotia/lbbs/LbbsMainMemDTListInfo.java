/*
 * Holds one group for the list: its caption and its members.
 */
package selnotia.lbbs;

import selnotia.pindao.PindaoMemInfo;

import java.util.ArrayList;

public class LbbsMainMemDTListInfo  {
	public String  tips = null; 
	public long   maxDistance = 0;
	public ArrayList<PindaoMemInfo> data = null;
}
