/*
 * Runs as a bound service that scans for the module whose address is in scanAddress, connects to
 * it, and passes read, write, notify, RSSI, connect and disconnect results to whichever listener a
 * screen has set. Each step is also recorded in the static logList, which the log screen pages
 * into logListEnd through initValue and changeListView. Firmware update follows a fixed order. On
 * the running module, a completed write to FFF1 while theFirstSecretHandshake is set closes the
 * link and scans again in OAD mode. There, service discovery enables FFC1 notifications, the
 * descriptor write starts the pairing ID write, an accepted answer starts the image header write,
 * and a second acceptance streams the image to FFC2. The oadMode flag, set by the two scan entry
 * points, decides which path each GATT callback takes.
 */
package com.sydator.boughblue.service;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sydator.boughblue.R;
import com.sydator.boughblue.domain.DevicePairingCodes;
import com.sydator.boughblue.domain.LogContent;
import com.sydator.boughblue.interfaces.DirectConnectFinishListener;
import com.sydator.boughblue.interfaces.DisConnectListener;
import com.sydator.boughblue.interfaces.NotifyFinishListener;
import com.sydator.boughblue.interfaces.OADStartListener;
import com.sydator.boughblue.interfaces.OAD_UIChangedListener;
import com.sydator.boughblue.interfaces.ReadFinishListener;
import com.sydator.boughblue.interfaces.ReadRSSIListener;
import com.sydator.boughblue.interfaces.WriteFinishListener;
import com.sydator.boughblue.util.DataConvert;
import com.sydator.boughblue.util.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 藍牙服務: scans for and connects to one module, hands GATT answers to the screens' listeners,
 * keeps the operation log and runs the firmware update over the air (OAD).
 */
public class BleService extends Service {

    private static final String TAG = "BoughBlue";
    /**
     * The FFF0 service and its characteristics on the standard Bluetooth base UUID;
     * onServicesDiscovered also accepts an FFF0 service on other bases.
     */
    private static final UUID UUID_FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FFF3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FFF4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_FFF6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    /**
     * The Client Characteristic Configuration descriptor, written to switch notify or indicate on
     * or off on the module side.
     */
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The service and the two characteristics used while the module runs its loader: FFC1 carries
     * the handshake writes and their answers, FFC2 carries the image blocks.
     */
    private static final UUID UUID_FFC0 = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID UUID_FFC1 = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID UUID_FFC2 = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

    /**
     * Returned by onBind, so clients in the same process can reach this instance directly through
     * getService.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Turns characteristic values into the strings passed to the listeners, and builds the pairing
     * ID bytes for the OAD handshake.
     */
    private final DataConvert dataConvert = new DataConvert();

    //日誌
    public static ArrayList<LogContent> logList = new ArrayList<LogContent>();
    /**
     * Both lists are static, so they outlive any one service instance. logList grows with each
     * sampleLog call, while logListEnd holds only the entries paged in so far, and LogAdapter
     * shows logListEnd.
     */
    public static ArrayList<LogContent> logListEnd = new ArrayList<LogContent>();
    /**
     * Created in onCreate; a list fed by it shows an entry only after changeListView has copied it
     * into logListEnd.
     */
    public LogAdapter logAdapter;
    /**
     * How many entries of logList have been paged into logListEnd.
     */
    public int addSize;

    //連線
    public static BluetoothGatt mBluetoothGatt;
    /**
     * Taken once in onCreate; each scan start and stop goes through it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The only address the scan callback connects to. The OAD scan reuses it, so the loader has to
     * advertise under the same address.
     */
    public String scanAddress;
    public String deviceAddress;
    /**
     * Refilled on each ordinary service discovery; the OAD path leaves it as it was.
     */
    public List<BluetoothGattService> allServices;
    /**
     * Recomputed on each ordinary discovery as the first non-null of the three candidates below,
     * in that order of preference; the candidates are cleared first, so none keeps a service from
     * an earlier connection.
     */
    public BluetoothGattService bleServiceFFF0;
    public BluetoothGattService serviceFFF0;
    public BluetoothGattService serviceFFF0_16;
    public BluetoothGattService serviceFFF0_128_2;
    /**
     * Taken from bleServiceFFF0 after discovery, and set only when that discovery found an FFF0
     * service.
     */
    public BluetoothGattCharacteristic CharacteristicFFF1;
    public BluetoothGattCharacteristic CharacteristicFFF3;
    public BluetoothGattCharacteristic CharacteristicFFF4;
    private Activity bindServiceActivity;
    /**
     * True between a scan start and its stop; the scan callback reads it under the service's lock,
     * so results that arrive after the stop are dropped.
     */
    private boolean scanning;

