package com.fensaria.jaduibox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.fensaria.jaduibox.JaduiBoxController.JaduiBoxException;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JaduiBoxControllerTest {

    private static final String BOX = "JaduiBox";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The shadow name set here is what the controller compares against BOX, since the address
     * alone carries no name.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void connectsSwitchesReadsAndDisconnects() throws Exception {
        BluetoothDevice box = device("00:11:22:33:44:55", BOX);
        // Pairing a second, differently named device makes connect choose by name rather than take
        // the only bonded device.
        shadowOf(adapter).setBondedDevices(Set.of(box, device("00:11:22:33:44:66", "Other")));
        new JaduiBoxStandIn(box);
        BluetoothSocket socket = box.createRfcommSocketToServiceRecord(SPP_UUID);
        JaduiBoxController controller = new JaduiBoxController(BOX, activity);

        controller.connect();
        assertTrue(socket.isConnected());
        controller.switchON(1);
        controller.switchON(3);
        assertTrue(controller.getState(1));
        assertTrue(controller.getState(3));
        assertFalse(controller.getState(2));
        controller.switchOFF(1);
        assertFalse(controller.getState(1));
        assertTrue(controller.getState(3));
        controller.disconnect();
        assertFalse(socket.isConnected());
    }

    @Test
    public void logsPairedDevices() {
        shadowOf(adapter).setBondedDevices(Set.of(
                device("00:11:22:33:44:55", BOX), device("00:11:22:33:44:66", "Headset")));

        new JaduiBoxController(BOX, activity).showPairedDevices();

        // The set comparison ignores order because the bonded set has no fixed order, and the size
        // check catches a name logged twice.
        List<String> logged = ShadowLog.getLogsForTag("JADUIBOXCONTROLLER").stream()
                .map(item -> item.msg).collect(Collectors.toList());
        assertEquals(Set.of(BOX, "Headset"), Set.copyOf(logged));
        assertEquals(2, logged.size());
    }

    @Test
    public void scanPairsTheNamedBoxOnly() {
        BluetoothDevice box = device("00:11:22:33:44:55", BOX);
        BluetoothDevice other = device("00:11:22:33:44:66", "Other");
        // Both devices allow a bond to be created, so only the controller's name match decides
        // which one ends up bonded.
        shadowOf(box).setCreatedBond(true);
        shadowOf(other).setCreatedBond(true);

        new JaduiBoxController(BOX, activity).scanDevices();
        assertTrue(adapter.isDiscovering());
        // This device has no name, so the receiver must cope with a null name without pairing it
        // or failing.
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:33:44:77");
        for (BluetoothDevice found : List.of(unnamed, box, other)) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        }
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals("1234".getBytes(), shadowOf(box).getPin());
        assertEquals(BluetoothDevice.BOND_BONDED, box.getBondState());
        assertNull(shadowOf(other).getPin());
        assertEquals(BluetoothDevice.BOND_NONE, other.getBondState());
    }

    @Test
    public void connectToUnpairedBoxThrows() {
        shadowOf(adapter).setBondedDevices(Set.of(
                device("00:11:22:33:44:66", "Other"), adapter.getRemoteDevice("00:11:22:33:44:77")));
        JaduiBoxController controller = new JaduiBoxController(BOX, activity);

        JaduiBoxException e = assertThrows(JaduiBoxException.class, controller::connect);
        // The exception's toString is expected to give the bare message, with no class-name
        // prefix.
        assertEquals("Specified device is not paired.", e.toString());
    }

    @Test
    public void pinJobsAndDisconnectBeforeConnectThrow() {
        JaduiBoxController controller = new JaduiBoxController(BOX, activity);

        // With no connect call, every pin job and disconnect fail with the same message.
        assertEquals("Not Connected!", assertThrows(JaduiBoxException.class, () -> controller.switchON(1)).toString());
        assertEquals("Not Connected!", assertThrows(JaduiBoxException.class, () -> controller.switchOFF(1)).toString());
        assertEquals("Not Connected!", assertThrows(JaduiBoxException.class, () -> controller.getState(1)).toString());
        assertEquals("Not Connected!", assertThrows(JaduiBoxException.class, controller::disconnect).toString());
    }

    @Test
    public void switchOnThrowsWhenTheBoxDoesNotAnswerOk() throws Exception {
        BluetoothDevice box = device("00:11:22:33:44:55", BOX);
        shadowOf(adapter).setBondedDevices(Set.of(box));
        new JaduiBoxStandIn(box);
        JaduiBoxController controller = new JaduiBoxController(BOX, activity);
        // Connecting first ensures the expected exception comes from switchON itself rather than
        // from the not-connected check.
        controller.connect();

        assertThrows(JaduiBoxException.class, () -> controller.switchON(0));
    }
}
