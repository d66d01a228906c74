/*
 * Measures how far the local clock is from a public NTP server with a single UDP exchange on port
 * 123, returning the offset in milliseconds, positive when the server is ahead. The call blocks up
 * to one second for the reply and throws on a timeout or any network error.
 */
package com.torvibex.flash.reg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NTPUtils {
    private static final int TIMEOUT = 1000;
    private static final boolean DEBUG = false;

    public static long getTimeOffset() throws Exception {
        String ntpServerAddress = "time.windows.com";
        DatagramSocket socket = new DatagramSocket();
        InetAddress address = InetAddress.getByName(ntpServerAddress);
        // Set up the data
        byte[] socketBuffer = new NtpMessage().toByteArray();
        // Adding 2208988800 converts Unix seconds to NTP seconds counted from 1900, and byte 40 is
        // where the packet's transmit timestamp field starts.
        DatagramPacket packet = new DatagramPacket(socketBuffer, socketBuffer.length, address, 123);

        // Set the transmit timestamp *just* before sending the packet
        NtpMessage.encodeTimestamp(packet.getData(), 40, (System.currentTimeMillis() / 1000.0) + 2208988800.0);

        socket.setSoTimeout(TIMEOUT);
        socket.send(packet);
        packet = new DatagramPacket(socketBuffer, socketBuffer.length);
        socket.receive(packet);

        // Immediately record the incoming timestamp
        double destinationTimestamp = (System.currentTimeMillis() / 1000.0) + 2208988800.0;

        NtpMessage msg = new NtpMessage(packet.getData());

        // Extract the server receive and transmit timestamps
        double t2 = msg.receiveTimestamp;
        double t3 = msg.transmitTimestamp;

        double roundTripDelay = (destinationTimestamp - msg.originateTimestamp) - (t3 - t2);
        // Example: originate 1000.0, server receive 1005.1 and transmit 1005.2, arrival 1000.3
        // gives (5.1 + 4.9) / 2 = 5.0 s, returned as 5000.
        double clockOffset = ((t2 - msg.originateTimestamp) + (t3 - destinationTimestamp)) / 2;
        socket.close();
        return (long) (clockOffset * 1000);
    }
}
