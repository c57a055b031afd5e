package com.syrero.Star.example;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.syrero.Star.Star;
import com.syrero.Star.StarPackage;
import com.syrero.Star.sim.Namespace;
import com.syrero.Star.sim.SimPrinter;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does React Native's part for the Star module: builds the context, takes the module from
 * StarPackage, searches for printers and prints a receipt on the stand-in printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
    /**
     * The module is taken by position, so if StarPackage's first module is not a Star, the cast
     * throws ClassCastException.
     */
    private static Star star(Context context) {
        return (Star) new StarPackage().createNativeModules(new ReactApplicationContext(context)).get(0);
    }

    /** The search, run in a network namespace of its own, since StarIO searches by broadcast. */
    public static class Search {
        public static void main(String[] args) throws Exception {
            try (SimPrinter printer = new SimPrinter(true)) {
                star(new ContextWrapper(null)).searchPrinter(result -> System.out.println("searchPrinter: " + Arrays.toString(result)));
            }
        }
    }

    @Test
    public void run() throws Exception {
        System.out.print(Namespace.run(Search.class));

        try (SimPrinter printer = new SimPrinter(false)) {
            WritableMap receipt = Arguments.createMap();
            receipt.putString("seller", "Corner Shop");
            receipt.putString("time", "2024-03-05T14:30:00");
            receipt.putString("amount", "12.50");
            receipt.putString("payment_type", "1");
            receipt.putString("last_four", "4242");
            receipt.putString("qr_code", "https://receipt.example/77");
            // Every receipt value, the amount included, is put as a string. The items text carries
            // its own newlines, one per item line.
            star(RuntimeEnvironment.getApplication()).printToStar(receipt, "TCP:127.0.0.1", "Ann", "1 x Tea    2.50\n1 x Cake  10.00\n",
                    result -> System.out.println("printToStar: " + Arrays.toString(result)));
            System.out.println("printToStar: the printer received " + printer.received().length + " bytes:");
            // Every character other than newline and the printable ASCII range from space to tilde
            // becomes a dot, so a control byte such as ESC (0x1B) shows as '.'.
            System.out.println(printer.receivedText().replaceAll("[^\\n -~]", "."));
        }
    }
}
