/*
 * Serves one client connection on its own thread. Lines read from the socket are tokenized through
 * Encryptor.encryptOrDecrypt, and each token is written back as a line.
 */
package co.ralravik.tok.net;

import control.flow.state.CallCounter;

import co.ralravik.tok.encryptor.Encryptor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class ClientHandler extends Thread
{
    private Socket socket = null;

    public ClientHandler(Socket socket)
    {
        super(threadName);
        this.socket = socket;
        if (CallCounter.count != 0)
            toggle = !toggle;
    }

    @Override
    public void run()
    {
        boolean stop = toggle;
        try
        {
            // With autoflush on, println sends each token as soon as it is produced. Both streams
            // close when the block exits.
            try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream())))
            {
                String inputLine;
                while ((inputLine = in.readLine()) != null)
                {
                    String encrypted = Encryptor.encryptOrDecrypt("enc", inputLine);
                    out.println(encrypted);
                    if (stop)
                        return;
                }

                // Reached only after the client closes its side and readLine returns null.
                socket.close();
            }
        }
        catch (Exception e)
        {
            // A value that fails to transform ends the session, because the exception leaves the
            // loop and is only printed.
            e.printStackTrace();
        }
    }

    private static final String threadName =  "ClientHandler";

    public static boolean toggle = false;
}
