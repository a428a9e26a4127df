/*
 * Runs one print job off the UI thread: doInBackground turns the job's formatted text into bytes
 * with formattedTextToBytes, then connects, buffers, sends and disconnects, and maps the outcome
 * to a FINISH code. onPostExecute turns that code into a toast, when the context is still alive,
 * and a call to OnPrintFinished. The conversion splits the text into lines, each line into aligned
 * columns, and each column into plain text and style tags, with whole-line images and QR codes
 * handled apart. The field printer carries the job from the background step to the callback.
 */
package com.renroza.salesdiary.escposprinter;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.renroza.salesdiary.escposprinter.connection.DeviceConnection;
import com.renroza.salesdiary.escposprinter.textparser.PrinterTextParserImg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prints an AsyncEscPosPrinter's formatted text in the background: the text is turned into
 * ESC/POS bytes, sent over the printer's connection, and the paper is fed and cut.
 *
 * The text is line based. A line holds one or more columns, each opened by [L], [C] or [R];
 * several columns share the line's characters equally. Inside a column &lt;b&gt;, &lt;u&gt; and
 * &lt;font size='big|tall|wide|normal'&gt; style the text; a line may instead hold an
 * &lt;img&gt; (hexadecimal raster command, see PrinterTextParserImg) or a
 * &lt;qrcode size='mm'&gt;.
 */
public abstract class AsyncEscPosPrint extends AsyncTask<AsyncEscPosPrinter, Integer, Integer> {
    public final static int FINISH_SUCCESS = 1;
    public final static int FINISH_NO_PRINTER = 2;
    public final static int FINISH_PRINTER_DISCONNECTED = 3;
    public final static int FINISH_PARSER_ERROR = 4;

    /**
     * Held weakly so a pending print does not keep a finished screen alive; the toast is dropped
     * once it has gone.
     */
    protected WeakReference<Context> weakContext;
    protected OnPrintFinished onPrintFinished;
    /**
     * Set in doInBackground and read in onPostExecute; stays null when the task was started with
     * no job, so the callbacks can receive null.
     */
    protected AsyncEscPosPrinter printer;

    public AsyncEscPosPrint(Context context, OnPrintFinished onPrintFinished) {
        this.weakContext = new WeakReference<>(context);
        this.onPrintFinished = onPrintFinished;
    }