    /**
     * One listener per kind. Each is checked for null before use, so a screen that set none simply
     * gets no reports of that kind.
     */
    private ReadFinishListener readFinishListener;
    private WriteFinishListener writeFinishListener;
    private NotifyFinishListener notifyFinishListener;
    private ReadRSSIListener readRSSIListener;
    private DirectConnectFinishListener directConnectFinishListener;
    private DisConnectListener disConnectListener;
    private OADStartListener oadStartListener;
    private OAD_UIChangedListener oadUIChangedListener;

    //OAD
    /**
     * Milliseconds between two image blocks, set by the OAD screen's spinner.
     */
    public static int transmitInterval = 20;
    /**
     * Characters 4 to 16 serve as the MAC address, and 16 to 32 as the pairing code, when the
     * loader's own advertisement lacks them; in that case it must hold at least 32 characters.
     */
    public String transManufacturerData;
    public byte[] OAD_START_KEY = {(byte) 0xA0, 0x00};
    public byte[] OAD_request = {(byte) 0xA2, 0x00};
    /**
     * While set, the next completed write on FFF1 clears it and starts the restart into OAD mode.
     */
    public boolean theFirstSecretHandshake;
    /**
     * Set to the outcome of the second handshake answer, together with
     * secondOADS_PairNotifySuccess.
     */
    public boolean pairingFlag_OAD;
    /**
     * These count the tries of the first and second handshake writes, and handshakeWrite caps each
     * at 3. A WaitNotify flag is true while its write waits for the FFC1 answer, and
     * handshakeAnswer clears it to stop the retry loop.
     */
    public int OADS_firstWriteCount;
    public boolean OADS_firstWriteFFC1WaitNotifyFlag;
    /**
     * Whether the answer to the first handshake write was exactly 01.
     */
    public boolean OADS_PairNotifySuccess;
    public int OADS_secondWriteCount;
    public boolean OADS_secondWriteFFC1WaitNotifyFlag;
    public boolean secondOADS_PairNotifySuccess;
    private boolean oadMode;
    /**
     * True from the FFF3 start-key write until either the FFF4 notification or the 3 s timer takes
     * it through takeOADStart.
     */
    private boolean oadStartWaiting;
    /**
     * Built from the loader's advertisement when an OAD-mode scan connects; the first handshake
     * write reads it.
     */
    private DevicePairingCodes pairingCodes;
    /**
     * Taken from the FFC0 service in OAD-mode discovery; onDescriptorWrite compares against
     * characteristicFFC1 by reference.
     */
    private BluetoothGattCharacteristic characteristicFFC1;
    private BluetoothGattCharacteristic characteristicFFC2;
    /**
     * Read from storage just before the second handshake write; its first 16 bytes are the header
     * and the whole array is streamed afterwards.
     */
    private byte[] oadImage;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logAdapter = new LogAdapter();
        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void print() {
        LogUtil.i(TAG, "BleService bound, log entries: " + logList.size());
    }

    //**************************************日誌**************************************

    public String formatDate() {
        // Millisecond time stamp for each log entry; each call builds its own formatter, so the
        // GATT and worker threads that log share none.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /**
     * The time as a file name may hold it: no spaces or colons.
     */
    public String formatDate2() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    /**
     * Called from GATT callbacks and worker threads as well as the main thread. The entry reaches
     * only logList and logcat; the log screen shows it once changeListView copies it over.
     */
    public void sampleLog(String text) {
        LogContent logContent = new LogContent();
        logContent.setTime(formatDate());
        logContent.setContent(text);
        logList.add(logContent);
        LogUtil.i(TAG, text);
    }

    /**
     * The first n entries of logList; addSize counts them.
     */
    public ArrayList<LogContent> initValue(int n) {
        // An n larger than the log is cut down: with 7 entries, initValue(20) sets addSize to 7
        // and returns a copy of those 7, leaving logListEnd as it was.
        addSize = Math.min(n, logList.size());
        return new ArrayList<LogContent>(logList.subList(0, addSize));
    }

    /**
     * Appends the next n entries of logList to logListEnd.
     */
    public void changeListView(int n) {
        // Picks up where the last call stopped. With addSize 7 and 25 entries, changeListView(10)
        // appends entries 7 to 16 and sets addSize to 17; once all are in, end equals addSize and
        // nothing is added.
        int end = Math.min(addSize + n, logList.size());
        for (int i = addSize; i < end; i++) {
            logListEnd.add(logList.get(i));
        }
        // Keeps addSize from moving back: after logList has been cleared, end is 0 while addSize
        // stays where it was.
        addSize = Math.max(addSize, end);
    }

    /**
     * Rows reuse the view the list hands back, inflating log_list_item only when it gives none.
     */
    public class LogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return logListEnd.size();
        }

