// Replacement of a library that cannot be had: the sessionless IPMI "Get System GUID" request over RMCP.
package com.velvera.ipmi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class IPMIMessagingCommand {
    public static final int PORT = 623;

    public static byte[] getSystemGUIDByIP(String ip) {
        return getSystemGUIDByIP(ip, 2, 1000);
    }

    // retries: attempts made (at least one); timeout: milliseconds per attempt, 0 or less for 1000.
    public static byte[] getSystemGUIDByIP(String ip, int retries, int timeout) {
        // RMCP (version 6, no ack, class IPMI), IPMI 1.5 session header (no auth, no session), then the
        // message: BMC 0x20, netfn App 0x06, requester 0x81, seq 0, cmd 0x37, with both checksums.
        byte[] request = {0x06, 0x00, (byte) 0xff, 0x07, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7,
                0x20, 0x06 << 2, (byte) 0xc8, (byte) 0x81, 0x00, 0x37, (byte) 0x48};
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout > 0 ? timeout : 1000);
            InetAddress address = InetAddress.getByName(ip);
            for (int i = 0; i < Math.max(1, retries); i++) {
                socket.send(new DatagramPacket(request, request.length, address, PORT));
                byte[] buffer = new byte[512];
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                byte[] guid = parse(Arrays.copyOf(buffer, answer.getLength()));
                if (guid != null)
                    return guid;
            }
        } catch (Exception e) {
            // unreachable address or no network: nothing answers
        }
        return null;
    }

    private static byte[] parse(byte[] b) {
        if (b.length < 14 || b[0] != 0x06 || b[3] != 0x07)
            return null;
        int msg = b[4] == 0 ? 14 : 30; // session header with or without the 16-byte auth code
        // message: rqSA, netfn/LUN, checksum, rsSA, seq/LUN, cmd, completion code, 16 GUID bytes, checksum
        if (b.length < msg + 24 || (b[msg + 1] & 0xff) >> 2 != 0x07 || b[msg + 5] != 0x37 || b[msg + 6] != 0)
            return null;
        return Arrays.copyOfRange(b, msg + 7, msg + 23);
    }

    // Layout read: guid[2..5] = '0','1','M','S' marks a board of this maker; guid[6..7] = its generation's two digits reversed (X12: '2','1').
    public static boolean isBeforeX12(byte[] guid) {
        if (guid == null || guid.length < 8 || guid[2] != '0' || guid[3] != '1' || guid[4] != 'M' || guid[5] != 'S')
            return false;
        if (!Character.isDigit(guid[6]) || !Character.isDigit(guid[7]))
            return false;
        return (guid[7] - '0') * 10 + (guid[6] - '0') < 12;
    }
}
