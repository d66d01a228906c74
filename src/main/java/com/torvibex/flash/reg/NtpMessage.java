package com.torvibex.flash.reg;

/**
 * A 48-byte NTP packet (RFC 4330): a client request, or the timestamps read from a server's
 * reply. Timestamps are seconds since 1 January 1900, stored as 32 bits of seconds and 32 bits of
 * fraction.
 */
public class NtpMessage {
	private static final double FRACTION = 4294967296.0; // 2^32

	public double originateTimestamp;
	public double receiveTimestamp;
	public double transmitTimestamp;

	/** A client request: version 3, mode 3. */
	public NtpMessage() {
	}

	/** Reads the originate (offset 24), receive (32) and transmit (40) timestamps of a reply. */
	public NtpMessage(byte[] array) {
		originateTimestamp = decodeTimestamp(array, 24);
		receiveTimestamp = decodeTimestamp(array, 32);
		transmitTimestamp = decodeTimestamp(array, 40);
	}

	public byte[] toByteArray() {
		byte[] p = new byte[48];
		p[0] = (byte) ((3 << 3) | 3); // leap indicator 0, version 3, mode 3 (client)
		encodeTimestamp(p, 40, transmitTimestamp);
		return p;
	}

	public static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
		long seconds = (long) Math.floor(timestamp);
		long fraction = (long) ((timestamp - seconds) * FRACTION);
		writeUnsigned(array, pointer, seconds);
		writeUnsigned(array, pointer + 4, fraction);
	}

	private static double decodeTimestamp(byte[] array, int pointer) {
		return readUnsigned(array, pointer) + readUnsigned(array, pointer + 4) / FRACTION;
	}

	private static void writeUnsigned(byte[] array, int pointer, long value) {
		for (int i = 3; i >= 0; i--) {
			array[pointer + i] = (byte) value;
			value >>= 8;
		}
	}

	private static long readUnsigned(byte[] array, int pointer) {
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (array[pointer + i] & 0xff);
		}
		return value;
	}
}
