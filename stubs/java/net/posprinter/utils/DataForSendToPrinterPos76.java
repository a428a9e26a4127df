package net.posprinter.utils;

/*
 * Stand-in for net.posprinter.utils.DataForSendToPrinterPos76 (POS printer vendor SDK, which no
 * registry serves): ESC/POS commands for 76 mm printers.
 */

public class DataForSendToPrinterPos76 {

    /**
     * ESC @: resets the printer.
     */
    public static byte[] initializePrinter() {
        return new byte[]{0x1B, 0x40};
    }

    /**
     * LF: prints the buffer and feeds one line.
     */
    public static byte[] printAndFeedLine() {
        return new byte[]{0x0A};
    }
}
