/*
 * Reads personal fields and a photo from a card through an ft_reader by sending hex-encoded
 * command sequences and logging the decoded replies. setFT runs fixed groups of commands in order:
 * the first group starts with a select command sent only once, and each group then sends a length
 * setup, a field request and a read, decoding only the reply to its last command from hex into
 * text. After the text fields it requests the photo in 255-byte blocks, joins the blocks as hex
 * and turns them into a Bitmap. All exchanges share one command buffer, one length array and one
 * 1024-byte reply buffer, so each reply overwrites the one before. Results are only written to the
 * log; nothing is returned or stored.
 */
package com.ralnedex.vms.i_neighbour.cardreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

public class FtReaderFunction {

    /**
     * Reader used for every exchange; after each transApdu call the code reads receiveLength[0] as
     * the number of reply bytes in responseBuffer, and only a return of 0 leads to the reply being
     * decoded.
     */
    private ft_reader mCard;

    public FtReaderFunction(ft_reader card) {
        mCard = card;
    }

    /**
     * Command prefixes as hex text; setFT appends per-field suffixes, and within a group the same
     * length byte follows SET_LENGTH_CMD and READ_INFO, e.g. "1200" and "12" for the first field.
     */
    String SELECT_APDU = "00A404000AA0000000744A504E0010";
    String SET_LENGTH_CMD = "C832000005080000";
    String COMMAND_APDU = "CC0000000801000100";
    String READ_INFO = "CC060000";

    /**
     * Shared by every exchange: responseBuffer is reused, so each reply must be decoded before the
     * next command is sent.
     */
    byte[] apduBuffer;
    int[] receiveLength = new int[2];
    byte[] responseBuffer = new byte[1024];

