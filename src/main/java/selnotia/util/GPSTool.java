package selnotia.util;

/** Distances on the earth's surface. */
public class GPSTool {

	private static final double EARTH_RADIUS = 6378137.0;

	/** The great-circle distance in metres between two points given as longitude, latitude. */
	public static double calcDistance(double lng1, double lat1, double lng2, double lat2) {
		double rLat1 = Math.toRadians(lat1);
		double rLat2 = Math.toRadians(lat2);
		double a = rLat1 - rLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(rLat1) * Math.cos(rLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}
}
