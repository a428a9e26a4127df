package net.posprinter.posprinterface;

/*
 * Stand-in for net.posprinter.posprinterface.IMyBinder (POS printer vendor SDK, which no registry
 * serves): what PosprinterService's binder offers.
 */

public interface IMyBinder {
    void connectBtPort(String bluetoothAddress, UiExecute uiExecute);

    void acceptdatafromprinter(UiExecute uiExecute);

    void writeDataByYouself(UiExecute uiExecute, ProcessData processData);
}
