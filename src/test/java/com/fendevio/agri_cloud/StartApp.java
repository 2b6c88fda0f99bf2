package com.fendevio.agri_cloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.AppProcess;
import standin.BlePrinter;

/**
 * Starts the app as Android does, with the BLE printer stand-in nearby, and plays the Dart side:
 * sends the calls in -Dcalls ("method key=value ...", separated by ';') and prints each answer
 * and each event on the scan stream, then what the printer received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppProcess.named("com.fendevio.agri_cloud");
        BlePrinter printer = new BlePrinter();
        DartSide dart = new DartSide(Robolectric.setupActivity(MainActivity.class));
        for (String call : System.getProperty("calls", "getPlatformVersion").split(";")) {
            String[] words = call.trim().split("\\s+");
            System.out.println("> " + call.trim() + "\n< " + dart.call(words[0], Arrays.copyOfRange(words, 1, words.length)));
            printer.advertise();
            dart.events.forEach(event -> System.out.println("event: " + event));
            dart.events.clear();
        }
        System.out.println("printer received:\n" + new String(printer.received(), StandardCharsets.ISO_8859_1).replaceAll("[^\\p{Print}\n]", "."));
    }
}
