/*
 * Builds a Command_Data TLV node with two children holding the date and the time of the given
 * Date. Each is formatted in the default time zone as a six-digit string and converted with
 * ByteUtils.hexToBytes.
 */
package com.ralnenor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DateTimeTlvs {

    public static TlvNode dateTimeData(Date date) {
        String dateString = new SimpleDateFormat("yyMMdd").format(date);
        String timeString = new SimpleDateFormat("HHmmss").format(date);

        TlvNode dateNode =
                new TlvNode(TlvTagType.Date, ByteUtils.hexToBytes(dateString));

        TlvNode timeNode =
                new TlvNode(TlvTagType.Time, ByteUtils.hexToBytes(timeString));

        ArrayList<TlvNode> nodes = new ArrayList<>();
        nodes.add(dateNode);
        nodes.add(timeNode);

        return new TlvNode(TlvTagType.Command_Data, nodes);
    }
}
