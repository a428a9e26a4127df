package com.renroza.salesdiary.escposprinter.connection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A link to a printer. Bytes written are kept until send() pushes them to the device's output
 * stream in one go.
 */
public abstract class DeviceConnection {
    protected OutputStream outputStream;
    protected byte[] data = new byte[0];

    public abstract DeviceConnection connect() throws IOException;

    public abstract DeviceConnection disconnect();

    public boolean isConnected() {
        return this.outputStream != null;
    }

    public void write(byte[] bytes) {
        byte[] data = new byte[bytes.length + this.data.length];
        System.arraycopy(this.data, 0, data, 0, this.data.length);
        System.arraycopy(bytes, 0, data, this.data.length, bytes.length);
        this.data = data;
    }

    public void send() throws IOException {
        if (!this.isConnected()) {
            throw new IOException("Unable to send data to device.");
        }
        this.outputStream.write(this.data);
        this.outputStream.flush();
        this.data = new byte[0];
    }
}
