package com.obvelor.lisa.gui;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * What another process (a second start of the workstation, the Eclipse connector) may ask of a
 * running workstation.
 */
public interface ITMRemote extends Remote {

    /**
     * Brings the workstation to the front and opens each file in the editor for its type.
     *
     * @param files the files to open
     * @throws RemoteException on rmi errors
     */
    void openSomething(String[] files) throws RemoteException;
}