    @Override
    protected Integer doInBackground(AsyncEscPosPrinter... printersData) {
        if (printersData.length == 0) {
            return FINISH_NO_PRINTER;
        }
        // Kept before the connection check so the error callback still receives the job when it
        // has no connection.
        this.printer = printersData[0];
        DeviceConnection deviceConnection = this.printer.getPrinterConnection();
        if (deviceConnection == null) {
            return FINISH_NO_PRINTER;
        }
        byte[] bytes;
        // Bytes are built before connecting, so any exception from the conversion, such as a QR
        // size number too big for an int, ends as FINISH_PARSER_ERROR without opening the link.
        try {
            bytes = formattedTextToBytes(this.printer, this.printer.getTextToPrint());
        } catch (Exception e) {
            e.printStackTrace();
            return FINISH_PARSER_ERROR;
        }
        try {
            // connect comes first because the connections shown clear their buffer when they
            // connect, so bytes written earlier would be lost; write only buffers and send pushes
            // everything at once.
            deviceConnection.connect();
            deviceConnection.write(bytes);
            deviceConnection.send();
            deviceConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            // Disconnect on failure too, so an opened socket or stream and the buffered bytes are
            // released before reporting.
            deviceConnection.disconnect();
            return FINISH_PRINTER_DISCONNECTED;
        }
        return FINISH_SUCCESS;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Context context = this.weakContext.get();
        if (result == FINISH_SUCCESS) {
            if (this.onPrintFinished != null) {
                this.onPrintFinished.onSuccess(this.printer);
            }
            return;
        }
        if (context != null) {
            // Any code other than success, no printer or disconnected, in practice
            // FINISH_PARSER_ERROR, shows the invalid-text message.
            String message = result == FINISH_NO_PRINTER ? "The application can't find any printer connected."
                    : result == FINISH_PRINTER_DISCONNECTED ? "Unable to connect the printer."
                    : "The text to print is not valid.";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        // The callback runs even when the context is gone and no toast was shown.
        if (this.onPrintFinished != null) {
            this.onPrintFinished.onError(this.printer, result);
        }
    }

    /**
     * Group 1 is the alignment letter of a column marker.
     */
    private static final Pattern COLUMN = Pattern.compile("\\[([LCR])\\]");
    /**
     * Groups: 1 the slash of a closing tag (empty when opening), 2 the tag name, 3 an optional
     * size word with optional quotes; tags not of this form are printed as text.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(b|u|font)(?:\\s+size=['\"]?(\\w+)['\"]?)?\\s*>");
    /**
     * Matched against the whole trimmed column: group 1 is the optional size in millimetres, group
     * 2 the data.
     */
    private static final Pattern QRCODE = Pattern.compile("<qrcode(?:\\s+size=['\"]?(\\d+)['\"]?)?\\s*>(.*?)</qrcode>");
    private static final Charset CHARSET = Charset.forName("windows-1252");

    /**
     * The ESC/POS bytes of the formatted text: initialise, every line, then feed and a partial
     * cut.
     */
    public static byte[] formattedTextToBytes(EscPosPrinterSize printerSize, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1B, 0x40});
        // character table WPC1252, matching the encoding of the text
        out.write(new byte[]{0x1B, 0x74, 0x10});
        // Carriage returns are dropped so CRLF text splits the same way, and the -1 limit keeps
        // trailing empty strings, so "A\n" prints A and then one blank line.
        for (String line : text.replace("\r", "").split("\n", -1)) {
            writeLine(out, printerSize, line);
        }
        out.write(new byte[]{0x1B, 0x64, 0x03});
        out.write(new byte[]{0x1D, 0x56, 0x01});
        return out.toByteArray();
    }

    private static void writeLine(ByteArrayOutputStream out, EscPosPrinterSize printerSize, String line) throws IOException {
        List<String> aligns = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        Matcher m = COLUMN.matcher(line);
        // Text before the first [L]/[C]/[R] is a left column of its own; a line without any tag
        // is one left column.
        int start = 0;
        String align = "L";
        while (m.find()) {
            // Skips the empty column before a marker that opens the line but keeps empty columns
            // between markers: "Qty [R]5" gives a left "Qty " and a right "5", while
            // "[L]Total[R]100" gives just Total and 100.
            if (m.start() > 0 || start > 0) {
                aligns.add(align);
                columns.add(line.substring(start, m.start()));
            }
            align = m.group(1);
            start = m.end();
        }
        // The text after the last marker, or the whole line when there is none, is always the
        // final column.
        aligns.add(align);
        columns.add(line.substring(start));

        String only = columns.get(0).trim();
        // An image or QR code is recognised only as the line's single column; substring 5 and
        // length minus 6 strip the <img> and </img> tags.
        if (columns.size() == 1 && only.startsWith("<img>") && only.endsWith("</img>")) {
            out.write(alignCommand(aligns.get(0)));
            out.write(PrinterTextParserImg.hexadecimalStringToBytes(only.substring(5, only.length() - 6)));
            // Alignment goes back to left so it does not carry into the next line.
            out.write(alignCommand("L"));
            return;
        }
        Matcher qr = QRCODE.matcher(only);
        if (columns.size() == 1 && qr.matches()) {
            out.write(alignCommand(aligns.get(0)));
            // Without a size attribute the code is made 20 mm wide.
            writeQrCode(out, printerSize, qr.group(2), qr.group(1) == null ? 20 : Integer.parseInt(qr.group(1)));
            out.write(alignCommand("L"));
            out.write(0x0A);
            return;
        }

        if (columns.size() == 1) {
            out.write(alignCommand(aligns.get(0)));
            writeStyledText(out, columns.get(0));
        } else {
            // Columns share the line: 32 characters and two columns give 16 each, the text
            // placed left, centred or right inside its share.
            int width = printerSize.getPrinterNbrCharactersPerLine() / columns.size();
            out.write(alignCommand("L"));
            for (int i = 0; i < columns.size(); i++) {
                String column = columns.get(i);
                // Only characters left after removing style tags count toward the share; a column
                // longer than its share gets no padding, and with three columns on 32 characters
                // each gets 10 and 2 stay unused.
                int visible = TAG.matcher(column).replaceAll("").length();
                int pad = Math.max(0, width - visible);
                // Right puts all padding before the text, centre splits it with the odd space
                // after, left puts it all after: "Total" in 16 leaves 11, so centred gives 5
                // before and 6 after.
                int left = aligns.get(i).equals("R") ? pad : aligns.get(i).equals("C") ? pad / 2 : 0;
                out.write(spaces(left));
                writeStyledText(out, column);
                out.write(spaces(pad - left));
            }
        }
        // Turns bold, underline and character size off with the same commands writeStyledText
        // uses, so a tag left open cannot carry into the next line.
        out.write(new byte[]{0x1B, 0x45, 0x00, 0x1B, 0x2D, 0x00, 0x1D, 0x21, 0x00});
        out.write(0x0A);
    }

    private static void writeStyledText(ByteArrayOutputStream out, String text) throws IOException {
        Matcher m = TAG.matcher(text);
        int start = 0;
        while (m.find()) {
            // Text between tags is encoded as windows-1252 to match the character table chosen at
            // the start.
            out.write(text.substring(start, m.start()).getBytes(CHARSET));
            boolean close = m.group(1).length() > 0;
            String tag = m.group(2);
            if (tag.equals("b")) {
                out.write(new byte[]{0x1B, 0x45, (byte) (close ? 0 : 1)});
            } else if (tag.equals("u")) {
                out.write(new byte[]{0x1B, 0x2D, (byte) (close ? 0 : 1)});
            } else {
                // A closing font tag, one without a size, or an unknown size word all give normal
                // size.
                String size = close || m.group(3) == null ? "normal" : m.group(3);
                byte mode = size.equals("big") ? (byte) 0x11 : size.equals("tall") ? (byte) 0x01 : size.equals("wide") ? (byte) 0x10 : (byte) 0x00;
                out.write(new byte[]{0x1D, 0x21, mode});
            }
            start = m.end();
        }
        out.write(text.substring(start).getBytes(CHARSET));
    }

    /**
     * GS ( k: model 2, module size from the wanted size in millimetres, error level M, store the
     * data, print it.
     */
    private static void writeQrCode(ByteArrayOutputStream out, EscPosPrinterSize printerSize, String data, int sizeMM) throws IOException {
        // QR data is encoded as UTF-8, unlike the printed text.
        byte[] content = data.getBytes(Charset.forName("UTF-8"));
        // 20 mm at 203 dpi is 160 dots, and 160 / 33 gives module size 4; the result is clamped to
        // 1 through 16.
        int moduleSize = Math.max(1, Math.min(16, printerSize.mmToPx(sizeMM) / 33));
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize});
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});
        // The store command's length counts the three bytes after it plus the data, written low
        // byte first: 10 bytes of data give 13, sent as 0x0D 0x00.
        int length = content.length + 3;
        out.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (length & 0xFF), (byte) ((length >> 8) & 0xFF), 0x31, 0x50, 0x30});
        out.write(content);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
    }

    private static byte[] alignCommand(String align) {
        return new byte[]{0x1B, 0x61, (byte) (align.equals("C") ? 1 : align.equals("R") ? 2 : 0)};
    }

    private static byte[] spaces(int count) {
        // A negative count gives an empty array.
        byte[] bytes = new byte[Math.max(0, count)];
        java.util.Arrays.fill(bytes, (byte) ' ');
        return bytes;
    }

    /**
     * Both methods are called from onPostExecute on the UI thread; onError gets a FINISH code
     * other than success.
     */
    public static abstract class OnPrintFinished {
        public abstract void onError(AsyncEscPosPrinter asyncEscPosPrinter, int codeException);

        public abstract void onSuccess(AsyncEscPosPrinter asyncEscPosPrinter);
    }
}
