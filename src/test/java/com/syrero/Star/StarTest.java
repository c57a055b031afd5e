/*
 * Tests the Star React Native module, obtained from StarPackage as JavaScript would obtain it,
 * against a SimPrinter listening locally. The print tests check the callback's arguments and the
 * text and command bytes the printer receives. The search test runs Search in its own network
 * namespace and compares what it prints.
 */
package com.syrero.Star;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import com.syrero.Star.sim.Namespace;
import com.syrero.Star.sim.SimPrinter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StarTest {
    private static Star star(Context context) {
        // The module is the first one StarPackage creates, and its name is the one JavaScript uses
        // to reach it.
        NativeModule module = new StarPackage().createNativeModules(new ReactApplicationContext(context)).get(0);
        assertEquals("Star", module.getName());
        return (Star) module;
    }

    /**
     * payment_type 1 gives a card receipt with the last four digits behind a mask, and 3 gives a
     * cash receipt with Cash Taken, as the print test shows.
     */
    private static WritableMap receipt(String paymentType) {
        WritableMap receipt = Arguments.createMap();
        receipt.putString("seller", "Corner Shop");
        receipt.putString("time", "2024-03-05T14:30:00");
        receipt.putString("amount", "12.50");
        receipt.putString("payment_type", paymentType);
        receipt.putString("last_four", "4242");
        receipt.putString("qr_code", "https://receipt.example/77");
        return receipt;
    }

    /**
     * ISO-8859-1 maps each byte to one character, so raw command bytes can be found inside the
     * received text with contains.
     */
    private static String commands(ICommandBuilder builder) {
        return new String(builder.getCommands(), StandardCharsets.ISO_8859_1);
    }

    /** The child of searchFindsTheStandInPrinter, run in its own network namespace. */
    public static class Search {
        public static void main(String[] args) throws Exception {
            try (SimPrinter printer = new SimPrinter(true)) {
                // Prints the callback's arguments for the parent test to read; the context wraps
                // no base context.
                star(new ContextWrapper(null)).searchPrinter(result -> System.out.println(Arrays.toString(result)));
            }
        }
    }

    @Test
    public void searchFindsTheStandInPrinter() throws Exception {
        // The callback gets null for the error and a list with one printer; the map prints in
        // insertion order because Arguments builds it as a LinkedHashMap.
        assertEquals("[null, [{name=" + SimPrinter.MODEL + ", port=TCP:127.0.0.1}]]", Namespace.run(Search.class).trim());
    }

    @Test
    public void printsCardAndCashReceipts() throws Exception {
        try (SimPrinter printer = new SimPrinter(false)) {
            Star star = star(RuntimeEnvironment.getApplication());
            List<String> results = new ArrayList<>();
            // The callback has run once, with a null error, by the time printToStar returns.
            star.printToStar(receipt("1"), "TCP:127.0.0.1", "Ann", "1 x Tea 2.50\n", result -> results.add(Arrays.toString(result)));
            assertEquals(Arrays.asList("[null]"), results);
            String card = printer.receivedText();
            // The time 2024-03-05T14:30:00 is expected as Tue, 5 Mar 2024 2:30:00, on a 12-hour
            // clock.
            for (String part : new String[] {"Corner Shop", "Date:Tue, 5 Mar 2024 2:30:00", "Cashier: Ann", "1 x Tea 2.50",
                    "Total: 12.50", "XXXX-XXXX-XXXX-4242"}) {
                assertTrue(part, card.contains(part));
            }
            // The QR code and the cut are built with the emulation and parameters the module must
            // use, so their bytes appear verbatim in the output.
            ICommandBuilder qr = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine);
            qr.appendQrCode("https://receipt.example/77".getBytes(), ICommandBuilder.QrCodeModel.No2, ICommandBuilder.QrCodeLevel.H, 8);
            assertTrue(card.contains(commands(qr)));
            ICommandBuilder cut = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarLine);
            cut.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
            assertTrue(card.contains(commands(cut)));
            assertFalse(card.contains("Cash Taken"));

            star.printToStar(receipt("3"), "TCP:127.0.0.1", "Ann", "1 x Tea 2.50\n", result -> { });
            // receivedText holds every job so far; cutting off the card receipt's length leaves
            // only the cash receipt.
            String cash = printer.receivedText().substring(card.length());
            assertTrue(cash.contains("Cash Taken"));
            assertFalse(cash.contains("XXXX-XXXX-XXXX"));
        }
    }

    @Test
    public void printsNothingAndReportsWithTheCoverOpen() throws Exception {
        try (SimPrinter printer = new SimPrinter(false)) {
            // With the cover open, the callback gets the offline message and none of the receipt
            // reaches the printer.
            printer.state = SimPrinter.State.COVER_OPEN;
            List<String> results = new ArrayList<>();
            star(RuntimeEnvironment.getApplication()).printToStar(receipt("1"), "TCP:127.0.0.1", "Ann", "1 x Tea 2.50\n",
                    result -> results.add(Arrays.toString(result)));
            assertEquals(Arrays.asList("[Printer is offline]"), results);
            assertFalse(printer.receivedText().contains("Corner Shop"));
        }
    }
}
