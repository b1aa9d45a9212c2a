/*
 * Stand-in for ft_reader of the card-reader maker's SDK (a USB smart-card reader for MyKad; the
 * SDK is not served by any package registry). It talks to no reader: it names the USB device it
 * was given, and every call that would need the reader reports that none is attached by throwing
 * FtBlueReadException, which the callers already handle. Only the members the app calls.
 */
package com.ralnedex.vms.i_neighbour.cardreader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class ft_reader {

    private static final String NO_READER = "No card reader attached";

    private final UsbDevice device;

    public ft_reader(UsbManager usbManager, UsbDevice device) {
        this.device = device;
    }

    public void open() throws FtBlueReadException {
        throw new FtBlueReadException(NO_READER + " (USB device " + device.getDeviceName() + ")");
    }

    /** Nothing was opened, so there is nothing to close. */
    public void close() {
    }

    public String getManufacturerName() {
        return device.getManufacturerName();
    }

    public String getReaderName() {
        return device.getProductName();
    }

    /** The version of this stand-in, in place of the SDK's. */
    public String getDkVersion() {
        return "stand-in";
    }

    public void getVersion(byte[] version, int[] length) throws FtBlueReadException {
        throw new FtBlueReadException(NO_READER);
    }

    public void startCardStatusMonitoring(Handler handler) throws FtBlueReadException {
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
}