    public void setFT(){
        // Only this group starts with the select command, so it goes out once, ahead of every
        // other group; the field decoded here is the reply at index 3, the last command.
        String[] array_citizenship = {SELECT_APDU, new StringBuilder(SET_LENGTH_CMD).append("1200").toString(), new StringBuilder(COMMAND_APDU).append("48011200").toString(), new StringBuilder(READ_INFO).append("12").toString()};
        int i;
        String citizenship_dataSendStr;
        for (i = 0; i<array_citizenship.length; i++) {
            citizenship_dataSendStr = array_citizenship[i];
            apduBuffer = hexStringToBytes(citizenship_dataSendStr);
            // Any exception from the exchange or the decoding is caught and dropped, so a failed
            // step logs nothing and the loop moves on to the next command.
            try {
                int ret = mCard.transApdu(apduBuffer.length, apduBuffer, receiveLength, responseBuffer);
                if (ret == 0) {
                    if (i == 3) {
                        String hex = byte2HexStr(responseBuffer, receiveLength[0]);
                        String citizenship = convertHexToString(hex);
                        Log.d("CardReader", "Citizenship  => " + citizenship);
                    }
                }
            } catch (Exception e) {
            }
        }

        String[] array_gender = {new StringBuilder(SET_LENGTH_CMD).append("0100").toString(), new StringBuilder(COMMAND_APDU).append("1E010100").toString(), new StringBuilder(READ_INFO).append("01").toString()};
        String gender_dataSendStr;
        for (i = 0; i<array_gender.length; i++) {
            gender_dataSendStr = array_gender[i];
            apduBuffer = hexStringToBytes(gender_dataSendStr);
            try {
                int ret = mCard.transApdu(apduBuffer.length, apduBuffer, receiveLength, responseBuffer);
                if (ret == 0) {
                    if (i == 2) {
                        String hex = byte2HexStr(responseBuffer, receiveLength[0]);
                        String gender = convertHexToString(hex);
                        // The first character of the reply picks the code: "L" becomes "M" and "P"
                        // becomes "F", replacing the whole string. Any other reply is logged as
                        // read, and an empty reply throws inside the try and logs nothing.
                        if(gender.charAt(0)== "L".charAt(0)){
                            gender = "M";
                        }
                        if(gender.charAt(0)== "P".charAt(0)){
                            gender = "F";
                        }
                        Log.d("CardReader", "Gender  => " + gender);
                    }
                }
            } catch (Exception e) {

            }
        }

        String[] array_kptName = {new StringBuilder(SET_LENGTH_CMD).append("2800").toString(), new StringBuilder(COMMAND_APDU).append("E9002800").toString(), new StringBuilder(READ_INFO).append("28").toString()};
        String kptName_dataSendStr;
        for (i = 0; i<array_kptName.length; i++) {
            kptName_dataSendStr = array_kptName[i];
            apduBuffer = hexStringToBytes(kptName_dataSendStr);
            try {
                int ret = mCard.transApdu(apduBuffer.length, apduBuffer, receiveLength, responseBuffer);
                if (ret == 0) {
                    if (i == 2) {
                        String hex = byte2HexStr(responseBuffer, receiveLength[0]);
                        String gpmcName = convertHexToString(hex);
                        // Tabs and newlines are removed from the name; spaces and all other
                        // characters stay.
                        gpmcName = gpmcName.replaceAll("\t","");
                        gpmcName = gpmcName.replaceAll("\n","");
                        Log.d("CardReader", "KPT Name  => " + gpmcName);
                    }
                }
            } catch (Exception e) {

            }
        }

        // As in the gender and name groups, three commands are sent and only the third reply, at
        // index 2, is decoded.
        String[] array_idNumber = {new StringBuilder(SET_LENGTH_CMD).append("0D00").toString(), new StringBuilder(COMMAND_APDU).append("11010D00").toString(), new StringBuilder(READ_INFO).append("0D").toString()};
        String idNumber_dataSendStr;
        for (i = 0; i<array_kptName.length; i++) {
            idNumber_dataSendStr = array_idNumber[i];
            apduBuffer = hexStringToBytes(idNumber_dataSendStr);
            try {
                int ret = mCard.transApdu(apduBuffer.length, apduBuffer, receiveLength, responseBuffer);
                if (ret == 0) {
                    if (i == 2) {
                        String hex = byte2HexStr(responseBuffer, receiveLength[0]);
                        String idNumber = convertHexToString(hex);
                        Log.d("CardReader", "Id Number  => " + idNumber);
                    }
                }
            } catch (Exception e) {

            }
        }

        String[] array_oldIc = {new StringBuilder(SET_LENGTH_CMD).append("0800").toString(), new StringBuilder(COMMAND_APDU).append("1F010800").toString(), new StringBuilder(READ_INFO).append("08").toString()};
        String oldIc_dataSendStr;
        for (i = 0; i<array_kptName.length; i++) {
            oldIc_dataSendStr = array_oldIc[i];
            apduBuffer = hexStringToBytes(oldIc_dataSendStr);
            try {
                int ret = mCard.transApdu(apduBuffer.length, apduBuffer, receiveLength, responseBuffer);
                if (ret == 0) {
                    if (i == 2) {
                        String hex = byte2HexStr(responseBuffer, receiveLength[0]);
                        String oldIc = convertHexToString(hex);
                        Log.d("CardReader", "Old IC  => " + oldIc);
                    }
                }
            } catch (Exception e) {

            }
        }

        // Read the photo in 255-byte blocks; the offset is sent low byte first
        String pic_command = "CC0000000802000100";
        int offset = 3;
        int length = 0xFF;
        int max = 5100;
        boolean go = true;
        String finalPicHex = "";
        int count = 0;
        do {
            StringBuilder sb = new StringBuilder();
            sb.append(Integer.toHexString(offset));
            String tmpOffset;
            // An offset of one hex digit (below 16) is padded to two digits and followed by a zero
            // high byte, so 3 gives "0300". Larger offsets go through String.format, so 258
            // (0x102) gives "0201".
            if (sb.length() < 2 && sb.length() > 0) {
                sb.insert(0, '0');
                sb.append(" 00");
                tmpOffset = sb.toString();
            } else {
                tmpOffset = String.format("%02x%02x", offset & 0xFF, (offset >> 8) & 0xFF);
            }
            tmpOffset = tmpOffset.replace(" ", "");
            Log.d("CardReader", "tempOffset => " + tmpOffset);
            // Each block uses the same three-step pattern with length FF, and the offset sits
            // between pic_command and that length in the request.
            String[] array_photo = {new StringBuilder(SET_LENGTH_CMD).append("FF00").toString(), new StringBuilder(pic_command).append(tmpOffset).append("FF00").toString(), new StringBuilder(READ_INFO).append("FF").toString()};
            String photo_dataSendStr;
            for (i = 0; i<array_photo.length; i++) {
                photo_dataSendStr = array_photo[i];
                apduBuffer = hexStringToBytes(photo_dataSendStr);
                try {
                    int ret = mCard.transApdu(apduBuffer.length, apduBuffer, receiveLength, responseBuffer);
                    if (ret == 0) {
                        if (i == (array_photo.length-1)) {
                            Log.d("CardReader", "Count =>" + count);
                            String hex = byte2HexStr(responseBuffer, receiveLength[0]);
                            // Drops the last two bytes (four hex characters) of each reply before
                            // appending. A reply shorter than two bytes makes substring throw,
                            // which is caught, so that block adds nothing.
                            hex = hex.substring(0, hex.length() - 4);
                            finalPicHex +=hex;
                            Log.d("CardReader", "Photo  => " + hex.length());
                        }
                    }
                } catch (Exception e) {

                }
            }
            // Trace: the offsets run 3, 258, 513 … 4848, which is 20 blocks. After the block at
            // 4848, 4848+255=5103 exceeds 5100, so offset is set to 5100 and the loop stops.
            if (offset + length > max) {
                offset += (max - offset);
                go = false;
            } else {
                offset += length;
            }
            count++;
        } while (go);
        Log.d("CardReader", "Number  => " + finalPicHex);
        try {
            // decodeHex throws DecoderException on an odd-length or non-hex string; it is caught
            // and printed, and no bitmap is decoded.
            byte[] decodedHex = Hex.decodeHex(finalPicHex.toCharArray());
            Log.d("CardReader", "decodedHex  => " + decodedHex);
            // Encoding to Base64 and decoding back yields the same bytes as decodedHex, so the
            // Bitmap is decoded from the raw joined photo bytes. BitmapFactory returns null if
            // they are not a readable image.
            byte[] encodedHexB64 = Base64.encodeBase64(decodedHex);
            Log.d("CardReader", "encodedHexB64  => " + encodedHexB64);
            String base64 = new String(encodedHexB64, "UTF-8");
            Log.d("CardReader", "base64  => " + base64);
            byte[] bb = base64.getBytes("UTF-8");
            byte[] decodedIcon = Base64.decodeBase64(bb);

            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedIcon, 0, decodedIcon.length);
            Log.d("CardReader", "bitmap  => " + bitmap);
        } catch (DecoderException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Turns each pair of hex digits into one char with that code, so "4142" gives "AB". With an
     * odd length the last digit is ignored, because the loop stops at hex.length()-1.
     */
    public String convertHexToString(String hex){
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        for( int i=0; i<hex.length()-1; i+=2 ){
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            sb.append((char)decimal);
            temp.append(decimal);
        }
        return sb.toString();
    }

    /**
     * Null or empty input returns null. An odd length gets a '0' inserted before its last digit,
     * so "ABC" becomes "AB0C" and gives bytes 0xAB and 0x0C. The input is uppercased so that
     * lowercase digits match charToByte's lookup.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        if (hexString.length() % 2 != 0) {
            hexString = hexString.substring(0, hexString.length() - 1) +
                    "0" + hexString.substring(hexString.length() - 1, hexString.length());
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }
    /**
     * Returns the digit's index in "0123456789ABCDEF", so 'A' gives 10; a character not in that
     * string gives -1.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Converts the first iLen bytes. Masking with 0xFF maps negative bytes to 80–FF, and single
     * digits get a leading zero, so byte -1 gives "FF" and 5 gives "05". An iLen above b.length
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String byte2HexStr(byte[] b, int iLen) {
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < iLen; n++) {
            String stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase().trim();
    }


}