        @Override
        public Object getItem(int position) {
            return logListEnd.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.log_list_item, null);
            }
            LogContent logContent = logListEnd.get(position);
            ((TextView) convertView.findViewById(R.id.tv_log_time)).setText(logContent.getTime());
            ((TextView) convertView.findViewById(R.id.tv_log_content)).setText(logContent.getContent());
            return convertView;
        }
    }

    //**************************************連線**************************************

    public void setBindServiceActivity(Activity activity) {
        this.bindServiceActivity = activity;
    }

    /**
     * Clears oadMode before the scan, so the connection that follows takes the normal discovery
     * path; passing false stops the scan and also leaves OAD mode.
     */
    public void scanLeDevice(boolean enable) {
        oadMode = false;
        startScan(enable);
    }

    /**
     * Synchronized with the scan callback, so a result is never handled halfway through a start or
     * stop.
     */
    private synchronized void startScan(boolean enable) {
        scanning = enable;
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            synchronized (BleService.this) {
                // Ignores any device but scanAddress and any result after the stop. The first
                // match stops the scan, so one scan start leads to at most one connection.
                if (!scanning || !device.getAddress().equals(scanAddress)) {
                    return;
                }
                startScan(false);
                if (oadMode) {
                    // The loader's advertised pairing data are kept only in OAD mode, for
                    // handshakeWrite.
                    pairingCodes = new DevicePairingCodes(device, scanRecord);
                }
                // An earlier connection is closed first, so its callbacks stop before the new one
                // starts.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                sampleLog("Connecting to " + device.getAddress());
                // With autoConnect false, the connection is attempted now rather than whenever the
                // device next appears.
                mBluetoothGatt = device.connectGatt(BleService.this, false, mGattCallback);
            }
        }
    };

    /**
     * Keeps the gatt, so the DISCONNECTED callback still arrives and DisConnectListener is told;
     * closeNow ends the link without that callback.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Closes the gatt at once: no callback of it arrives any more.
     */
    public void closeNow() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Needs a connection in mBluetoothGatt. The value arrives later in onCharacteristicRead and
     * goes to ReadFinishListener.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Turns notify or indicate on or off, locally and in the characteristic's 0x2902 descriptor.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, String type) {
        // The local switch comes first, so it has already changed when a missing 0x2902 descriptor
        // makes this return false.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCC);
        if (descriptor == null) {
            return false;
        }
        if (!enabled) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        } else if ("indicate".equals(type)) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        // Its completion arrives in onDescriptorWrite, which the OAD path uses as the signal to
        // send the first handshake write.
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * getCharacteristic gives null when the service lacks that characteristic.
     */
    public BluetoothGattCharacteristic obtainCharacterFFF1(BluetoothGattService service) {
        return service.getCharacteristic(UUID_FFF1);
    }

    public BluetoothGattCharacteristic obtainCharacterFFF2(BluetoothGattService service) {
        return service.getCharacteristic(UUID_FFF2);
    }

    public BluetoothGattCharacteristic obtainCharacterFFF6(BluetoothGattService service) {
        return service.getCharacteristic(UUID_FFF6);
    }

    /**
     * These callbacks come from the Bluetooth stack off the main thread, and each listener is
     * called on that same thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connection, deviceAddress is recorded and discovery starts at once; its result
            // comes to onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                deviceAddress = gatt.getDevice().getAddress();
                sampleLog("Connected to " + deviceAddress);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sampleLog("Disconnected from " + gatt.getDevice().getAddress());
                if (disConnectListener != null) {
                    disConnectListener.DisConnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            sampleLog("Services discovered on " + gatt.getDevice().getAddress());
            // In OAD mode only the FFC0 service matters: allServices and the FFF0 fields keep
            // their earlier values, and DirectConnectFinishListener is not told.
            if (oadMode) {
                BluetoothGattService oadService = gatt.getService(UUID_FFC0);
                characteristicFFC1 = oadService.getCharacteristic(UUID_FFC1);
                characteristicFFC2 = oadService.getCharacteristic(UUID_FFC2);
                // The first handshake write follows the descriptor write, in onDescriptorWrite.
                setCharacteristicNotification(characteristicFFC1, true, "notify");
                return;
            }
            allServices = gatt.getServices();
            serviceFFF0 = null;
            serviceFFF0_16 = null;
            serviceFFF0_128_2 = null;
            for (BluetoothGattService service : allServices) {
                UUID uuid = service.getUuid();
                // Order of preference: the exact standard FFF0 UUID, then FFF0 on another base
                // (text starting 0000fff0, e.g. 0000fff0-1234-...), then any UUID whose text
                // contains fff0. If two services fall into the same class, the later one in the
                // list wins.
                if (uuid.equals(UUID_FFF0)) {
                    serviceFFF0 = service;
                } else if ((uuid.getMostSignificantBits() >>> 32) == 0xFFF0L) {
                    // FFF0 as a 16-bit UUID on another base
                    serviceFFF0_16 = service;
                } else if (uuid.toString().contains("fff0")) {
                    serviceFFF0_128_2 = service;
                }
            }
            bleServiceFFF0 = serviceFFF0 != null ? serviceFFF0 : serviceFFF0_16 != null ? serviceFFF0_16 : serviceFFF0_128_2;
            if (bleServiceFFF0 != null) {
                CharacteristicFFF1 = obtainCharacterFFF1(bleServiceFFF0);
                CharacteristicFFF3 = bleServiceFFF0.getCharacteristic(UUID_FFF3);
                CharacteristicFFF4 = bleServiceFFF0.getCharacteristic(UUID_FFF4);
            }
            // The listener is told even when no FFF0 service was found, with the status as
            // discovery gave it.
            if (directConnectFinishListener != null) {
                directConnectFinishListener.DirectConnectState(status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (readFinishListener != null) {
                readFinishListener.ReadRespond(status, dataConvert.byteArrayToString(characteristic.getValue()), characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            // Clearing the flag before anything else makes any later FFF1 completion take the
            // normal path.
            if (theFirstSecretHandshake && uuid.equals(UUID_FFF1)) {
                // The module restarts in OAD mode: this link ends here, and no DisConnect follows.
                theFirstSecretHandshake = false;
                sampleLog("OAD request answered, the module restarts in OAD mode");
                // closeNow nulls mBluetoothGatt before the scan, so the scan callback finds no old
                // gatt to close; the OAD scan sets oadMode, so the next discovery takes the loader
                // path.
                closeNow();
                scanLeDevice_OAD(true);
                return;
            }
            // During OAD, write completions for FFC1 and FFC2 reach no listener, and neither does
            // the FFF3 start-key write while its answer is awaited.
            if (oadMode || (oadStartWaiting && uuid.equals(UUID_FFF3))) {
                return;
            }
            if (writeFinishListener != null) {
                writeFinishListener.WriteRespond(status, dataConvert.byteArrayToString(characteristic.getValue()), characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Any other descriptor write in OAD mode does nothing.
            if (oadMode && descriptor.getCharacteristic() == characteristicFFC1) {
                handshakeWrite(false);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String value = dataConvert.byteArrayToString(characteristic.getValue());
            UUID uuid = characteristic.getUuid();
            // FFF4 goes to OADStartListener only while a start key is awaited. takeOADStart clears
            // the wait, so a later FFF4 notification falls through to NotifyFinishListener.
            if (uuid.equals(UUID_FFF4) && takeOADStart()) {
                oadStartListener.StartRespond(value, characteristic);
            } else if (oadMode && uuid.equals(UUID_FFC1)) {
                handshakeAnswer(value);
            } else if (notifyFinishListener != null) {
                // Notifications carry no status, so 0 is passed each time.
                notifyFinishListener.NotificationRespond(0, value, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (readRSSIListener != null) {
                readRSSIListener.getRSSI(rssi);
            }
        }
    };

    //**************************************OAD**************************************

    /**
     * The OAD screen calls it only for a module already in OAD mode: the scan for the loader,
     * with the adapter that onCreate took.
     */
    public void initialize() {
        scanLeDevice_OAD(true);
    }

    /**
     * Writes the start key to FFF3. The module's FFF4 notification, or 3 s without one, reaches
     * OADStartListener.
     */
    public void writeCharacteristicFFF3(BluetoothGattCharacteristic characteristic, byte[] key) {
        // Set before the write, so the write's own completion is swallowed and an answer that
        // comes at once is still caught.
        oadStartWaiting = true;
        characteristic.setValue(key);
        mBluetoothGatt.writeCharacteristic(characteristic);
        // Whichever of the FFF4 notification and this timer calls takeOADStart first wins, and the
        // other finds the wait cleared. A timeout passes an empty value and a null characteristic.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleep(3000);
                if (takeOADStart()) {
                    oadStartListener.StartRespond("", null);
                }
            }
        }).start();
    }

    /**
     * Read and clear under the service's lock, so the notification and the timer never both get
     * true; the wait is cleared even when no listener is set.
     */
    private synchronized boolean takeOADStart() {
        boolean waiting = oadStartWaiting;
        oadStartWaiting = false;
        return waiting && oadStartListener != null;
    }

    public void sent_OAD_Request(BluetoothGattCharacteristic characteristic, byte[] request) {
        // When theFirstSecretHandshake is set and this write goes to FFF1, its completion starts
        // the restart into OAD mode.
        characteristic.setValue(request);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void scanLeDevice_OAD(boolean enable) {
        // Set before the scan so the connection it makes takes the loader path in
        // onServicesDiscovered; stopping the scan also leaves oadMode set.
        oadMode = true;
        if (enable) {
            sampleLog("Scanning for the OAD loader at " + scanAddress);
        }
        startScan(enable);
    }

    /**
     * The first write sends the pairing ID, the second the image header; each waits 1 s for the
     * FFC1 answer and is tried up to 3 times.
     */
    private void handshakeWrite(final boolean second) {
        final byte[] value;
        if (second) {
            oadImage = readOADImage();
            if (oadImage == null) {
                return;
            }
            // Only the first 16 bytes of the image go out as its header; Arrays.copyOf pads a
            // shorter image with zeros.
            value = Arrays.copyOf(oadImage, 16);
        } else {
            // A loader advert without a MAC part or pairing code: what the module advertised before.
            String macAddress = pairingCodes.getMacAddress();
            String pairingCode = pairingCodes.getPairingCode();
            if (pairingCode == null) {
                pairingCode = transManufacturerData.substring(16, 32);
            }
            if (macAddress == null) {
                macAddress = transManufacturerData.substring(4, 16);
            }
            // The pairing ID is computed from the MAC and pairing code text and written as bytes.
            value = dataConvert.toByteArray(dataConvert.calcPairID(macAddress, pairingCode));
        }
        // Captured so the loop can notice when a later connect or closeNow has replaced
        // mBluetoothGatt, and stop writing to the old link.
        final BluetoothGatt gatt = mBluetoothGatt;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each try sets the wait flag, writes, and sleeps 1 s; if handshakeAnswer cleared
                // the flag meanwhile, the thread ends quietly. Three tries without an answer,
                // about 3 s, lead to the failure report below.
                while ((second ? OADS_secondWriteCount : OADS_firstWriteCount) < 3) {
                    if (second) {
                        OADS_secondWriteCount++;
                        OADS_secondWriteFFC1WaitNotifyFlag = true;
                    } else {
                        OADS_firstWriteCount++;
                        OADS_firstWriteFFC1WaitNotifyFlag = true;
                    }
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    sampleLog((second ? "OAD image header" : "OAD pairing ID") + " written to FFC1");
                    characteristicFFC1.setValue(value);
                    gatt.writeCharacteristic(characteristicFFC1);
                    sleep(1000);
                    if (!(second ? OADS_secondWriteFFC1WaitNotifyFlag : OADS_firstWriteFFC1WaitNotifyFlag)) {
                        return;
                    }
                }
                // Both flags are cleared so that an answer arriving after the failure is ignored
                // by handshakeAnswer.
                OADS_firstWriteFFC1WaitNotifyFlag = false;
                OADS_secondWriteFFC1WaitNotifyFlag = false;
                setUIChange("OAD pairing failed", 0);
            }
        }).start();
    }

    private void handshakeAnswer(String value) {
        // Only the exact string 01 counts as acceptance; anything else is a rejection.
        boolean accepted = "01".equals(value);
        // The first handshake is checked before the second, and an answer that arrives while
        // neither write waits is ignored.
        if (OADS_firstWriteFFC1WaitNotifyFlag) {
            OADS_firstWriteFFC1WaitNotifyFlag = false;
            OADS_PairNotifySuccess = accepted;
            if (accepted) {
                handshakeWrite(true);
                return;
            }
        } else if (OADS_secondWriteFFC1WaitNotifyFlag) {
            OADS_secondWriteFFC1WaitNotifyFlag = false;
            secondOADS_PairNotifySuccess = accepted;
            pairingFlag_OAD = accepted;
            if (accepted) {
                // Acceptance of the header starts the image stream; a rejection of either write
                // falls through to the single failure report below.
                sendImageBlocks();
                return;
            }
        } else {
            return;
        }
        setUIChange("OAD pairing failed", 0);
    }

    /**
     * Each block is its 2-byte little-endian index and 16 bytes of the image, the last padded
     * with FF.
     */
    private void sendImageBlocks() {
        // Gatt and image are captured at the start; a replaced mBluetoothGatt ends the stream
        // before the next block.
        final BluetoothGatt gatt = mBluetoothGatt;
        final byte[] image = oadImage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Rounds up: a 40-byte image makes (40 + 15) / 16 = 3 blocks, and the last one
                // copies 8 bytes and keeps 8 bytes of FF.
                int total = (image.length + 15) / 16;
                for (int i = 0; i < total; i++) {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    byte[] block = new byte[18];
                    Arrays.fill(block, (byte) 0xFF);
                    // Low byte first: block 300 starts with 2C 01.
                    block[0] = (byte) i;
                    block[1] = (byte) (i >> 8);
                    System.arraycopy(image, i * 16, block, 2, Math.min(16, image.length - i * 16));
                    characteristicFFC2.setValue(block);
                    gatt.writeCharacteristic(characteristicFFC2);
                    // Nothing waits for a write to complete; transmitInterval, read again for each
                    // block, is the only pacing, so 1000 blocks at 20 ms take at least 20 s.
                    sleep(transmitInterval);
                    // Progress is an integer percent: with 3 blocks it reports 33, 66 and then
                    // 100.
                    setUIChange((i + 1) + "/" + total, (i + 1) * 100 / total);
                }
                sampleLog("OAD finished: " + total + " blocks sent to " + gatt.getDevice().getAddress());
                setUIChange("OAD finished", 100);
            }
        }).start();
    }

    /**
     * BoughBlue/<OAD version>.bin on external storage, the version that the OAD screen stored.
     */
    private byte[] readOADImage() {
        String version = getSharedPreferences("OAD_Version", Context.MODE_PRIVATE).getString("OADVersion", null);
        File file = new File(Environment.getExternalStorageDirectory() + "/BoughBlue/" + version + ".bin");
        // The file's length sizes the buffer. A missing file has length 0 and opening it throws,
        // which reports No OAD image and returns null.
        byte[] image = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(image);
            return image;
        } catch (IOException e) {
            setUIChange("No OAD image: " + file, 0);
            return null;
        }
    }

    /**
     * The listener runs on the caller's thread: the handshake and image threads or a GATT
     * callback, not the main thread.
     */
    private void setUIChange(String info, int progress) {
        if (oadUIChangedListener != null) {
            oadUIChangedListener.setUIChange(info, progress);
        }
    }

    /**
     * An interrupt only prints the trace and ends the sleep early, and callers go on as if the
     * full time had passed.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //**************************************監聽**************************************

    public void setReadFinishListener(ReadFinishListener readFinishListener) {
        this.readFinishListener = readFinishListener;
    }

    public void setWriteFinishListener(WriteFinishListener writeFinishListener) {
        this.writeFinishListener = writeFinishListener;
    }

    public void setNotifyFinishListener(NotifyFinishListener notifyFinishListener) {
        this.notifyFinishListener = notifyFinishListener;
    }

    public void setReadRSSIListener(ReadRSSIListener readRSSIListener) {
        this.readRSSIListener = readRSSIListener;
    }

    public void setDirectConnectFinishListener(DirectConnectFinishListener directConnectFinishListener) {
        this.directConnectFinishListener = directConnectFinishListener;
    }

    public void setDisConnectListener(DisConnectListener disConnectListener) {
        this.disConnectListener = disConnectListener;
    }

    public void setOADStartListener(OADStartListener oadStartListener) {
        this.oadStartListener = oadStartListener;
    }

    public void setOAD_UIChangedListener(OAD_UIChangedListener oadUIChangedListener) {
        this.oadUIChangedListener = oadUIChangedListener;
    }
}
