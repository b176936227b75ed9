/*
 * Checks UhfDevice's Bluetooth side against the Sled: status reports to each callback, filtering
 * of discovery results, link loss and the sled connecting back, and refusals when the sled is off
 * or unpaired, or the address or adapter is unusable. SledTestBase supplies fresh singletons and
 * the registered Events. Results come from the recorded status sequence and from getPower reading
 * 27.0 once a link is up.
 */
package com.brivavio.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.brivavio.sled.Sled;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BluetoothTest extends SledTestBase {

    @Test
    public void eventsReachEachRegisteredCallbackUntilItIsUnregistered() throws Exception {
        Events other = new Events();
        uhf.registerUhfCallback(other);
        connect();
        // The second callback also receives the first connection's 0.
        assertTrue(other.await(() -> other.status.contains(0)));
        uhf.unregisterUhfCallback(other);
        uhf.disconnect();
        assertEquals(-1, events.lastStatus());
        uhf.connect(ADDRESS, 5000);
        assertTrue(events.await(() -> events.lastStatus() == 0));
        assertEquals(27.0f, uhf.getPower(), 0.01f);
        // After unregistering, the other callback gets nothing more, so its list still holds only
        // the first status.
        assertEquals(Collections.singletonList(0), other.status);
        uhf.disconnect();
        sled.off();
        uhf.connect(ADDRESS, 5000);
        // The five statuses are 0, -1 from the first connect and disconnect, 0, -1 from the second
        // pair, and -1 from connecting to the switched-off sled.
        assertTrue(events.await(() -> events.status.size() == 5));
        sled.on();
        uhf.connect(ADDRESS, 5000);
        assertTrue(events.await(() -> events.status.size() == 6));
        // The three-second pause makes the later full-list comparison also show that no further
        // status arrived in that time.
        Thread.sleep(3000);
        assertEquals(Arrays.asList(0, -1, 0, -1, -1, 0), events.status);
        assertEquals(27.0f, uhf.getPower(), 0.01f);
    }

    @Test
    public void discoveryReportsOnlySleds() throws Exception {
        Sled stranger = new Sled(context, "11:22:33:44:55:66");
        assertTrue(uhf.startDiscovery(5000));
        sled.announce();
        stranger.announce();
        shadowOf(Looper.getMainLooper()).idle();
        // Both devices announced, but only the sled's address reaches onGetBtInfo.
        assertEquals(Collections.singletonList(ADDRESS), events.found);
        uhf.cancelDiscovery();
        assertFalse(context.getSystemService(BluetoothManager.class).getAdapter().isDiscovering());
    }

    @Test
    public void linkLossListensAndTheSledsReconnectionWorks() throws Exception {
        connect();
        sled.loseLink();
        assertTrue(events.await(() -> events.lastStatus() == -1));
        UhfReader reader = UhfReader.getInstance(context);
        // Waits until UhfReader has opened its serverSocket field, which the sled then connects
        // back to.
        assertTrue(events.await(() -> reader.serverSocket != null));
        sled.connectBack(reader.serverSocket);
        assertTrue(events.await(() -> events.lastStatus() == 0));
        assertEquals(27.0f, uhf.getPower(), 0.01f);
        uhf.disconnect();
        uhf.connect(ADDRESS, 5000);
        assertTrue(events.await(() -> events.status.size() == 5));
        // The sled's connect-back produced the second 0 without any connect call from the app.
        assertEquals(Arrays.asList(0, -1, 0, -1, 0), events.status);
        assertEquals(0, uhf.getOffLineTagsCount());
    }

    @Test
    public void sledThatIsOffOrUnpairedGivesMinusOne() throws Exception {
        sled.off();
        uhf.connect(ADDRESS, 5000);
        assertTrue(events.await(() -> events.status.contains(-1)));
        sled.bond(true);
        shadowOf(Looper.getMainLooper()).idle();
        sled.bond(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Bonding and then unbonding the sled yields 0 and then -1 with no connect call.
        assertEquals(Arrays.asList(-1, 0, -1), events.status);
        sled.on();
        uhf.connect(ADDRESS, 5000);
        assertTrue(events.await(() -> events.status.size() == 4));
        assertEquals(0, events.lastStatus());
        assertEquals(27.0f, uhf.getPower(), 0.01f);
    }

    @Test
    public void refusesWithoutBluetoothOrAWellFormedAddress() throws Exception {
        sled.on();
        // A short address and an empty one produce no status at all, and neither does connect with
        // the adapter disabled, as the isEmpty check shows.
        uhf.connect("00:15:83:3A:1B", 5000);
        uhf.connect("", 5000);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertFalse(uhf.startDiscovery(5000));
        uhf.connect(ADDRESS, 5000);
        assertTrue(events.status.isEmpty());
        // Nothing connected, so getPower gives -1.
        assertEquals(-1f, uhf.getPower(), 0f);
    }
}
