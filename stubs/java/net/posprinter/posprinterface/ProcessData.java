package net.posprinter.posprinterface;

/*
 * Stand-in for net.posprinter.posprinterface.ProcessData (POS printer vendor SDK, which no registry
 * serves): the bytes to send to the printer.
 */

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
