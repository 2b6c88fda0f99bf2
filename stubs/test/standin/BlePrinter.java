/*
 * Test double for the BLE label printer, built on Robolectric's Bluetooth shadows. The constructor
 * registers an LE device and a classic one on the default adapter, and it hooks GATT connections
 * so that each link gets the printer's service and a Link callback that wraps the app's callback.
 * Link caps the MTU at MAX_MTU, sizes packets at the MTU minus 3, and rejects larger writes. It
 * reassembles the written bytes into CommandBuilder frames and acts only on the print-mode
 * command: it stores a set value, or answers any other form with a 72-byte status block of fixed
 * strings and the current mode, split into packet-sized notifications.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.pelrotor.ctprinter.ctpl.CommandBuilder;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the BLE label printer (a device), on Robolectric's Bluetooth shadows. Scans see it
 * beside a classic device. It grants an MTU of at most MAX_MTU, keeps every packet written, takes
 * the set print mode, and answers the query in notifications of the packet size.
 */
public class BlePrinter {
    public static final String ADDRESS = "DC:0D:30:11:22:33";
    public static final String NAME = "LabelPrinter";
    public static final int MAX_MTU = 64;
    public static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte[] PRINT_MODE_COMMAND = {5, 52};

    /** Every write, in order. */
    public final List<byte[]> packets = new ArrayList<>();
    public int printMode;
    private final List<BluetoothDevice> advertised;
    private final BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    public BlePrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice classic = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(classic).setName("Headset");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        advertised = List.of(classic, device);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            link.addDiscoverableService(service);
            link.allowCharacteristicNotification(notifyCharacteristic);
            link.setGattCallback(new Link(link.getGattCallback()));
            // The link comes up a moment after it is asked for.
            new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(ADDRESS));
        });
    }

    /** Sends one advertisement of each device to every scan that runs. */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            for (BluetoothDevice device : advertised) {
                callback.onScanResult(1, new ScanResult(device, null, -60, 0));
            }
        }
    }

    /** All bytes written to the printer. */
    public byte[] received() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        packets.forEach(all::writeBytes);
        return all.toByteArray();
    }

    /** The printer's side of one GATT link; the app's callback stays behind it. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private int packetSize = 20;
        private ByteBuffer unread = ByteBuffer.allocate(0);

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mtu = Math.min(mtu, MAX_MTU);
            // With the cap, a request for 517 gives 64 and 61-byte packets; without any MTU
            // exchange, packets stay at 20 bytes.
            packetSize = mtu - 3;
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue();
            if (packet.length > packetSize) {
                throw new IllegalStateException("a write of " + packet.length + " bytes on a link of " + packetSize);
            }
            packets.add(packet);
            unread = ByteBuffer.allocate(unread.remaining() + packet.length).put(unread).put(packet).flip();
            byte[] frame;
            while ((frame = CommandBuilder.nextFrame(unread)) != null) {
                if (frame[1] == PRINT_MODE_COMMAND[0] && frame[2] == PRINT_MODE_COMMAND[1]) {
                    if (frame[3] == CommandBuilder.SET) {
                        printMode = frame[CommandBuilder.HEADER_LENGTH];
                    } else {
                        notify(gatt, CommandBuilder.build(PRINT_MODE_COMMAND, statusBlock(), true));
                    }
                }
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        private void notify(BluetoothGatt gatt, byte[] reply) {
            for (int start = 0; start < reply.length; start += packetSize) {
                byte[] packet = Arrays.copyOfRange(reply, start, Math.min(reply.length, start + packetSize));
                notifyCharacteristic.setValue(packet);
                app.onCharacteristicChanged(gatt, notifyCharacteristic, packet);
            }
        }

        /** PrintMode (1), SerialNumber (48), FirmwareVersion (16), HardwareVersion (6), Battery (1). */
        private byte[] statusBlock() {
            return ByteBuffer.allocate(72).put((byte) printMode).put(Arrays.copyOf("CT2024000173".getBytes(), 48))
                    .put(Arrays.copyOf("V2.1.7".getBytes(), 16)).put(Arrays.copyOf("HW1.2".getBytes(), 6)).put((byte) 86).array();
        }
    }
}
