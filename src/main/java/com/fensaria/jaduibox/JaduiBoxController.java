/*
 * Drives a remote switch box over a Bluetooth RFCOMM link, using one-line text commands and
 * one-line text replies. connect() must run first: it picks a bonded device whose name matches
 * deviceName, opens the socket and wraps its streams. switchON, switchOFF and getState then each
 * write one command letter plus a zero-based pin and a newline, and read a single reply line.
 * scanDevices starts discovery, and the receiver bonds with a matching device using a fixed PIN so
 * that a later connect() can find it. Errors reach callers as JaduiBoxException.
 */
package com.fensaria.jaduibox;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

public class JaduiBoxController {

    private BluetoothAdapter mAdapter;
    private Activity mActivity;
    private static final String TAG = "JADUIBOXCONTROLLER";
    /**
     * Matched exactly in connect() but case-insensitively in the discovery receiver.
     */
    private String deviceName = "";
    /**
     * A non-null socket is the connected state that every command method checks.
     */
    private BluetoothSocket jaduiBoxSocket = null;
    private OutputStream jaduiBoxOS = null;
    private BufferedReader jaduiBoxIS = null;

    public JaduiBoxController(String deviceName, Activity mActivity) {

        this.mActivity = mActivity;
        this.deviceName = deviceName;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void connect() throws JaduiBoxException {

        // Only bonded devices are searched, so an unpaired box must be paired first, for example
        // through scanDevices.
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();


        BluetoothDevice d = null;
        if (pairedDevices.size() > 0) {
            // Takes the first exact name match in the set's iteration order. A device with a null
            // name never matches.
            for (BluetoothDevice device : pairedDevices) {
                if (deviceName.equals(device.getName())) {
                    d = device;
                    break;
                }
            }
        }

        if (d == null) {
            throw new JaduiBoxException("Specified device is not paired.");
        }

        // Serial Port Profile UUID
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

        try {
            jaduiBoxSocket = d.createRfcommSocketToServiceRecord(uuid);
            // Blocks until the link is up or fails.
            jaduiBoxSocket.connect();
            jaduiBoxOS = jaduiBoxSocket.getOutputStream();
            jaduiBoxIS = new BufferedReader(new InputStreamReader(jaduiBoxSocket.getInputStream()));
        } catch (Exception e) {
            // Close errors are swallowed, so the caller sees only the JaduiBoxException thrown
            // below.
            try{
                jaduiBoxSocket.close();
            }catch (Exception closeException){

            }
            jaduiBoxSocket = null;
            throw new JaduiBoxException("An Error occured.");
        }


    }

    public void disconnect() throws JaduiBoxException {

        // Only the socket is closed and cleared. Later commands then fail with "Not Connected!".
        if(jaduiBoxSocket == null) throw new JaduiBoxException("Not Connected!");

        try{
            jaduiBoxSocket.close();
        }catch (Exception e){

        }
        jaduiBoxSocket = null;

    }

    public void switchON(int pinNumber) throws JaduiBoxException {

        if(jaduiBoxSocket == null) throw new JaduiBoxException("Not Connected!");
        if(jaduiBoxOS == null) throw new JaduiBoxException("An error occured.");

        try{
            // Pins are 1-based for callers but 0-based on the wire: pinNumber 3 sends "p2\n". The
            // reply must be "OK", in any case.
            String command = "p" + (pinNumber - 1) + "\n";
            jaduiBoxOS.write(command.getBytes());
            String response = jaduiBoxIS.readLine();
            if(!response.equalsIgnoreCase("OK")) throw new JaduiBoxException("Bad response from box: " + response);
        }catch (JaduiBoxException e){
            // Rethrown as-is, so the bad-response message is not replaced by the generic one
            // below.
            throw e;
        }catch (Exception e){
            throw new JaduiBoxException("An Error Occurred");
        }


    }


    public boolean getState(int pinNumber) throws JaduiBoxException {

        if(jaduiBoxSocket == null) throw new JaduiBoxException("Not Connected!");
        if(jaduiBoxOS == null) throw new JaduiBoxException("An error occured.");

        try{
            // Sends 's' plus the pin. Only a reply of "ON" (any case) yields true; any other
            // reply, such as "OFF", yields false.
            String command = "s" + (pinNumber - 1) + "\n";
            jaduiBoxOS.write(command.getBytes());
            String response = jaduiBoxIS.readLine();
            if(response.equalsIgnoreCase("ON")){
                return true;
            }
        }catch (Exception e){
            throw new JaduiBoxException("An Error Occurred.");
        }
        return false;
    }

    public void switchOFF(int pinNumber) throws JaduiBoxException {

        if(jaduiBoxSocket == null) throw new JaduiBoxException("Not Connected!");
        if(jaduiBoxOS == null) throw new JaduiBoxException("An error occured.");

        try{
            // Unlike switchON, a bad-response exception is caught here too and rewrapped. "Bad
            // response from box: X" becomes "Exception: Bad response from box: X" through the
            // exception's toString.
            String command = "r" + (pinNumber - 1) + "\n";
            jaduiBoxOS.write(command.getBytes());
            String response = jaduiBoxIS.readLine();
            if(!response.equalsIgnoreCase("OK")) throw new JaduiBoxException("Bad response from box: " + response);
        }catch (Exception e){
            throw new JaduiBoxException("Exception: " + e);
        }

    }

    public void showPairedDevices(){

        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        for (BluetoothDevice d : pairedDevices) {
            // String.valueOf logs "null" for a device without a name.
            Log.d(TAG, String.valueOf(d.getName()));
        }

    }

    /**
     * As an inner class, each instance needs an enclosing controller. super() is called with no
     * message, so getMessage() returns null and only toString() gives the text.
     */
    public class JaduiBoxException extends Exception {

        String msg;
        public JaduiBoxException(String msg){
            super();
            this.msg = msg;
        }

        @Override
        public String toString() {
            return msg;
        }
    }

    public void scanDevices(){

        Log.d(TAG, "Scanning...");
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // Results arrive asynchronously in bReciever. Each call registers the same receiver again.
        mActivity.registerReceiver(bReciever, filter);
        mAdapter.startDiscovery();

    }

    private final BroadcastReceiver bReciever = new BroadcastReceiver() {

        byte[] pin;
        @Override
        public void onReceive(Context context, Intent intent) {

            try{

                // Rebuilt on every broadcast. UTF-8 is always available in Java, so the catch does
                // not run in practice.
                pin = "1234".getBytes("UTF-8");

            }catch (Exception e){

            }


            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, String.valueOf(device.getName()));
                // Case-insensitive match; a null device name does not match.
                if(deviceName.equalsIgnoreCase(device.getName())){

                    // From API 19, setPin and createBond are public methods, so they are called
                    // directly.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        device.setPin(pin);
                        device.createBond();
                    }else{
                        // Before API 19 these methods are hidden, so call them by reflection
                        try {
                            Method m = device.getClass()
                                    .getMethod("setPin", byte[].class);
                            m.invoke(device, pin);
                            m = device.getClass().getMethod("createBond");
                            m.invoke(device);
                        }catch (Exception e){
                            Log.e(TAG, e.getMessage());
                        }
                    }

                }


            } else if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {

                Log.d(TAG, "Pairing request broadcast");
                try {
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only logs the device; the request itself gets no reply here.
                    Log.d(TAG, "Bonded"+ device.getName());
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }

            }

        }
    };

}
