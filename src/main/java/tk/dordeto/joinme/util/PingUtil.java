package tk.dordeto.joinme.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether a server on this machine accepts connections.
 */
public class PingUtil {

    /**
     * True when something on localhost accepts a TCP connection on the port within one second.
     */
    public static boolean PingServer(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
