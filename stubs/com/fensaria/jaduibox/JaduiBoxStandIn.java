/*
 * Stand-in for the JaduiBox device, a Bluetooth serial (SPP) board that switches numbered pins.
 * The device can't be had here, so this plain stand-in serves Robolectric's shared socket for the
 * box and speaks the controller's line protocol from the pin states that it keeps:
 *   p<n> switches pin n on, r<n> switches it off, each answering OK; s<n> answers ON or OFF.
 * A pin that it doesn't have, or a command that it doesn't know, gets ERROR.
 */
package com.fensaria.jaduibox;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class JaduiBoxStandIn {

    private static final int PINS = 8;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private final boolean[] pins = new boolean[PINS];

    public JaduiBoxStandIn(BluetoothDevice box) throws IOException {
        BluetoothSocket socket = box.createRfcommSocketToServiceRecord(SPP_UUID);
        BufferedReader commands = new BufferedReader(
                new InputStreamReader(shadowOf(socket).getOutputStreamSink(), StandardCharsets.UTF_8));
        OutputStream answers = shadowOf(socket).getInputStreamFeeder();
        Thread server = new Thread(() -> serve(commands, answers), "JaduiBoxStandIn");
        server.setDaemon(true);
        server.start();
    }

    private void serve(BufferedReader commands, OutputStream answers) {
        try {
            String command;
            while ((command = commands.readLine()) != null) {
                answers.write((answer(command) + "\n").getBytes(StandardCharsets.UTF_8));
                answers.flush();
            }
        } catch (IOException e) {
            // the controller's end is gone: stop serving
        }
    }

    private String answer(String command) {
        int pin;
        try {
            pin = Integer.parseInt(command.substring(1));
        } catch (RuntimeException e) {
            return "ERROR";
        }
        if (pin < 0 || pin >= PINS) return "ERROR";
        switch (command.charAt(0)) {
            case 'p':
                pins[pin] = true;
                return "OK";
            case 'r':
                pins[pin] = false;
                return "OK";
            case 's':
                return pins[pin] ? "ON" : "OFF";
            default:
                return "ERROR";
        }
    }
}
