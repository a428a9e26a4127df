package com.renroza.salesdiary.escposprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.renroza.salesdiary.escposprinter.connection.tcp.TcpConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Network receipt printing as PrintThermalData.printTcp does it: the marked-up receipt goes to the
 * printer's socket as ESC/POS, and a printer that is not there ends in the error callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncEscPosPrintTest {

    private final int[] result = {0};

    private AsyncEscPosPrint.OnPrintFinished recorder() {
        return new AsyncEscPosPrint.OnPrintFinished() {
            @Override
            public void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException) {
                result[0] = codeException;
            }

            @Override
            public void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter) {
                result[0] = AsyncEscPosPrint.FINISH_SUCCESS;
            }
        };
    }

    private void awaitResult() throws Exception {
        for (int i = 0; i < 100 && result[0] == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void receiptReachesTheNetworkPrinterAsEscPos() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<byte[]> received = pool.submit(() -> {
            try (Socket socket = printer.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        });

        AsyncEscPosPrinter job = new AsyncEscPosPrinter(new TcpConnection("127.0.0.1", printer.getLocalPort()), 203, 48f, 32)
                .setTextToPrint("[C]<b>INVOICE</b>\n[L]Soap x2[R]40.00\n[C]<qrcode size='20'>INV-1</qrcode>");
        new AsyncTcpEscPosPrint(context, recorder()).execute(job);
        byte[] bytes = received.get(10, TimeUnit.SECONDS);
        awaitResult();
        printer.close();

        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOfRange(bytes, 0, 2));
        // centred, bold on, the title, bold off
        assertTrue(text.contains("\u001Ba\u0001\u001BE\u0001INVOICE\u001BE\u0000"));
        // two columns of 16 characters: the name on the left, the amount on the right
        assertTrue(text.contains("Soap x2         " + "           40.00"));
        // the QR code data is stored (GS ( k, length 5 + 3) and printed
        assertTrue(text.contains("\u001D(k\u0008\u00001P0INV-1\u001D(k\u0003\u00001Q0"));
        assertArrayEquals(new byte[]{0x1B, 0x64, 0x03, 0x1D, 0x56, 0x01}, Arrays.copyOfRange(bytes, bytes.length - 6, bytes.length));
        assertEquals(AsyncEscPosPrint.FINISH_SUCCESS, result[0]);
    }

    @Test
    public void missingNetworkPrinterEndsInTheErrorCallback() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();

        AsyncEscPosPrinter job = new AsyncEscPosPrinter(new TcpConnection("127.0.0.1", port), 203, 48f, 32).setTextToPrint("[L]Hello");
        new AsyncTcpEscPosPrint(ApplicationProvider.getApplicationContext(), recorder()).execute(job);
        awaitResult();

        assertEquals(AsyncEscPosPrint.FINISH_PRINTER_DISCONNECTED, result[0]);
    }
}
