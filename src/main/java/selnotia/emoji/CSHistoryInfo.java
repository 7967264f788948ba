package selnotia.emoji;

/**
 * One history entry. A save_time of 0 is treated as invalid when saving.
 */
public class CSHistoryInfo {
	public String cs;
	public long save_time;
	
	public CSHistoryInfo() {
		super();
	}
	
	public CSHistoryInfo(String cs, long save_time) {
		this.cs = cs;
		this.save_time = save_time;
	}
	
}
