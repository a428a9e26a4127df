package org.jibble.simpleftp;

/*
 * Stand-in for org.jibble.simpleftp.SimpleFTP (Paul Mutton's SimpleFTP, which no registry serves):
 * a small FTP client over a socket. It logs in, switches to binary mode, changes directory and
 * stores files through a passive-mode data connection.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class SimpleFTP {
    private Socket mSocket;
    private BufferedReader mReader;
    private BufferedWriter mWriter;

    /**
     * This stub has only this four-argument connect; the public SimpleFTP also offers
     * connect(host) and connect(host, port), which log in as anonymous.
     */
    public synchronized void connect(String host, int port, String user, String pass) throws IOException {
        if (mSocket != null) {
            throw new IOException("SimpleFTP is already connected. Disconnect first.");
        }
        mSocket = new Socket(host, port);
        mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "ISO-8859-1"));
        mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "ISO-8859-1"));

        expect(readReply(), "220", "SimpleFTP received an unknown response when connecting to the FTP server: ");
        expect(command("USER " + user), "331", "SimpleFTP received an unknown response after sending the user: ");
        expect(command("PASS " + pass), "230", "SimpleFTP was unable to log in with the supplied password: ");
    }

    public synchronized void disconnect() throws IOException {
        try {
            command("QUIT");
        } finally {
            mSocket.close();
            mSocket = null;
        }
    }

    public synchronized boolean cwd(String dir) throws IOException {
        return command("CWD " + dir).startsWith("250 ");
    }

    public synchronized boolean bin() throws IOException {
        return command("TYPE I").startsWith("200 ");
    }

    /**
     * Sends the stream's bytes as the named file in the current directory; true when the server
     * confirms the transfer.
     */
    public synchronized boolean stor(InputStream inputStream, String filename) throws IOException {
        BufferedInputStream input = new BufferedInputStream(inputStream);
        String response = command("PASV");
        expect(response, "227", "SimpleFTP could not request passive mode: ");
        // 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)
        String[] parts = response.substring(response.indexOf('(') + 1, response.indexOf(')')).split(",");
        String ip = parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
        int port = Integer.parseInt(parts[4].trim()) * 256 + Integer.parseInt(parts[5].trim());

        Socket dataSocket = new Socket(ip, port);
        response = command("STOR " + filename);
        if (!response.startsWith("125 ") && !response.startsWith("150 ")) {
            dataSocket.close();
            throw new IOException("SimpleFTP was not allowed to send the file: " + response);
        }
        BufferedOutputStream output = new BufferedOutputStream(dataSocket.getOutputStream());
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
        output.close();
        input.close();
        return readReply().startsWith("226 ");
    }

    private String command(String line) throws IOException {
        if (mSocket == null) {
            throw new IOException("SimpleFTP is not connected.");
        }
        mWriter.write(line + "\r\n");
        mWriter.flush();
        return readReply();
    }

    /**
     * Reads one reply; a multi-line reply ("123-...") ends at the line "123 ...".
     */
    private String readReply() throws IOException {
        String line = mReader.readLine();
        if (line == null) {
            throw new IOException("SimpleFTP lost the connection to the FTP server.");
        }
        if (line.length() > 3 && line.charAt(3) == '-') {
            String end = line.substring(0, 3) + " ";
            while (line != null && !line.startsWith(end)) {
                line = mReader.readLine();
            }
            if (line == null) {
                throw new IOException("SimpleFTP lost the connection to the FTP server.");
            }
        }
        return line;
    }

    private static void expect(String response, String code, String message) throws IOException {
        if (!response.startsWith(code + " ")) {
            throw new IOException(message + response);
        }
    }
}
