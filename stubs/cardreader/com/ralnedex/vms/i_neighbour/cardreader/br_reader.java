/*
 * Stand-in for br_reader of the card-reader maker's SDK (a Bluetooth smart-card reader for MyKad;
 * the SDK is not served by any package registry). It holds the socket streams it was given but
 * speaks no reader protocol: every call that would need the reader reports that none is attached
 * by throwing FtBlueReadException, which the callers already handle. Only the members the app
 * calls.
 */
package com.ralnedex.vms.i_neighbour.cardreader;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class br_reader {

    private static final String NO_READER = "No card reader attached";

    private final InputStream input;
    private final OutputStream output;

    public br_reader(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    /** The version of this stand-in, in place of the SDK's. */
    public String getDkVersion() {
        return "stand-in";
    }

    public void registerCardStatusMonitoring(Handler handler) throws FtBlueReadException {
        throw new FtBlueReadException(NO_READER);
    }

    public int getCardStatus() throws FtBlueReadException {
        throw new FtBlueReadException(NO_READER);
    }

    public int PowerOn() throws FtBlueReadException {
        throw new FtBlueReadException(NO_READER);
    }

    public int PowerOff() throws FtBlueReadException {
        throw new FtBlueReadException(NO_READER);
    }

    public int transApdu(int length, byte[] apdu, int[] receiveLength, byte[] receiveBuffer)
            throws FtBlueReadException {
        throw new FtBlueReadException(NO_READER);
    }

    /** Closes the streams to the reader; the caller closes the socket itself. */
    public void readerClose() throws FtBlueReadException {
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            throw new FtBlueReadException(e.toString());
        }
    }
}
