/*
 * Finds a server on the local network by UDP broadcast. An 8-byte request, a two-byte header
 * followed by the token, goes to port 35891: first to the global broadcast address, then to each
 * broadcast address of every non-loopback interface that is up. The first reply that contains the
 * token and yields a positive port ends the search with the sender's address and that port. All
 * attempts share one socket with a 5-second receive timeout, closed before returning, and null
 * means no usable reply came.
 */
package com.pelnenor.registrationutils.version4.network.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    private static final String DATA = "NCheck"; // Response and request token
    /**
     * Takes the first text run the pattern matches and parses that whole match as the port. When
     * nothing matches or the match is not a plain number, an exception is thrown, which the
     * callers' catch blocks treat as a failed attempt.
     */
    private static int getPortnumber(String str) {
        Pattern p = Pattern.compile("\\w+([0-9]+)\\w+([0-9]+)");

        Matcher m = p.matcher(str);

        if (m.groupCount() > 0) {
            m.find();
            return Integer.valueOf(m.group());
        } else {
            return -1;
        }
    }

    public static String[] sendAndRecieveDatagram() {

        DatagramSocket socket = null;

        try {
            // Broadcast must be enabled before sending to broadcast addresses, and the timeout
            // limits each receive to 5000 ms so a silent network does not block the search
            // indefinitely.
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(5000);

            byte[] data = DATA.getBytes();
            byte[] header = { 0, 6 };

            byte[] packetToSend = new byte[data.length + 2];

            System.arraycopy(header, 0, packetToSend, 0, 2);
            System.arraycopy(data, 0, packetToSend, 2, data.length);

            // A failed global broadcast falls through to the per-interface broadcasts
            try {
                DatagramPacket send = new DatagramPacket(packetToSend, packetToSend.length,
                        InetAddress.getByName("255.255.255.255"), 35891);

                socket.send(send);

                // Replies are read into a 50000-byte buffer; the whole buffer is converted, and
                // trim drops the unused zero bytes after a shorter reply, since it removes
                // characters up to space.
                byte[] buf = new byte[50000];

                DatagramPacket receive = new DatagramPacket(buf, buf.length);

                socket.receive(receive);

                String rcvStr = new String(receive.getData()).trim();

                if (rcvStr.contains(DATA)) {
                    // The sender's address becomes the host; a port of zero or less is ignored and
                    // the search goes on.
                    String host = receive.getAddress().getHostAddress();
                    int respPortNumber = getPortnumber(rcvStr);
                    if (respPortNumber > 0) {

                        return new String[] { host, String.valueOf(respPortNumber) };
                    }
                }

            } catch (Exception ex) {
            }

            Enumeration<NetworkInterface> allInterface = NetworkInterface.getNetworkInterfaces();

            if (allInterface != null) {
                while (allInterface.hasMoreElements()) {
                    NetworkInterface currentInterface = allInterface.nextElement();

                    if ((!currentInterface.isLoopback()) && (currentInterface.isUp())) {
                        Iterator<InterfaceAddress> intAddresses = currentInterface.getInterfaceAddresses().iterator();

                        while (intAddresses.hasNext()) {
                            InetAddress broadcast = intAddresses.next().getBroadcast();

                            if (broadcast != null) {
                                // Each interface attempt rebuilds the same packet that the global
                                // broadcast sent.
                                byte[] dataLocal = DATA.getBytes();
                                byte[] headerLocal = { 0, 6 };

                                byte[] packetToSendLocal = new byte[dataLocal.length + 2];

                                System.arraycopy(headerLocal, 0, packetToSendLocal, 0, 2);
                                System.arraycopy(dataLocal, 0, packetToSendLocal, 2, dataLocal.length);

                                // A failed attempt moves on to the next broadcast address
                                try {
                                    DatagramPacket sendLocal = new DatagramPacket(packetToSendLocal,
                                            packetToSendLocal.length, broadcast, 35891);

                                    socket.send(sendLocal);

                                    byte[] buf = new byte[50000];

                                    DatagramPacket receive = new DatagramPacket(buf, buf.length);

                                    socket.receive(receive);

                                    String rcvStr = new String(receive.getData()).trim();

                                    if (rcvStr.contains(DATA)) {
                                        String host = receive.getAddress().getHostAddress();
                                        int respPortNumber = getPortnumber(rcvStr);
                                        if (respPortNumber > 0) {

                                            return new String[] { host, String.valueOf(respPortNumber) };
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }

            }

        } catch (IOException ex) {
        } finally {
            // Close the port!
            if (socket != null) {
                socket.close();
            }
        }

        return null;
    }
}
