/*
 * Reaches a printer over a plain TCP socket and gives DeviceConnection the socket's output stream
 * for its buffered send. connect does nothing when already connected, and disconnect releases both
 * the stream and the socket.
 */
package com.renroza.salesdiary.escposprinter.connection.tcp;

import com.renroza.salesdiary.escposprinter.connection.DeviceConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A network printer reached at address:port (raw printing, usually port 9100).
 */
public class TcpConnection extends DeviceConnection {
    private Socket socket = null;
    private String address;
    private int port;

    public TcpConnection(String address, int port) {
        this.address = address;
        this.port = port;
    }

    @Override
    public boolean isConnected() {
        // Needs the socket and the output stream together, so a socket left without a stream does
        // not count as connected.
        return this.socket != null && this.socket.isConnected() && super.isConnected();
    }

    @Override
    public TcpConnection connect() throws IOException {
        if (this.isConnected()) {
            return this;
        }
        try {
            this.socket = new Socket();
            // Waits at most 30 seconds for the connection to be made.
            this.socket.connect(new InetSocketAddress(this.address, this.port), 30000);
            this.outputStream = this.socket.getOutputStream();
            this.data = new byte[0];
        } catch (IOException e) {
            // Closes whatever was opened before the failure, then rethrows with the cause
            // attached.
            this.disconnect();
            throw new IOException("Unable to connect to TCP device.", e);
        }
        return this;
    }

    @Override
    public TcpConnection disconnect() {
        this.data = new byte[0];
        // Close errors are printed and ignored and each field is nulled, so a second call does
        // nothing.
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.outputStream = null;
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.socket = null;
        }
        return this;
    }
}
