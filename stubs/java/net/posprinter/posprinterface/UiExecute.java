package net.posprinter.posprinterface;

/*
 * Stand-in for net.posprinter.posprinterface.UiExecute (POS printer vendor SDK, which no registry
 * serves): the outcome of a printer task, called on the main thread.
 */

public interface UiExecute {
    void onsucess();

    void onfailed();
}
