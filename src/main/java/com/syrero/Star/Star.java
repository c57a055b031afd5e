/*
 * Exposes Star receipt printers to React Native JavaScript as a native module. Discovery returns
 * each found network printer's model and port through a callback. Printing first builds the whole
 * receipt as StarLine commands from the passed map and strings, then opens the port, checks status
 * before and after writing, and releases the port. Both callbacks put null first on success and an
 * error message first on failure.
 */
package com.syrero.Star;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Star extends ReactContextBaseJavaModule {

    public Star(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "Star";
    }

    @ReactMethod
    public void searchPrinter(Callback callback) {
        // The "TCP:" prefix limits discovery to network printers.
        final String portName = "TCP:";
        List<PortInfo> arrayDiscovery = null;
        WritableArray printers = Arguments.createArray();

        try
        {
            arrayDiscovery = StarIOPort.searchPrinter(portName, getReactApplicationContext());
        }
        catch (StarIOPortException e)
        {
            // On a search failure the caller still gets an array, always empty here, as the second
            // argument.
            callback.invoke("Cannot find printers", printers);
            return;
        }

        for (PortInfo portInfo : arrayDiscovery)
        {
            WritableMap printer = Arguments.createMap();
            // String.valueOf turns a null model or port name into the text "null" rather than
            // failing.
            printer.putString("name", String.valueOf(portInfo.getModelName()));
            printer.putString("port", String.valueOf(portInfo.getPortName()));

            printers.pushMap(printer);
        }

        callback.invoke(null, printers);
    }

    @ReactMethod
    public void printToStar(ReadableMap receipt, String portName, String cashierName, String receiptItems, Callback callback) {
        // Every line is queued into the builder first, and nothing reaches the printer until
        // getCommands is written to the port below.
        ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine);
        StarIOPort port = null;
        builder.beginDocument();
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        builder.append((receipt.getString("seller") + "\n" + "\n").getBytes());
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
        String date = receipt.getString("time");
        try {
            // The time is parsed as local time with no zone. A trailing fraction or zone suffix is
            // ignored because parse reads only the leading match. If parsing fails, the raw string
            // is printed unchanged.
            SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date receiptDate = serverFormat.parse(date);
            SimpleDateFormat currentFormat = new SimpleDateFormat("EEE, d MMM yyyy h:mm:ss aaa");
            date = currentFormat.format(receiptDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        builder.append(("Date:" + date + "\n" + "Cashier: " + cashierName + "\n" + "------------------------------------------------\n" + "\n").getBytes());
        builder.append(receiptItems.getBytes());
        builder.append(("Total: " + receipt.getString("amount") + "\n").getBytes());
        builder.append(("------------------------------------------------\n").getBytes());
        // Payment type "3" prints as cash. Any other value prints a masked card number ending in
        // last_four.
        if (receipt.getString("payment_type").equals("3")) {
            builder.append(("Cash Taken\n").getBytes());
        } else {
            builder.append(("Charge\nXXXX-XXXX-XXXX-" + receipt.getString("last_four")).getBytes());
        }
        builder.append(("\n\n\n").getBytes());
        builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
        // Model 2 QR code at the highest error-correction level, with a cell size of 8.
        builder.appendQrCode(receipt.getString("qr_code").getBytes(), ICommandBuilder.QrCodeModel.No2, ICommandBuilder.QrCodeLevel.H, 8);
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();

        try {
            // Opening the port waits up to 10000 ms.
            port = StarIOPort.getPort(portName, "pref_key_port_settings", 10000, getReactApplicationContext());

            // The status is checked before sending anything, so an offline printer fails fast
            // without writing.
            StarPrinterStatus status = port.beginCheckedBlock();

            if (status.offline) {
                throw new StarIOPortException("A printer is offline");
            }

            byte[] commands = builder.getCommands();
            port.writePort(commands, 0, commands.length);
            // endCheckedBlock waits up to 30 s for the job to finish. The statuses are then tested
            // in order, cover, paper, offline, so only the first problem found is reported.
            port.setEndCheckedBlockTimeoutMillis(30000);
            status = port.endCheckedBlock();

            if (status.coverOpen) {
                throw new StarIOPortException("Printer cover is open");
            } else if (status.receiptPaperEmpty) {
                throw new StarIOPortException("Receipt paper is empty");
            } else if (status.offline) {
                throw new StarIOPortException("Printer is offline");
            }
            // As in searchPrinter, the first argument is null on success and the error otherwise.
            callback.invoke((Object) null);
        } catch (StarIOPortException e) {
            // The error text is the callback's only argument.
            callback.invoke(e.getMessage());
        } finally {
            // The port is released on every path. A failure while releasing is ignored so that it
            // cannot replace the callback result.
            if (port != null) {
                try {
                    StarIOPort.releasePort(port);
                } catch (StarIOPortException e) {
                }
            }
        }
    }

    /**
     * Not a React method, so JavaScript cannot call it. It returns commands for a document that
     * only feeds and partially cuts, in the emulation the caller gives.
     */
    public static byte[] createTextReceiptData(StarIoExt.Emulation emulation, boolean utf8)
    {
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);

        builder.beginDocument();

        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

        builder.endDocument();

        return builder.getCommands();
    }

}
