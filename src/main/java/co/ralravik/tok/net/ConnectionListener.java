/*
 * Accepts connections on the given port and starts a separate ClientHandler thread for each
 * accepted socket, so clients are served concurrently.
 */
package co.ralravik.tok.net;

import java.io.IOException;
import java.net.ServerSocket;

public class ConnectionListener {
    public static void listen(int port) {
        boolean stop = ClientHandler.toggle;
        try (ServerSocket socket = new ServerSocket(port)) {
            boolean running = true;
            while (running) {
                new ClientHandler(socket.accept()).start();
                if (stop) {
                    return;
                }
            }
        } catch (IOException e) {
            System.err.println(errorPrefix + port);
            // If the port cannot be opened or accepted on, the whole process ends with status -1.
            System.exit(-1);
        }
    }

    private static final String errorPrefix =  "ERROR: cannot listen on port ";
}
