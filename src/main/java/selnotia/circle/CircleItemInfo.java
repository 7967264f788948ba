/*
 * Plain public-field record of one circle: identity, text, creator, creation time, coordinates,
 * selection.
 */
package selnotia.circle;

public class CircleItemInfo {
    public String cid; 
    public String name;
    public String kind;
    public String desc;
    public int user_flag;
    public String create_uid;
    public long create_time;
    public double gps_lng;
    public double gps_lat;    
    public boolean bSelected = false;
}
