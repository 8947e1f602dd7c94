/*
 * Stand-in for a BoughBlue Bluetooth LE module, not the real device: it lets the app scan,
 * connect, drive GATT characteristics and update firmware under Robolectric. It advertises
 * through Robolectric's shadow adapter, serves its services through the shadow gatt, and hands
 * every GATT callback on from its own thread 100 ms later, as a radio does.
 */
package com.sydator.boughblue.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ModuleStandIn {

    private static final UUID CCC = uuid16("2902");
    private static final UUID FFC0 = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID FFC1 = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID FFC2 = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE;

    public final String name;
    public final String mac;
    public final String oadAddress;
    public final String pairingCode = "5A3C96E1F00F1234";
    /** What the OAD loader checks the pairing ID against; a test may make it differ. */
    public String loaderPairingCode = pairingCode;
    /**
     * Every advert and the connected gatt report this one RSSI unless a test changes it, whereas a
     * real radio measures a value that varies from packet to packet.
     */
    public int rssi = -52;
    public volatile boolean oadMode;
    /** The FFC2 blocks in the order they arrived. */
    public final List<byte[]> oadBlocks = new ArrayList<>();

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final BluetoothDevice normalDevice;
    private final BluetoothDevice oadDevice;
    private final List<BluetoothGattService> normalServices = new ArrayList<>();
    private final BluetoothGattService oadService = new BluetoothGattService(FFC0, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic fff2;
    private final BluetoothGattCharacteristic fff4;
    private volatile boolean advertising;
    private int handshakeWrites;

    /** version is what FFF6 reports, e.g. OADS1609; OADS1606 keeps its own address in OAD mode. */
    public ModuleStandIn(String name, String mac, String version) {
        this.name = name;
        this.mac = mac;
        this.oadAddress = version.equals("OADS1606") ? mac : "53:44:41:4F:48:42";
        normalDevice = device(mac);
        oadDevice = device(oadAddress);

        BluetoothGattService access = service(uuid16("1800"));
        add(access, "2a00", READ, name.getBytes(StandardCharsets.US_ASCII));
        BluetoothGattService info = service(uuid16("180a"));
        add(info, "2a23", READ, hex("0102034248050607"));
        add(info, "2a28", READ, "V1.T".getBytes(StandardCharsets.US_ASCII));
        add(info, "2a29", READ, "Bough Tech".getBytes(StandardCharsets.US_ASCII));
        BluetoothGattService fff0 = service(uuid16("fff0"));
        add(fff0, "fff1", WRITE, null);
        fff2 = add(fff0, "fff2", READ, hex("00"));
        add(fff0, "fff3", WRITE, null);
        fff4 = add(fff0, "fff4", NOTIFY | INDICATE, null);
        add(fff0, "fff6", READ, version.getBytes(StandardCharsets.US_ASCII));
        add(fff0, "fff7", READ | WRITE, new byte[7]);
        add(oadService, FFC1, WRITE | NOTIFY, null);
        add(oadService, FFC2, WRITE, null);
    }

    public void start() {
        advertising = true;
        Thread advertiser = new Thread(() -> {
            while (advertising) {
                if (adapter.isEnabled()) {
                    BluetoothDevice device = oadMode ? oadDevice : normalDevice;
                    // For OADS1606 both modes are one device: the name goes with the mode.
                    shadowOf(device).setName(oadMode ? "Bough OADS" : name);
                    try {
                        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                            callback.onLeScan(device, rssi, scanRecord(device.getName()));
                        }
                    } catch (ConcurrentModificationException e) {
                        // a scan started or stopped meanwhile: the next advert reaches it
                    }
                }
                // Adverts repeat every 500 ms plus the loop's own time, without the random 0 to 10
                // ms delay that Bluetooth LE adds to each advertising event.
                pause(500);
            }
        }, "module-advertiser");
        advertiser.setDaemon(true);
        advertiser.start();
    }

    public void stop() {
        advertising = false;
        radio.shutdownNow();
    }

    /** The image as the blocks carry it, in block order. */
    public byte[] receivedImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (oadBlocks) {
            for (byte[] block : oadBlocks) {
                out.write(block, 2, block.length - 2);
            }
        }
        return out.toByteArray();
    }

    /** Name, the 16-bit UUID FFF0, and manufacturer data: 4 hex, the MAC reversed, the pairing code. */
    private byte[] scanRecord(String localName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] nameBytes = localName.getBytes(StandardCharsets.US_ASCII);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(new byte[] {3, 0x02, (byte) 0xF0, (byte) 0xFF}, 0, 4);
        byte[] data = hex("0D00" + reversedMac() + pairingCode);
        out.write(data.length + 1);
        out.write(0xFF);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private String reversedMac() {
        String[] parts = mac.split(":");
        StringBuilder reversed = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            reversed.append(parts[i]);
        }
        return reversed.toString();
    }

    private BluetoothDevice device(String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        return device;
    }

    /** connectGatt reached the module: offer the services and report the connection. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        handshakeWrites = 0;
        for (BluetoothGattService service : oadMode ? Arrays.asList(oadService) : normalServices) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        shadowGatt.setRssi(rssi);
        shadowGatt.setGattCallback(new Radio(gatt, shadowGatt.getGattCallback()));
        shadowGatt.notifyConnection(gatt.getDevice().getAddress());
    }

    /** Sits between the shadow gatt and the app's callback. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;

        Radio(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        private void later(Runnable callback) {
            radio.schedule(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            }, 100, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            later(() -> app.onReadRemoteRssi(g, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            later(() -> app.onCharacteristicWrite(g, c, status));
            String uuid = c.getUuid().toString().substring(4, 8);
            if (c.getUuid().equals(FFC1)) {
                handshakeWrites++;
                boolean accepted = handshakeWrites > 1 || Arrays.equals(value, hex(pairId()));
                notifyLater(c, new byte[] {(byte) (accepted ? 1 : 0)});
            } else if (c.getUuid().equals(FFC2)) {
                synchronized (oadBlocks) {
                    oadBlocks.add(value);
                }
            } else if (uuid.equals("fff1") && Arrays.equals(value, hex("0F00"))) {
                later(() -> shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress()));
            } else if (uuid.equals("fff1") && Arrays.equals(value, hex("A200"))) {
                later(() -> shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress()));
                radio.schedule(() -> oadMode = true, 100, TimeUnit.MILLISECONDS);
            } else if (uuid.equals("fff1")) {
                boolean wellFormed = value.length >= 2 && (value[1] & 0xFF) == value.length - 2;
                fff2.setValue(hex(wellFormed ? "800100" : "800101"));
            } else if (uuid.equals("fff3")) {
                notifyLater(fff4, Arrays.equals(value, hex("A000")) ? hex(oadAddress.replace(":", "")) : value);
            }
        }

        /** Only while the app has the characteristic's 0x2902 descriptor turned on. */
        private void notifyLater(BluetoothGattCharacteristic c, byte[] value) {
            byte[] ccc = c.getDescriptor(CCC).getValue();
            if (ccc != null && ccc[0] != 0) {
                later(() -> {
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c);
                });
            }
        }
    }

    /** The loader's pairing ID: the advertised MAC part XOR the pairing code, digit by digit. */
    private String pairId() {
        String macPart = reversedMac();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < macPart.length(); i++) {
            id.append(Integer.toHexString(Character.digit(macPart.charAt(i), 16) ^ Character.digit(loaderPairingCode.charAt(i), 16)));
        }
        return id.toString();
    }

    private BluetoothGattService service(UUID uuid) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        normalServices.add(service);
        return service;
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, String uuid16, int properties, byte[] value) {
        return add(service, uuid16(uuid16), properties, value);
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
