/*
 * Stand-in for FtBlueReadException of the card-reader maker's SDK (not served by any package
 * registry): the checked error the reader classes ft_reader and br_reader report.
 */
package com.ralnedex.vms.i_neighbour.cardreader;

public class FtBlueReadException extends Exception {

    public FtBlueReadException(String message) {
        super(message);
    }
}
