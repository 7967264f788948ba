package selnotia.udp;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * The packet format of the shop message service (UdpImActivity over UDP, SelnotiaMsgService over
 * TCP): a 4-byte big-endian length, then that many bytes of UTF-8 JSON. A received buffer may be
 * longer than the packet (a whole datagram buffer); the bytes after the packet are ignored.
 */
public class SelnotiaUdpProtocol {

	static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] encodeJsonPkg(String json) {
		byte[] body = (json == null ? "" : json).getBytes(UTF8);
		return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
	}

	/** The JSON text of a packet, or null when the buffer holds no whole packet. */
	public static String decodeJsonPkg(byte[] pkg) {
		if (pkg == null || pkg.length < 4) return null;
		int len = ByteBuffer.wrap(pkg, 0, 4).getInt();
		if (len < 0 || len > pkg.length - 4) return null;
		return new String(pkg, 4, len, UTF8);
	}
}
