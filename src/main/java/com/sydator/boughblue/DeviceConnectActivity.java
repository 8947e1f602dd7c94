/*
 * Shows one Bluetooth LE device's GATT services and characteristics in an expandable list, and
 * lets the user read, write, subscribe to and log each one. onCreate binds BleService. The
 * service's connect callback then fills three parallel lists and the name-keyed map allCharaData,
 * builds the adapter on the UI thread and starts polling RSSI once a second. Each row's icons
 * carry a tag that names their action. A click registers a result listener on the service and then
 * starts the GATT call, and the listener writes the new value into the row's map and refreshes the
 * list. Repeating writes, RSSI reads and the device-name wait run on their own threads, each
 * looping while a shared boolean flag stays true.
 */
package com.sydator.boughblue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydator.boughblue.domain.LogContent;
import com.sydator.boughblue.interfaces.DirectConnectFinishListener;
import com.sydator.boughblue.interfaces.DisConnectListener;
import com.sydator.boughblue.interfaces.NotifyFinishListener;
import com.sydator.boughblue.interfaces.ReadFinishListener;
import com.sydator.boughblue.interfaces.ReadRSSIListener;
import com.sydator.boughblue.interfaces.WriteFinishListener;
import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.util.DataConvert;
import com.sydator.boughblue.util.LogUtil;
import com.sydator.boughblue.util.SampleGattAttributes;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * State lives in this activity's fields and in a few public static flags and characteristics that
 * other classes can reach by name. Listener bodies that refresh the list or set text wrap that
 * work in runOnUiThread, so they still work when the service calls them from a non-UI thread.
 */
public class DeviceConnectActivity extends Activity{
    private final static String TAG = "BoughBlue";
    /**
     * These are the keys for the name and UUID entries in the service and characteristic maps. The
     * notification listeners find rows with the literal "UUID", so that literal has to stay equal
     * to LIST_UUID's value.
     */
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    //UI控件对象
    private TextView tv_deviceName;
    private ImageView iv_device_set;
    /**
     * process_ll stays visible until the connect callback hides it and shows DC_desc and v_view,
     * which tells the user the service list is ready.
     */
    private LinearLayout process_ll;
    private RelativeLayout DC_desc;
    private TextView tv_macAddress;
    private TextView tv_rssi;
    private ExpandableListView expandList;
    private ImageView iv_log;
    private View v_view;

    //数据类型存储对象
    private String macAddress;
    /**
     * Filled by the Device Name read started in onCreate. It stays null if that read never returns
     * a value, and onBackPressed then copies null into the scan list entry.
     */
    private String DeviceName;
    private DataConvert dataConvert;
    private BleService bleService;
    /**
     * Holds the characteristic objects grouped per service, index for index with
     * gattCharacteristicData. displayGattServices replaces the whole list each time it runs.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Holds one map per service (name and UUID), one per list group. It is null until the connect
     * callback runs displayGattServices, so the adapter cannot be built before that.
     */
    private ArrayList<HashMap<String, String>> gattServiceData;
    /**
     * For each service, holds one map per characteristic with display text, state strings and the
     * characteristic object under "handle". Listeners write new hex, ASCII and time text here and
     * then call notifyDataSetChanged, so getChildView redraws from these maps.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> gattCharacteristicData;
    /**
     * Set in the connect callback from allCharaData, under the System ID and Software Revision
     * String names, and null until then. The settings icon will not act while characteristic_2a23
     * is null. Both are public static, so other classes can reach them without a reference to this
     * activity.
     */
    public static BluetoothGattCharacteristic characteristic_2a23;
    public static BluetoothGattCharacteristic characteristic_2a28;
    /**
     * Maps each characteristic by the name SampleGattAttributes.lookup gives for its UUID. It is
     * created once and only ever added to here, so a later discovery adds to the old entries. Two
     * characteristics with the same name, such as two that fall back to the unknown-characteristic
     * name, share one key, and the later one replaces the earlier.
     */
    private HashMap<String,BluetoothGattCharacteristic> allCharaData = new HashMap<>();
    /**
     * Keeps the last trimmed hex and ASCII text typed into any write dialog, stored before
     * odd-length padding. The next write dialog starts with these values, whichever characteristic
     * it is for.
     */
    private String hexValueTemp;
    private String asciiValueTemp;
    /**
     * Milliseconds left until the next whole second. getCurrentTimeHexStr sets it and
     * UpdateTimeAndAlarm waits for that long.
     */
    private int subTime;
    /**
     * The FFF1 characteristic, taken from the service's bleServiceFFF0 in onBackPressed to carry
     * the disconnect command.
     */
    private BluetoothGattCharacteristic FFF1;
    private String ManufacturerData;
    private int RSSI;
    //状态标识/判断变量
    public static boolean readClickFlag;
    /**
     * repeatFlag and autoChangeFlag keep the repeat and auto-change write threads looping; the
     * Stop button and onDestroy clear both.
     */
    private boolean repeatFlag = true;
    private boolean autoChangeFlag = true;
    /**
     * Public static. It is set false when the write dialog opens and true when OK or the clock
     * button starts a write, and the write result listeners set it back to false.
     */
    public static boolean wfl_flag_normal;
    /**
     * Keeps the RSSI polling thread looping; onDestroy clears it.
     */
    public static boolean readRSSI_flag;
    /**
     * Keeps the onCreate thread waiting for the Device Name characteristic. That thread clears the
     * flag itself once it finds the characteristic.
     */
    private boolean connectFinish_flag;
    /**
     * Passed on to DeviceSettingActivity. It becomes true when the Manufacturer Name String read
     * matches the fixed value checked in the settings icon handler, and this class never sets it
     * back to false.
     */
    private boolean focus_Flag =false;
    //对话框
    private Dialog disConnDialog;
    /**
     * Holds the write dialog built most recently. Its OK and Cancel handlers close it through this
     * field, so they always close the newest dialog.
     */
    private AlertDialog wDialog;

    //Adapter
    private ExpandListAdapter mAdapter;

    //特征名常量
    private static final String NAME_2A00 = "Device Name";
    /**
     * These names are used as keys into allCharaData. They have to equal the strings
     * SampleGattAttributes.lookup returns for the matching UUIDs, or the lookups return null and
     * the features that need them wait forever or refuse to act.
     */
    private static final String NAME_2A29 = "Manufacturer Name String";
    private static final String NAME_2A23 = "System ID";
    private static final String NAME_2A28 = "Software Revision String";
    private static final String NAME_2A19 = "Battery Level";
    /**
     * Hex text that onBackPressed converts with toByteArray and writes to FFF1 before it closes
     * the connection.
     */
    private static final String DEVICE_DISCONNECT_COMMAND = "0F00";

    /**
     * Sets up the views, shows the MAC and RSSI passed in by the scan screen, binds BleService and
     * starts the wait for Device Name. Most of the screen's data arrives later, through the
     * service connection sc.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connect);
        // FLAG_TRANSLUCENT_STATUS exists from API 19, the first level above JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // One converter for hex, ASCII and byte arrays, shared by the listeners, the write dialog
        // and the log methods.
        dataConvert = new DataConvert();
        //UI控件初始化
        tv_deviceName = findViewById(R.id.tv_1);
        iv_device_set = findViewById(R.id.iv_deviceSet);
        process_ll = findViewById(R.id.process_ll);
        DC_desc = findViewById(R.id.dc_rl);
        tv_macAddress = findViewById(R.id.tv_macAddress_d);
        tv_rssi = findViewById(R.id.tv_RSSI_d);
        expandList = findViewById(R.id.expandableListView);
        iv_log = findViewById(R.id.img_log);
        v_view = findViewById(R.id.v_view);
        //获取Intent数据
        macAddress = getIntent().getStringExtra("mac");
        ManufacturerData = getIntent().getStringExtra("manufacturerData");
        // The RSSI extra defaults to 0 when it is missing, which shows as "0dBm" until the first
        // polled reading replaces it.
        RSSI = getIntent().getIntExtra("rssi",0);
        tv_macAddress.setText(macAddress);
        tv_rssi.setText(String.valueOf(RSSI)+"dBm");
        //服务绑定
        if (bleService==null){
            // BIND_AUTO_CREATE starts the service if it is not running. bleService stays null
            // until sc.onServiceConnected runs, so nothing earlier in onCreate can use it.
            Intent bindIntent = new Intent(DeviceConnectActivity.this,BleService.class);
            bindService(bindIntent, sc, Context.BIND_AUTO_CREATE);
        }

        //读取设备名
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checks once a second for the Device Name characteristic to appear in
                // allCharaData. It appears only after the connect callback has run, so this loop
                // waits through scanning, connecting and service discovery.
                connectFinish_flag = true;
                while (connectFinish_flag){

                    BluetoothGattCharacteristic deviceNameCharacteristic = allCharaData.get(NAME_2A00);
                    // The key appears only after onServiceConnected has stored bleService and the
                    // connect callback has filled allCharaData, so bleService is already set when
                    // this branch runs.
                    if (deviceNameCharacteristic!=null){
                        readClickFlag = true;
                        // Clearing the flag here ends the loop after the sleep below, so the name
                        // is read only once.
                        connectFinish_flag = false;

                        // Set before the read starts, so the response reaches it. The response
                        // updates the title on the UI thread. A null value leaves the title unchanged.
                        bleService.setReadFinishListener(new ReadFinishListener() {
                            @Override
                            public void ReadRespond(int state, final String hexValue, BluetoothGattCharacteristic characteristic) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //显示读取到的设备名
                                        if (hexValue!=null){
                                            DeviceName = dataConvert.toASCII(hexValue);
                                            tv_deviceName.setText(DeviceName);
                                        }
                                    }
                                });
                            }
                        });
                        // Goes through BleService.readCharacteristic, while the click handlers
                        // call readCharacteristic on mBluetoothGatt directly.
                        bleService.readCharacteristic(deviceNameCharacteristic);
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        //点击中上角跳转按钮
        iv_device_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取2A29特征

                final BluetoothGattCharacteristic characteristic_2a29 = allCharaData.get(NAME_2A29);
                // The connect callback fills both characteristics. Before it has run, or when the
                // device has neither characteristic, the toast below asks the user to wait.
                if (characteristic_2a23!=null && characteristic_2a29!=null){
                    // 点击弹出dialog，表明正在进入数据，防止误点
                    AlertDialog.Builder builder_r = new AlertDialog.Builder(DeviceConnectActivity.this);
                    View dialogView = View.inflate(DeviceConnectActivity.this, R.layout.todsdialog, null);
                    // The wait dialog stays up while the reads run in a chain. The listener closes
                    // it when it opens the settings screen or shows the no-information toast.
                    final AlertDialog todsDialog = builder_r.create();
                    todsDialog.setView(dialogView,0,0,0,0);
                    todsDialog.show();

                    //跳转
                    bleService.setReadFinishListener(new ReadFinishListener() {
                        @Override
                        public void ReadRespond(int state, String hexValue, BluetoothGattCharacteristic characteristic) {
                            LogUtil.i(TAG,"读取2A23的方法被回调");
                            // One listener handles both responses and tells them apart by
                            // comparing the reported characteristic with the two stored objects. A
                            // response for any other characteristic fails both checks and does
                            // nothing.
                            if (characteristic.equals(characteristic_2a23)){
                                if (!TextUtils.isEmpty(hexValue)){
                                    // Takes hex digits 6 to 9, which are the fourth and fifth
                                    // bytes of the System ID. The value needs at least ten hex
                                    // digits; for example, "0011223344" gives "3344".
                                    String dev_manu23 = hexValue.substring(6, 10);
                                    if (!TextUtils.isEmpty(dev_manu23)){
                                        // A match does not open settings yet. It starts a
                                        // Manufacturer Name String read, whose response comes back
                                        // to the second branch below.
                                        if (dev_manu23.equals("4248")) {
                                            readClickFlag = true;
                                            // Reads 2A29 through the same listener, with
                                            // readClickFlag set again before the read, as it was
                                            // for the first one.
                                            bleService.mBluetoothGatt.readCharacteristic(characteristic_2a29);
                                        }else {
                                            // Any other System ID bytes open the settings screen
                                            // at once, with focus_Flag as it currently stands.
                                            Intent settingIntent = new Intent(DeviceConnectActivity.this,DeviceSettingActivity.class);
                                            settingIntent.putExtra("focus_Flag",focus_Flag);
                                            settingIntent.putExtra("macAddress",macAddress);
                                            settingIntent.putExtra("DeviceName",DeviceName);
                                            settingIntent.putExtra("manufacturerData",ManufacturerData);
                                            startActivity(settingIntent);
                                            todsDialog.dismiss();

                                        }
                                    }
                                }else {
                                    // An empty System ID value closes the wait dialog and keeps
                                    // the user on this screen.
                                    todsDialog.dismiss();
                                    Toast.makeText(DeviceConnectActivity.this,"NO device information!",Toast.LENGTH_LONG).show();
                                }
                            }

                            if (characteristic.equals(characteristic_2a29)){
                                if (!TextUtils.isEmpty(hexValue)){
                                    // Only an exact match with this fixed hex string sets
                                    // focus_Flag, and equals is case-sensitive, so the letter case
                                    // of the digits matters. Both branches then open the same
                                    // screen with the same extras; only the flag differs.
                                    if (hexValue.equals("426F7567682054656368")){
                                        Intent settingIntent = new Intent(DeviceConnectActivity.this,DeviceSettingActivity.class);
                                        focus_Flag = true;
                                        settingIntent.putExtra("focus_Flag",focus_Flag);
                                        settingIntent.putExtra("macAddress",macAddress);
                                        settingIntent.putExtra("DeviceName",DeviceName);
                                        settingIntent.putExtra("manufacturerData",ManufacturerData);
                                        startActivity(settingIntent);
                                        todsDialog.dismiss();
                                    }else {
                                        Intent settingIntent = new Intent(DeviceConnectActivity.this,DeviceSettingActivity.class);
                                        settingIntent.putExtra("focus_Flag",focus_Flag);
                                        settingIntent.putExtra("macAddress",macAddress);
                                        settingIntent.putExtra("DeviceName",DeviceName);
                                        settingIntent.putExtra("manufacturerData",ManufacturerData);
                                        startActivity(settingIntent);
                                        todsDialog.dismiss();
                                    }
                                }else {
                                    todsDialog.dismiss();
                                    Toast.makeText(DeviceConnectActivity.this,"NO device information!",Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    // The listener was registered above before this read starts, so the response
                    // cannot arrive before the listener is in place.
                    readClickFlag = true;
                    LogUtil.i(TAG,"读取2A23:");
                    bleService.mBluetoothGatt.readCharacteristic(characteristic_2a23);
                }else {
                    // Reached before the connect callback has run, or when either characteristic
                    // was not discovered.
                    Toast.makeText(DeviceConnectActivity.this,"Loading data wait a while please!",Toast.LENGTH_LONG).show();
                }
            }
        });

        //日志图标
        iv_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceConnectActivity.this,LogActivity.class);
                startActivity(intent);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Turns the discovered services into list data. For each service it adds a group map, and for
     * each of that service's characteristics it adds a child map, the characteristic object and an
     * allCharaData entry. A null argument returns at once, so earlier data stays. This must run
     * before the adapter is created, because the adapter reads gattServiceData and
     * gattCharacteristicData directly.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        //1.判断是否为Null
        if (gattServices == null) return;
        //2.获取未知服务和未知特征的默认名称
        String unknownServiceString = getResources().getString(R.string.unknown_service);//默认服务名
        // SampleGattAttributes.lookup falls back to these two strings for UUIDs it does not know,
        // so every row gets some name.
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);//默认特征名
        //gattServiceData类型为ArrayList里面是子list类型为HashMap
        gattServiceData = new ArrayList<HashMap<String, String>>();
        //gattCharacteristicData类型为ArrayList里面是子list类型为HashMap
        gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, Object>>>();
        //mGattCharacteristics按服务分组保存BluetoothGattCharacteristic
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        //外层遍历，遍历服务,为GATT集合添加第一层service
        for (BluetoothGattService gattService : gattServices) {
            //创建group集合类型为HashMap，也是用来在可展开列表上显示内容用的
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            //通过BluetoothGattService获取服务uuid字符串
            String uuid = gattService.getUuid().toString();
            //获取服务名保存为NAME,UUID保存为UUID,放入Hashmap键值对
            currentServiceData.put(
                    LIST_NAME, SampleGattAttributes.lookup(uuid, unknownServiceString));
            // The UUID is the 36-character text from UUID.toString, which reMakeUUID later splits
            // into two lines for the group row.
            currentServiceData.put(LIST_UUID, uuid);
            //再将该键值对放入一个集合里
            gattServiceData.add(currentServiceData);
            //为child服务内部定义一个集合
            ArrayList<HashMap<String, Object>> gattCharacteristicGroupData = new ArrayList
                    <HashMap<String, Object>>();
            //为了添加子集保存数据，获取改服务下的所有特征
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            //为该服务的特征创建一个新集合，内部放置BluetoothGattCharacteristic类型数据
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            //循环遍历所有特征,为特征集合添加第二层Characteristic
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                //将特征放入特征集合
                charas.add(gattCharacteristic);
                // 创建Hashmap记录每一个内部元素
                HashMap<String, Object> currentCharaData = new HashMap<String, Object>();
                //获取特征的uuid字符串
                uuid = gattCharacteristic.getUuid().toString();

                // Keyed by display name rather than by UUID, which is how onCreate, the settings
                // icon and the connect callback find Device Name, System ID and the others.
                allCharaData.put(SampleGattAttributes.lookup(uuid, unknownCharaString),gattCharacteristic);

                        // Each row starts with placeholder text. Read, write and notification
                        // listeners later overwrite "hex", "ascii", "Nc", "Ic", "wt" and "rt" in
                        // this same map.
                        currentCharaData.put(LIST_NAME, SampleGattAttributes.lookup
                                (uuid, unknownCharaString));
                        currentCharaData.put(LIST_UUID, uuid);
                        // The characteristic object itself is stored in the map, so getChildView
                        // can pass it to the service without looking it up again.
                        currentCharaData.put("handle", gattCharacteristic);//用来识别特征对应的Bluetoothgatt
                        // 获取打开特征旁边的属性值(写，读，通知...)数字id
                        currentCharaData.put("attr", String.valueOf(gattCharacteristic.getProperties()));
                        // 16进制数据占位
                        currentCharaData.put("hex", "0x****************");
                        // ASCII字符串占位
                        currentCharaData.put("ascii", "ABCDEFG");
                        // "Nc" and "Ic" hold the text "true" or "false", not booleans.
                        // getChildView compares them as strings to decide whether the notify-off
                        // and indicate-off buttons show.
                        currentCharaData.put("Nc","false");
                        currentCharaData.put("Ic","false");
                        // Labels for the clock controls, which getChildView shows only on the
                        // Characteristic_FFF7 row.
                        currentCharaData.put("wt","write time");
                        currentCharaData.put("rt","read time");
                        //当所有属性获取完成后，再将内部元素添加到内部集合里
                        gattCharacteristicGroupData.add(currentCharaData);
            }
            // 完成之后将内部集合添加到特征对应的打开集合里
            mGattCharacteristics.add(charas);
            // 将内部集合添加到外部集合里去
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * The interval text when it is a whole number of milliseconds that Thread.sleep takes, else
     * "", which the repeat and auto-change buttons refuse like an empty interval.
     */
    private static String sleepInterval(String text) {
        // Examples: "500" returns "500", and "0" returns "0", which means no pause between writes.
        // "-5" and "abc" return "". "3000000000" is too large for an int, so parseInt throws and
        // the method returns "".
        try {
            return Integer.parseInt(text) >= 0 ? text : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Splits a UUID string after its 19th character, the hyphen that ends the third group, so the
     * service UUID shows on two lines. The spaces indent the second half under the first. It needs
     * at least 19 characters, which a 36-character UUID.toString value has.
     */
    private String reMakeUUID(String uuid) {
        String headUUID = uuid.substring(0, 19);
        String endUUID = uuid.substring(19, uuid.length());
        return headUUID + "\n            " + endUUID;
    }

    /**
     * The tag names the action the icon stands for. The click handlers in getChildView switch on
     * String.valueOf of this tag, so an icon with no tag gives "null", which matches no case.
     */
    private void setLocationImageView(ImageView imageView, Object tag, int locationRes) {
        imageView.setTag(tag);
        imageView.setImageResource(locationRes);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the RSSI polling threads after their current one-second sleep, and the repeat and
        // auto-change write threads after theirs.
        readRSSI_flag = false;
        repeatFlag = false;
        autoChangeFlag = false;
        // The null check, together with setting sc to null after unbinding, means unbindService
        // runs at most once.
        if (sc!=null){
            unbindService(sc);
            sc = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Closes the screen, then copies the device name that was read into the matching scan list
        // entries. It then writes the disconnect command and closes the GATT connection.
        super.onBackPressed();
        //离开设备连接界面，更新扫描列表中的设备名
        for (int i = 0; i <ScanSplashActivity.mBleDevices.size() ; i++) {
            // Entries are matched by MAC address, so every entry with this address gets
            // DeviceName, even if it is null because the name read never returned.
            if (ScanSplashActivity.mBleDevices.get(i).getMacAddress().equals(macAddress)){
                ScanSplashActivity.mBleDevices.get(i).setDeviceName(DeviceName);
            }

        }
        // The scan adapter is static and may not exist yet, so it is refreshed only when present.
        if (ScanSplashActivity.mAdapter!=null){
            ScanSplashActivity.mAdapter.notifyDataSetChanged();
        }
        //离开连接界面，向FFF1写入断开命令并关闭蓝牙连接
        if (bleService!=null && bleService.bleServiceFFF0!=null && BleService.mBluetoothGatt!=null){
            // All three checks guard this block, because FFF1 comes from bleServiceFFF0, found
            // during discovery, and the write goes through the static GATT handle.
            FFF1 = bleService.obtainCharacterFFF1(bleService.bleServiceFFF0);
            byte[] disByte = dataConvert.toByteArray(DEVICE_DISCONNECT_COMMAND);
            FFF1.setValue(disByte);
            // The command is written before disconnect is called below, so it is issued while the
            // link is still open.
            BleService.mBluetoothGatt.writeCharacteristic(FFF1);
        }

        if (BleService.mBluetoothGatt!=null){
            // Disconnect runs even when the FFF0 service was not found and no command was sent.
            BleService.mBluetoothGatt.disconnect();
        }
    }

    //检测当前活动是否在前台显示
    private boolean isForeground(Context context, String className) {
        // Returns true when className matches the top activity of the most recent task from
        // getRunningTasks(1). A null context or an empty name returns false without asking the
        // system.
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for just one task, the most recent, because only its top activity is compared.
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }
        return false;
    }


//***********************************************************内部类***************************************************************

    //****************************************ExpandableListView Adapter******************************************************
    public class ExpandListAdapter extends BaseExpandableListAdapter {

        /**
         * Reads straight from gattServiceData and gattCharacteristicData. The group index is the
         * service index, and the child index is the characteristic's position inside that service.
         */
        @Override
        public int getGroupCount() {
            return gattServiceData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Throws if gattCharacteristicData has no entry for this group. The lists are built
            // together in displayGattServices, so their sizes match.
            return gattCharacteristicData.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return gattServiceData.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return gattCharacteristicData.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
           // Packs both positions into one id: group 2, child 5 gives 2 * 100 + 5 = 205.
           return groupPosition * 100 + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            // 为外部列表填充数据
            View view;
            // Builds a fresh group row each time it is called, from the group's stored map.
            view = getLayoutInflater().inflate(R.layout.group_layout, null);
            TextView service_name = view.findViewById(R.id.tv_serviceName);
            TextView service_uuid = view.findViewById(R.id.tv_UUID);
            TextView service = view.findViewById(R.id.tv_charac);
            ImageView service_up = view.findViewById(R.id.iv_service_group);

            // 为外部控件填充值
            HashMap<String, String> currentServiceData = gattServiceData.get(groupPosition);
            String uuid = currentServiceData.get(LIST_UUID);
            // The 36-character UUID is split over two lines by reMakeUUID so it fits the row.
            String RmUuid = reMakeUUID(uuid);
            service_name.setText(currentServiceData.get(LIST_NAME));
            service_uuid.setText(RmUuid);
            //根据展开状态设置图标
            if (isExpanded) {
                service_up.setImageResource(R.drawable.dsserviceup);
            } else {
                service_up.setImageResource(R.drawable.dsservicedown);
            }
            return view;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // Builds a fresh child row each time it is called and attaches its listeners to this
            // row's map and characteristic. After notifyDataSetChanged, text set by those
            // listeners appears in the redrawn row.
            View view = getLayoutInflater().inflate(R.layout.child_layout, null);

            TextView charact_name = view.findViewById(R.id.tv_charact_name);
            TextView UUID = view.findViewById(R.id.tv_UUID_child);
            TextView hex_value = view.findViewById(R.id.tv_hex_value_child);
            TextView ascii_value = view.findViewById(R.id.tv_ASKII_child);
            final TextView notify_close = view.findViewById(R.id.tv_notify_close);
            final TextView indicate_close = view.findViewById(R.id.tv_indicate_close);
            final ImageView up = view.findViewById(R.id.iv_up_child);
            final ImageView middle = view.findViewById(R.id.iv_middle_child);
            final ImageView down = view.findViewById(R.id.iv_down_child);
            final ImageView dDown = view.findViewById(R.id.iv_ddown_child);
            Button bt_write_clock = view.findViewById(R.id.bt_write_clock);
            final TextView wt = view.findViewById(R.id.tv_wt);
            final TextView rt = view.findViewById(R.id.tv_rt);

            // hashMap is the same object stored in gattCharacteristicData, so the listeners
            // created below change the list's data directly.
            final HashMap<String, Object> hashMap = gattCharacteristicData.get(groupPosition).get(childPosition);

            // "attr" holds the decimal text of getProperties(), the sum of Android's
            // BluetoothGattCharacteristic property bits: 2 read, 4 write without response, 8
            // write, 16 notify, 32 indicate, 64 signed write.
            int characteristicProperties = Integer.parseInt(hashMap.get("attr").toString());
            final String hashMap_name = hashMap.get(LIST_NAME).toString();
            final String hashMap_UUID = hashMap.get(LIST_UUID).toString();
            charact_name.setText(hashMap.get(LIST_NAME).toString());
            UUID.setText(hashMap.get(LIST_UUID).toString());
            hex_value.setText(hashMap.get("hex").toString());
            ascii_value.setText(hashMap.get("ascii").toString());
            wt.setText(hashMap.get("wt").toString());
            rt.setText(hashMap.get("rt").toString());

            // 获得该特征对应的BluetoothGattCharacteristic
            final BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) hashMap.get("handle");

            //判断该hashMap是否关闭打开属性（即是否收到通知）
            if (hashMap.get("Nc").equals("true")){
                // Visibility follows the stored strings, so a redraw after notifyDataSetChanged
                // keeps the close buttons in step with the subscribe and close clicks.
                notify_close.setVisibility(View.VISIBLE);
            }else {
                notify_close.setVisibility(View.INVISIBLE);
            }

            if (hashMap.get("Ic").equals("true")){
                indicate_close.setVisibility(View.VISIBLE);
            }else {
                indicate_close.setVisibility(View.INVISIBLE);
            }



            // The name comes from SampleGattAttributes.lookup. Only that characteristic's row
            // shows the clock button and the two time labels.
            if (hashMap.get(LIST_NAME).equals("Characteristic_FFF7")){
                bt_write_clock.setVisibility(View.VISIBLE);
                wt.setVisibility(View.VISIBLE);
                rt.setVisibility(View.VISIBLE);
            }

            //通知或指示关闭
           notify_close.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // Turning notifications off tells the service, logs the change and resets "Nc",
                   // so the button stays hidden on later redraws.
                   bleService.setCharacteristicNotification(characteristic, false, "notify"); // 关闭该特征的通知
                   niClose_log(characteristic,"notify");
                   hashMap.put("Nc","false");
                   notify_close.setVisibility(View.INVISIBLE);
               }
           });

            indicate_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bleService.setCharacteristicNotification(characteristic, false, "indicate");
                    niClose_log(characteristic,"indicate");
                    hashMap.put("Ic","false");
                    indicate_close.setVisibility(View.INVISIBLE);
                }
            });

            bt_write_clock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wfl_flag_normal = true;
                    // Writes the current time to this characteristic after waiting up to one
                    // second; wfl_flag_normal is set first, as the OK button does for its writes.
                    UpdateTimeAndAlarm(characteristic,hashMap,wt);
                }
            });


            // Each property sum decides which of the four icon slots (up, middle, down, dDown)
            // shows which action. For example, 26 = 16 + 8 + 2 puts notify in up, read in middle
            // and write in down. A sum with no branch here, such as any odd one or one above 126,
            // sets no icon.
            if (characteristicProperties == 2) {
                setLocationImageView(down, "read", R.drawable.read_check_select);

            } else if (characteristicProperties == 4) {
                // 4 and 8 both map to the write icon, so write without response and write open the
                // same dialog.
                setLocationImageView(down, "write", R.drawable.write_check_select);

            } else if (characteristicProperties == 6) {
                setLocationImageView(middle, "read", R.drawable.read_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);

            } else if (characteristicProperties == 8) {
                setLocationImageView(down, "write", R.drawable.write_check_select);
            }
            else if (characteristicProperties == 10) {
                setLocationImageView(middle, "read", R.drawable.read_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);
            } else if (characteristicProperties == 12) {
                // 12 = 8 + 4 has both write kinds but still shows a single write icon.
                setLocationImageView(down, "write", R.drawable.write_check_select);
            } else if (characteristicProperties == 14) {
                setLocationImageView(middle, "read", R.drawable.read_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);
            } else if (characteristicProperties == 16) {
                setLocationImageView(down, "notify", R.drawable.notify_check_select);

            } else if (characteristicProperties == 18) {
                setLocationImageView(middle, "read", R.drawable.read_check_select);
                setLocationImageView(down, "notify", R.drawable.notify_check_select);

            } else if (characteristicProperties == 20) {
                setLocationImageView(middle, "notify", R.drawable.notify_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);

            }  else if (characteristicProperties == 24) {
                setLocationImageView(middle, "notify", R.drawable.notify_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);

            } else if (characteristicProperties == 28) {
                setLocationImageView(middle, "notify", R.drawable.notify_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);

            } else if (characteristicProperties == 26) {
                // 26, 22 and 30 all have notify, read and a write kind, so they share one layout.
                setLocationImageView(up, "notify", R.drawable.notify_check_select);
                setLocationImageView(middle, "read", R.drawable.read_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);
            } else if (characteristicProperties == 22) {
                setLocationImageView(up, "notify", R.drawable.notify_check_select);
                setLocationImageView(middle, "read", R.drawable.read_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);
            } else if (characteristicProperties == 30) {
                setLocationImageView(up, "notify", R.drawable.notify_check_select);
                setLocationImageView(middle, "read", R.drawable.read_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);
            }else if (characteristicProperties == 32) {
                setLocationImageView(down, "indicate", R.drawable.indicate_check_select);

            }else if (characteristicProperties == 34){
                setLocationImageView(middle,"read", R.drawable.read_check_select);
                setLocationImageView(down, "indicate", R.drawable.indicate_check_select);
            }else if (characteristicProperties==36){
                setLocationImageView(middle, "indicate", R.drawable.indicate_check_select);
                setLocationImageView(down, "write", R.drawable.write_check_select);
            }else if (characteristicProperties==40){
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties == 48) {
                // 48 = 32 + 16 has both notify and indicate: notify goes in the middle slot and
                // indicate below it.
                setLocationImageView(down, "indicate", R.drawable.indicate_check_select);
                setLocationImageView(middle, "notify", R.drawable.notify_check_select);

            }
            else if (characteristicProperties == 38){
                setLocationImageView(up,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties == 42){
                setLocationImageView(up,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties == 50) {
                setLocationImageView(down, "indicate", R.drawable.indicate_check_select);
                setLocationImageView(middle, "read", R.drawable.read_check_select);
                setLocationImageView(up, "notify", R.drawable.notify_check_select);
            }else if (characteristicProperties == 44){
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties == 52){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties == 56){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==46){
                setLocationImageView(up,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==54){
                // 54 = 32 + 16 + 4 + 2 fills all four slots: notify, read, write, and indicate in
                // dDown.
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
                setLocationImageView(dDown,"indicate",R.drawable.indicate_check_select);

            }else if (characteristicProperties==58){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
                setLocationImageView(dDown,"indicate",R.drawable.indicate_check_select);
            }else if (characteristicProperties==60){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==62){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
                setLocationImageView(dDown,"indicate",R.drawable.indicate_check_select);
            }else if (characteristicProperties==64){
                // 64, signed write, and its sums with 4 or 8 also use the write icon.
                setLocationImageView(down, "write", R.drawable.write_check_select);
            }else if (characteristicProperties==66){
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==68){
                setLocationImageView(down, "write", R.drawable.write_check_select);
            }else if (characteristicProperties==72){
                setLocationImageView(down, "write", R.drawable.write_check_select);
            }else if (characteristicProperties==80){
                setLocationImageView(middle,"notify",R.drawable.notify_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==96){
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==70){
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==74){
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==82){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==98){
                setLocationImageView(up,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==76){
                setLocationImageView(down, "write", R.drawable.write_check_select);
            }else if (characteristicProperties==84){
                setLocationImageView(middle,"notify",R.drawable.notify_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==100){
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==88){
                setLocationImageView(middle,"notify",R.drawable.notify_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==104){
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==112){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==78){
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==86){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==102){
                setLocationImageView(up,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==90){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==106){
                setLocationImageView(up,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==114){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
                setLocationImageView(dDown,"indicate",R.drawable.indicate_check_select);

            }else if (characteristicProperties==92){
                setLocationImageView(middle,"notify",R.drawable.notify_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==108){
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==116){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==120){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==94){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }else if (characteristicProperties==110){
                setLocationImageView(up,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
            }
            else if (characteristicProperties==118){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
                setLocationImageView(dDown,"indicate",R.drawable.indicate_check_select);


            }
            else if (characteristicProperties==122){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
                setLocationImageView(dDown,"indicate",R.drawable.indicate_check_select);

            }
            else if (characteristicProperties==124){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"indicate",R.drawable.indicate_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);

            }
            else if (characteristicProperties==126){
                setLocationImageView(up,"notify",R.drawable.notify_check_select);
                setLocationImageView(middle,"read",R.drawable.read_check_select);
                setLocationImageView(down,"write",R.drawable.write_check_select);
                setLocationImageView(dDown,"indicate",R.drawable.indicate_check_select);


            }

            // The branches above only ever give dDown the indicate tag, so this handler has that
            // one case.
            dDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String dDown_tag = String.valueOf(dDown.getTag());
                    switch (dDown_tag) {
                        case "indicate":
                            // "Ic" is set first so the notifyDataSetChanged call below draws the
                            // indicate-off button straight away.
                            hashMap.put("Ic","true");
                            bleService.setCharacteristicNotification(characteristic,true,"indicate");
                            rwni_log(characteristic,"indicate");

                            // The listener's parameter hides the row's characteristic. It is
                            // whichever characteristic the service reports, so the search below
                            // updates the rows with that UUID, which need not include this row.
                            bleService.setNotifyFinishListener(new NotifyFinishListener() {
                                @Override
                                public void NotificationRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {
                                    rwnied_log(characteristic,dataValue,"indicate");
                                    // Searches every service, because the reported characteristic
                                    // may belong to another row. Every row with a matching UUID
                                    // gets the value.
                                    for (int i = 0; i <gattCharacteristicData.size() ; i++) {
                                        for (int j = 0; j < gattCharacteristicData.get(i).size(); j++) {
                                            HashMap<String, Object> objectHashMap = gattCharacteristicData.get(i).get(j);
                                            // Compares the map's UUID text with the reported
                                            // characteristic's UUID; the literal "UUID" is the
                                            // value of LIST_UUID.
                                            if (objectHashMap.get("UUID").toString().equals(characteristic.getUuid().toString())){
                                                objectHashMap.put("hex","0x"+ dataValue);
                                                objectHashMap.put("ascii",dataConvert.toASCII(dataValue));

                                            }
                                        }
                                    }
                                    // The map changes above happen on the listener's own thread;
                                    // only the list refresh is moved to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            // This refresh runs in the click, right after subscribing, so the
                            // indicate-off button shows before any data arrives.
                            mAdapter.notifyDataSetChanged();

                            break;
                    }
                }
            });


            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // up can hold either notify or indicate, depending on the property branch
                    // above, so both cases are handled.
                    String up_tag = String.valueOf(up.getTag());

                    switch (up_tag) {
                        case "notify":
                            // Same steps as the dDown indicate case, but it sets "Nc" and
                            // subscribes to notifications instead.
                            hashMap.put("Nc","true");
                            bleService.setCharacteristicNotification(characteristic, true, "notify");
                            rwni_log(characteristic,"notify");
                            bleService.setNotifyFinishListener(new NotifyFinishListener() {
                                @Override
                                public void NotificationRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {
                                    rwnied_log(characteristic,dataValue,"notify");
                                    for (int i = 0; i <gattCharacteristicData.size() ; i++) {
                                        for (int j = 0; j < gattCharacteristicData.get(i).size(); j++) {
                                            HashMap<String, Object> objectHashMap = gattCharacteristicData.get(i).get(j);
                                            if (objectHashMap.get("UUID").toString().equals(characteristic.getUuid().toString())){
                                                objectHashMap.put("hex","0x"+ dataValue);
                                                objectHashMap.put("ascii",dataConvert.toASCII(dataValue));

                                            }
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            mAdapter.notifyDataSetChanged();
                            break;
                        case "indicate":

                            hashMap.put("Ic","true");
                            bleService.setCharacteristicNotification(characteristic,true,"indicate");
                            rwni_log(characteristic,"indicate");
                            bleService.setNotifyFinishListener(new NotifyFinishListener() {
                                @Override
                                public void NotificationRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {
                                    rwnied_log(characteristic,dataValue,"indicate");
                                    for (int i = 0; i <gattCharacteristicData.size() ; i++) {
                                        for (int j = 0; j < gattCharacteristicData.get(i).size(); j++) {
                                            HashMap<String, Object> objectHashMap = gattCharacteristicData.get(i).get(j);
                                            if (objectHashMap.get("UUID").toString().equals(characteristic.getUuid().toString())){
                                                objectHashMap.put("hex","0x"+ dataValue);
                                                objectHashMap.put("ascii",dataConvert.toASCII(dataValue));

                                            }
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            mAdapter.notifyDataSetChanged();

                            break;
                    }
                }
            });

            middle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // middle can hold read, notify or indicate. Of these, only read calls
                    // mBluetoothGatt directly; the other two go through
                    // setCharacteristicNotification.
                    String middle_tag = String.valueOf(middle.getTag());
                    switch (middle_tag) {
                        case "notify":
                            hashMap.put("Nc","true");
                            bleService.setCharacteristicNotification(characteristic, true, "notify");
                            rwni_log(characteristic,"notify");
                            bleService.setNotifyFinishListener(new NotifyFinishListener() {
                                @Override
                                public void NotificationRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {
                                    rwnied_log(characteristic,dataValue,"notify");
                                    for (int i = 0; i <gattCharacteristicData.size() ; i++) {
                                        for (int j = 0; j < gattCharacteristicData.get(i).size(); j++) {
                                            HashMap<String, Object> objectHashMap = gattCharacteristicData.get(i).get(j);
                                            if (objectHashMap.get("UUID").toString().equals(characteristic.getUuid().toString())){
                                                objectHashMap.put("hex","0x"+ dataValue);
                                                objectHashMap.put("ascii",dataConvert.toASCII(dataValue));

                                            }
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            mAdapter.notifyDataSetChanged();

                            break;
                        case "read":
                            // Set before this read, as before every read started here. The read
                            // starts once its listener below is in place.
                            readClickFlag = true;
                            // Logged before the read starts; rwnied_log logs it again, with the
                            // value, when the response arrives.
                            rwni_log(characteristic,"read");
                            bleService.setReadFinishListener(new ReadFinishListener() {
                                @Override
                                public void ReadRespond(int state, final String readValue, BluetoothGattCharacteristic characteristic) {
                                    rwnied_log(characteristic,readValue,"read");
                                    // Unlike notifications, a read result goes into this row's map
                                    // only, whatever characteristic the response names.
                                    hashMap.put("hex","0x"+readValue);
                                    hashMap.put("ascii",dataConvert.toASCII(readValue));
                                    if (hashMap.get(LIST_NAME).equals("Characteristic_FFF7")){
                                        // On the Characteristic_FFF7 row the value is also shown
                                        // as a dash-separated decimal time, through
                                        // hexTimeStringTodecTimeString, which needs at least four
                                        // hex digits.
                                        String readTime = hexTimeStringTodecTimeString(readValue);
                                        hashMap.put("rt","Read time:"+readTime);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });

                                }
                            });
                            // The listener was registered above before this call, so even a fast
                            // response finds it.
                            bleService.mBluetoothGatt.readCharacteristic(characteristic);
                            break;

                        case "indicate":
                            hashMap.put("Ic","true");
                            bleService.setCharacteristicNotification(characteristic,true,"indicate");
                            rwni_log(characteristic,"indicate");
                            bleService.setNotifyFinishListener(new NotifyFinishListener() {
                                @Override
                                public void NotificationRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {
                                    rwnied_log(characteristic,dataValue,"indicate");
                                    for (int i = 0; i <gattCharacteristicData.size() ; i++) {
                                        for (int j = 0; j < gattCharacteristicData.get(i).size(); j++) {
                                            HashMap<String, Object> objectHashMap = gattCharacteristicData.get(i).get(j);
                                            if (objectHashMap.get("UUID").toString().equals(characteristic.getUuid().toString())){
                                                objectHashMap.put("hex","0x"+ dataValue);
                                                objectHashMap.put("ascii",dataConvert.toASCII(dataValue));

                                            }
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            mAdapter.notifyDataSetChanged();

                            break;
                    }

                }
            });

            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // down can hold read, write, notify or indicate; write is the case that opens
                    // the write dialog.
                    String down_tag = String.valueOf(down.getTag());
                    switch (down_tag) {
                        case "read":

                            readClickFlag = true;
                            rwni_log(characteristic,"read");
                            bleService.setReadFinishListener(new ReadFinishListener() {
                                @Override
                                public void ReadRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {
                                    rwnied_log(characteristic,dataValue,"read");
                                    hashMap.put("hex","0x"+dataValue);
                                    hashMap.put("ascii",dataConvert.toASCII(dataValue));
                                    if (hashMap.get(LIST_NAME).equals("Characteristic_FFF7")){
                                        String readTime = hexTimeStringTodecTimeString(dataValue);
                                        hashMap.put("rt","Read time:"+readTime);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            bleService.mBluetoothGatt.readCharacteristic(characteristic);
                            break;
                        case "write":
                            wfl_flag_normal = false;

                            // Builds the write dialog for this row. OK sends the value once;
                            // Repeat and Auto change start background threads; Stop ends them. The
                            // fields are local to this click, but the threads share repeatFlag and
                            // autoChangeFlag with the whole activity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(DeviceConnectActivity.this);
                            View dialogView = View.inflate(DeviceConnectActivity.this, R.layout.write_data_dialog, null);

                            TextView chara_name = dialogView.findViewById(R.id.tv_charact_name_wdd);
                            final TextView chara_uuid = dialogView.findViewById(R.id.tv_UUID_wdd);
                            final EditText et_hex_value = dialogView.findViewById(R.id.tv_hex_value_wdd);
                            final EditText et_ascii_value = dialogView.findViewById(R.id.tv_ASKII_wdd);
                            final EditText et_interval_value = dialogView.findViewById(R.id.et_interval_wdd);
                            Button tv_repeat = dialogView.findViewById(R.id.tv_repeat);
                            Button bt_auto_change = dialogView.findViewById(R.id.bt_auto_change);
                            Button bt_stop = dialogView.findViewById(R.id.bt_stop);

                            chara_name.setText(hashMap_name);
                            chara_uuid.setText(hashMap_UUID);

                            // Prefills the fields with the last text typed into any write dialog,
                            // when either saved value is non-empty.
                            if (!TextUtils.isEmpty(hexValueTemp) || !TextUtils.isEmpty(asciiValueTemp)){
                                et_hex_value.setText(hexValueTemp);
                                et_ascii_value.setText(asciiValueTemp);
                            }


                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                                    // OK writes once and picks the payload from the
                                                    // filled fields: hex only, ASCII only, or both when
                                                    // they agree. With both fields empty nothing is
                                                    // written and the dialog just closes.
                                                    wfl_flag_normal = true;
                                                    String hexValue = et_hex_value.getText().toString().trim();
                                                    String asciiValue = et_ascii_value.getText().toString().trim();
                                                    // Saved before padding, so the next dialog's prefill
                                                    // shows exactly what was typed.
                                                    hexValueTemp = hexValue;
                                                    asciiValueTemp = asciiValue;
                                                    if (!TextUtils.isEmpty(hexValue) && TextUtils.isEmpty(asciiValue)) {
                                                        if (hexValue.length()%2 != 0){
                                                            // Odd-length hex gets a leading zero so it splits
                                                            // into whole bytes: "ABC" becomes "0ABC", which is
                                                            // two bytes.
                                                            hexValue = "0"+hexValue;
                                                        }
                                                        byte[] byteArray = dataConvert.toByteArray(hexValue);
                                                        characteristic.setValue(byteArray);
                                                        // The result listener is set before
                                                        // writeCharacteristic, so the response finds it. It
                                                        // stores the returned value in this row and clears
                                                        // wfl_flag_normal.
                                                        bleService.setWriteFinishListener(new WriteFinishListener() {
                                                            @Override
                                                            public void WriteRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {

                                                                hashMap.put("hex","0x"+dataValue);
                                                                hashMap.put("ascii",dataConvert.toASCII(dataValue));

                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        mAdapter.notifyDataSetChanged();
                                                                    }
                                                                });
                                                                wfl_flag_normal = false;
                                                            }
                                                        });

                                                        // Calls the static GATT handle directly; the result
                                                        // comes back to the write listener set just above.
                                                        bleService.mBluetoothGatt.writeCharacteristic(characteristic);

                                                        // Logs the sent hex right after starting the write,
                                                        // without waiting for the result.
                                                        rwnied_log(characteristic,hexValue,"write");
                                                    }

                                                    if (TextUtils.isEmpty(hexValue) && !TextUtils.isEmpty(asciiValue)) {

                                                        // ASCII text goes through ASCIItoHexString and then
                                                        // toByteArray, the same byte path that typed hex
                                                        // takes.
                                                        String hex_string = dataConvert.ASCIItoHexString(asciiValue);

                                                        byte[] byteArray = dataConvert.toByteArray(hex_string);
                                                        characteristic.setValue(byteArray);
                                                        bleService.setWriteFinishListener(new WriteFinishListener() {
                                                            @Override
                                                            public void WriteRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {

                                                                hashMap.put("hex","0x"+dataValue);
                                                                hashMap.put("ascii",dataConvert.toASCII(dataValue));

                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        mAdapter.notifyDataSetChanged();
                                                                    }
                                                                });
                                                                wfl_flag_normal = false;
                                                            }
                                                        });
                                                        bleService.mBluetoothGatt.writeCharacteristic(characteristic);

                                                        rwnied_log(characteristic,hex_string,"write");
                                                    }
                                                    // With both fields filled, the hex must equal the
                                                    // ASCII converted to hex, compared as exact strings.
                                                    // If they differ, a toast asks for new input and
                                                    // nothing is written.
                                                    if (!TextUtils.isEmpty(hexValue) && !TextUtils.isEmpty(asciiValue)){
                                                        String asciiValue2Hex = dataConvert.ASCIItoHexString(asciiValue);
                                                        if (!hexValue.equals(asciiValue2Hex)){
                                                            Toast.makeText(DeviceConnectActivity.this,"Hex与ASCII不匹配，请重新输入。",Toast.LENGTH_LONG).show();
                                                        }
                                                        // The mismatch check above and this one test
                                                        // opposite sides of one condition, so exactly one of
                                                        // them runs.
                                                        if (hexValue.equals(asciiValue2Hex)){
                                                            byte[] byteArray = dataConvert.toByteArray(hexValue);
                                                            characteristic.setValue(byteArray);

                                                            bleService.setWriteFinishListener(new WriteFinishListener() {
                                                                @Override
                                                                public void WriteRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {

                                                                    hashMap.put("hex","0x"+dataValue);
                                                                    hashMap.put("ascii",dataConvert.toASCII(dataValue));

                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            mAdapter.notifyDataSetChanged();
                                                                        }
                                                                    });
                                                                    wfl_flag_normal = false;
                                                                }
                                                            });
                                                            bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                                            rwnied_log(characteristic,hexValue,"write");
                                                        }
                                                    }


                                                    // Closes the dialog through wDialog, the newest
                                                    // write dialog, whichever branch ran.
                                                    wDialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    wDialog.dismiss();
                                }
                            });
                            tv_repeat.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Repeat writes the same value on a new thread at each
                                    // interval, until Stop or onDestroy clears repeatFlag.
                                    // Pressing it again starts another thread; every such thread
                                    // stops once the shared flag is cleared.
                                    String hex_value = et_hex_value.getText().toString().trim();
                                    hexValueTemp = hex_value;
                                    // Padded the same way as in OK: "ABC" becomes "0ABC".
                                    // hexValueTemp above keeps the unpadded text.
                                    if (!TextUtils.isEmpty(hex_value) && hex_value.length()%2 != 0) {
                                        hex_value = "0"+hex_value;
                                    }
                                    String ascii_value = et_ascii_value.getText().toString().trim();
                                    asciiValueTemp = ascii_value;
                                    // sleepInterval turns unusable text into "", so "abc" or "-1"
                                    // is refused below like an empty field.
                                    final String interval_value = sleepInterval(et_interval_value.getText().toString().trim());
                                    // These two checks only show toasts. Each branch below checks
                                    // its own conditions again, so refused input simply starts no
                                    // thread.
                                    if (TextUtils.isEmpty(hex_value) && TextUtils.isEmpty(ascii_value)) {
                                        Toast.makeText(DeviceConnectActivity.this, "Hex or ASCII can not be null", Toast.LENGTH_LONG).show();
                                    }
                                    if (TextUtils.isEmpty(interval_value)) {
                                        Toast.makeText(DeviceConnectActivity.this, "Interval can not be null", Toast.LENGTH_LONG).show();
                                    }
                                    // Hex only: the value is set once before the thread starts,
                                    // and each pass of the loop writes it again.
                                    if (!TextUtils.isEmpty(hex_value) && !TextUtils.isEmpty(interval_value) && TextUtils.isEmpty(ascii_value)) {

                                        byte[] byteArray = dataConvert.toByteArray(hex_value);
                                        characteristic.setValue(byteArray);

                                        // Set true again here, so an earlier Stop does not end
                                        // this new thread the moment it starts.
                                        repeatFlag = true;
                                        final String repeat_hex = hex_value;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Each pass writes, logs and then sleeps. With
                                                // interval "250", a write starts about four times a
                                                // second; with "0", writes follow back to back.
                                                while (repeatFlag) {
                                                    bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                                    rwnied_log(characteristic,repeat_hex,"write");
                                                    try {
                                                        Thread.sleep(Integer.parseInt(interval_value));
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                    // ASCII only: the same loop, writing the bytes of the text's
                                    // hex form.
                                    if (!TextUtils.isEmpty(ascii_value) && !TextUtils.isEmpty(interval_value) && TextUtils.isEmpty(hex_value)) {

                                        final String hex_string = dataConvert.ASCIItoHexString(ascii_value);
                                        byte[] byteArray = dataConvert.toByteArray(hex_string);
                                        characteristic.setValue(byteArray);

                                        repeatFlag = true;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                while (repeatFlag) {
                                                    bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                                    rwnied_log(characteristic,hex_string,"write");
                                                    try {
                                                        Thread.sleep(Integer.parseInt(interval_value));
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                    // Both fields filled: the loop starts only when the hex equals
                                    // the ASCII converted to hex.
                                    if (!TextUtils.isEmpty(hex_value) && !TextUtils.isEmpty(interval_value) && !TextUtils.isEmpty(ascii_value)){

                                        String asciiValue2hex = dataConvert.ASCIItoHexString(ascii_value);

                                        if (!hex_value.equals(asciiValue2hex)){
                                            Toast.makeText(DeviceConnectActivity.this,"Hex与ASCII不匹配，请重新输入。",Toast.LENGTH_LONG).show();
                                        }
                                        if (hex_value.equals(asciiValue2hex)){

                                            byte[] byteArray = dataConvert.toByteArray(hex_value);
                                            characteristic.setValue(byteArray);

                                            repeatFlag = true;
                                            final String repeat_hex = hex_value;
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    while (repeatFlag) {
                                                        bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                                        rwnied_log(characteristic,repeat_hex,"write");
                                                        try {
                                                            Thread.sleep(Integer.parseInt(interval_value));
                                                        }catch (Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }).start();
                                        }
                                    }

                                }
                            });
                            bt_auto_change.setOnClickListener(new View.OnClickListener() {
                                // A counter kept as a field of this listener object, so every
                                // thread started by this button reads and advances the same value.
                                // A press with valid input reloads it from the fields.
                                private BigInteger decAutoChange;
                                @Override
                                public void onClick(View view) {

                                    // Auto change writes the starting value at once, then at each
                                    // interval adds one to it and writes the new value.
                                    String hex_value = et_hex_value.getText().toString().trim();
                                    hexValueTemp = hex_value;
                                    if (!TextUtils.isEmpty(hex_value) && hex_value.length()%2 != 0) {
                                        hex_value = "0"+hex_value;
                                    }
                                    String ascii_value = et_ascii_value.getText().toString().trim();
                                    asciiValueTemp = ascii_value;
                                    final String interval_value = sleepInterval(et_interval_value.getText().toString().trim());
                                    if (TextUtils.isEmpty(hex_value) && TextUtils.isEmpty(ascii_value)) {
                                        Toast.makeText(DeviceConnectActivity.this, "Hex or ASCII can not be null", Toast.LENGTH_LONG).show();
                                    }
                                    if (TextUtils.isEmpty(interval_value)) {
                                        Toast.makeText(DeviceConnectActivity.this, "Interval can not be null", Toast.LENGTH_LONG).show();
                                    }

                                    if (!TextUtils.isEmpty(hex_value) && !TextUtils.isEmpty(interval_value) && TextUtils.isEmpty(ascii_value)){
                                        // The hex is parsed as a non-negative number, so leading
                                        // zero bytes are dropped from later writes. "0001" is sent
                                        // first as two bytes, but the next value, 2, goes out as
                                        // "02", one byte.
                                        decAutoChange = new BigInteger(hex_value,16);
                                        byte[] byteArray = dataConvert.toByteArray(hex_value);
                                        characteristic.setValue(byteArray);
                                        // The first write happens here, before the thread starts,
                                        // so the starting value is sent without waiting one
                                        // interval.
                                        bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                        rwnied_log(characteristic,hex_value,"write");

                                        autoChangeFlag = true;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Each pass sleeps first, then counts up and writes.
                                                // If Stop is pressed during the sleep, one more
                                                // write still goes out before the loop checks the
                                                // flag.
                                                while (autoChangeFlag){
                                                    try {
                                                        Thread.sleep(Integer.parseInt(interval_value));
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }

                                                    // Example: a start of "FF" is 255. The next value,
                                                    // 256, formats as "100", is padded to "0100" and
                                                    // goes out as two bytes. A start of "09" moves to
                                                    // "0A", still one byte.
                                                    decAutoChange = decAutoChange.add(BigInteger.ONE);
                                                    String  hexChange = String.format("%02X",decAutoChange);
                                                    // %02X pads only to two digits, so results with an
                                                    // odd number of digits, such as three or five, need
                                                    // this leading zero to form whole bytes.
                                                    if (hexChange.length()%2 != 0){
                                                         hexChange ="0"+ hexChange;
                                                    }
                                                    byte[] byteAutoArray = dataConvert.toByteArray(hexChange);
                                                    characteristic.setValue(byteAutoArray);
                                                    bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                                    rwnied_log(characteristic,hexChange,"write");
                                                }
                                            }
                                        }).start();




                                    }
                                    if (!TextUtils.isEmpty(ascii_value) && !TextUtils.isEmpty(interval_value) && TextUtils.isEmpty(hex_value)){
                                        String hexAutoChange = dataConvert.ASCIItoHexString(ascii_value);
                                        // The counter starts from the text's hex form. If
                                        // ASCIItoHexString gives "41" for "A", the counter starts
                                        // at 65 and the next write is "42".
                                        decAutoChange = new BigInteger(hexAutoChange,16);

                                        byte[] byteArray = dataConvert.toByteArray(hexAutoChange);
                                        characteristic.setValue(byteArray);
                                        bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                        rwnied_log(characteristic,hexAutoChange,"write");

                                        autoChangeFlag = true;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                while (autoChangeFlag){
                                                    try {
                                                        Thread.sleep(Integer.parseInt(interval_value));
                                                    }catch (Exception e){
                                                        e.printStackTrace();
                                                    }

                                                    decAutoChange = decAutoChange.add(BigInteger.ONE);
                                                    String  hexChange = String.format("%02X",decAutoChange);
                                                    if (hexChange.length()%2 != 0){
                                                        hexChange ="0"+ hexChange;
                                                    }

                                                    byte[] byteAutoArray = dataConvert.toByteArray(hexChange);
                                                    characteristic.setValue(byteAutoArray);
                                                    bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                                    rwnied_log(characteristic,hexChange,"write");
                                                }
                                            }
                                        }).start();



                                    }

                                    if (!TextUtils.isEmpty(hex_value) && !TextUtils.isEmpty(interval_value) && !TextUtils.isEmpty(ascii_value)){

                                        String asciiValue2hex = dataConvert.ASCIItoHexString(ascii_value);

                                        if (!hex_value.equals(asciiValue2hex)){
                                            Toast.makeText(DeviceConnectActivity.this,"Hex与ASCII不匹配，请重新输入。",Toast.LENGTH_LONG).show();
                                        }
                                        // Both fields filled and matching: it counts up from the
                                        // hex exactly as the hex-only case does.
                                        if (hex_value.equals(asciiValue2hex)){
                                            decAutoChange = new BigInteger(hex_value,16);
                                            byte[] byteArray = dataConvert.toByteArray(hex_value);
                                            characteristic.setValue(byteArray);
                                            bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                            rwnied_log(characteristic,hex_value,"write");


                                            autoChangeFlag = true;
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    while (autoChangeFlag){
                                                        try {
                                                            Thread.sleep(Integer.parseInt(interval_value));
                                                        }catch (Exception e){
                                                            e.printStackTrace();
                                                        }

                                                        decAutoChange = decAutoChange.add(BigInteger.ONE);
                                                        String  hexChange = String.format("%02X",decAutoChange);
                                                        if (hexChange.length()%2 != 0){
                                                            hexChange ="0"+ hexChange;
                                                        }
                                                        byte[] byteAutoArray = dataConvert.toByteArray(hexChange);
                                                        characteristic.setValue(byteAutoArray);
                                                        bleService.mBluetoothGatt.writeCharacteristic(characteristic);
                                                        rwnied_log(characteristic,hexChange,"write");
                                                    }
                                                }
                                            }).start();
                                        }
                                    }

                                }
                            });
                            bt_stop.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Clears both loop flags. Each thread ends when it next checks
                                    // its flag, after its current sleep.
                                    repeatFlag = false;
                                    autoChangeFlag = false;
                                }
                            });

                            // Stored in wDialog so the OK and Cancel handlers can close it.
                            wDialog = builder.create();
                            wDialog.setView(dialogView,0,0,0,0);
                            wDialog.show();
                            break;
                        // Same steps as the other icons' notify cases: set "Nc", subscribe, log,
                        // and let the listener copy each notified value into every row with the
                        // same UUID.
                        case "notify":
                            hashMap.put("Nc","true");
                            bleService.setCharacteristicNotification(characteristic, true, "notify");
                            rwni_log(characteristic,"notify");
                            bleService.setNotifyFinishListener(new NotifyFinishListener() {
                                @Override
                                public void NotificationRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {
                                    rwnied_log(characteristic,dataValue,"notify");
                                    for (int i = 0; i <gattCharacteristicData.size() ; i++) {
                                        for (int j = 0; j < gattCharacteristicData.get(i).size(); j++) {
                                            HashMap<String, Object> objectHashMap = gattCharacteristicData.get(i).get(j);
                                            if (objectHashMap.get("UUID").toString().equals(characteristic.getUuid().toString())){
                                                objectHashMap.put("hex","0x"+ dataValue);
                                                objectHashMap.put("ascii",dataConvert.toASCII(dataValue));

                                            }
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            mAdapter.notifyDataSetChanged();

                            break;
                        case "indicate":
                            hashMap.put("Ic","true");
                            bleService.setCharacteristicNotification(characteristic,true,"indicate");
                            rwni_log(characteristic,"indicate");
                            bleService.setNotifyFinishListener(new NotifyFinishListener() {
                                @Override
                                public void NotificationRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {
                                    rwnied_log(characteristic,dataValue,"indicate");
                                    for (int i = 0; i <gattCharacteristicData.size() ; i++) {
                                        for (int j = 0; j < gattCharacteristicData.get(i).size(); j++) {
                                            HashMap<String, Object> objectHashMap = gattCharacteristicData.get(i).get(j);
                                            if (objectHashMap.get("UUID").toString().equals(characteristic.getUuid().toString())){
                                                objectHashMap.put("hex","0x"+ dataValue);
                                                objectHashMap.put("ascii",dataConvert.toASCII(dataValue));

                                            }
                                        }
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                            // This last case has no break; it ends the switch either way.
                            mAdapter.notifyDataSetChanged();
                    }
                }
            });
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


    }

//**********************************读写通知日志*******************************************
    /**
     * 记录读、写、通知、指示操作日志，日志保存在静态列表BleService.logList中
     * */
    private void rwni_log(BluetoothGattCharacteristic characteristic,String rw_type){
        // Logs the start of an operation with the service's timestamp. A type other than the four
        // listed still adds an entry, with a time and no content.
        LogContent logContent = new LogContent();
        logContent.setTime(bleService.formatDate());
        switch (rw_type){
            case "read":
                logContent.setContent("Read data from "+characteristic.getUuid());
                break;
            case "write":
                logContent.setContent("Write data to "+characteristic.getUuid());
                break;
            case "notify":
                logContent.setContent("Notification on "+characteristic.getUuid());
                break;
            case "indicate":
                logContent.setContent("Indicate on "+characteristic.getUuid());
                break;
        }
        bleService.logList.add(logContent);
    }

     /**
      * Logs a finished operation with its value as hex and as ASCII; callers pass the value as hex
      * text.
      */
     private void rwnied_log(BluetoothGattCharacteristic characteristic,String dataValue,String type){

        String data;
        // Odd-length hex gets a leading zero before it is logged and converted to ASCII, so "ABC"
        // is logged as "0ABC".
        if (dataValue.length()%2!=0){
            data ="0"+dataValue;
        }else {
            data = dataValue;
        }
         LogContent logContent = new LogContent();
         String formatDate = bleService.formatDate();
         Log.i(TAG,"LOG-----------------------------------------"+formatDate);
         logContent.setTime(formatDate);
         switch (type){
             case "read":
                 logContent.setContent("Received read response from "+characteristic.getUuid()+"，value(0x)："+data+"，ASCII："+ dataConvert.toASCII(data));
                 break;
             case "write":
                 logContent.setContent("Already writen data to "+characteristic.getUuid()+"，value(0x)："+data+"，ASCII："+ dataConvert.toASCII(data));
                 break;
             case "notify":
                 logContent.setContent("Notification from remote device "+characteristic.getUuid()+"，value(0x)："+data+"，ASCII："+ dataConvert.toASCII(data));
                 break;
             case "indicate":
                 logContent.setContent("Indicate from remote device "+characteristic.getUuid()+"，value(0x)："+data+"，ASCII："+ dataConvert.toASCII(data));
                 break;
         }
         bleService.logList.add(logContent);

    }

    /**
     * Logs turning notify or indicate off; the close buttons call it after
     * setCharacteristicNotification.
     */
    private void niClose_log(BluetoothGattCharacteristic characteristic,String ni_type){
        LogContent logContent = new LogContent();
        logContent.setTime(bleService.formatDate());
         switch (ni_type){
            case "notify":
                logContent.setContent("Notification off "+characteristic.getUuid());
                break;
            case "indicate":
                logContent.setContent("Indicate off "+characteristic.getUuid());
                break;
        }
        bleService.logList.add(logContent);
    }
//**************************************************************************************************

    /**
     * 将时间数据中的三个双字节字段反转字节顺序
     * @param data
     * @return
     */
    private synchronized String formatData1(String data){
        // Needs at least 14 hex digits. Digits 0–1 stay as they are; the three 4-digit fields at
        // 2–5, 6–9 and 10–13 each go through reverseSort; everything from digit 14 on stays
        // unchanged.
        final StringBuffer sb= new StringBuffer(data);
        String str1 = sb.substring(0, 2);
        String year = dataConvert.reverseSort(sb.substring(2, 6));
        String str2 = dataConvert.reverseSort(sb.substring(6, 10));
        String str4 = dataConvert.reverseSort(sb.substring(10, 14));
        String str5 = sb.substring(14);
        return new StringBuffer(str1).append(year).append(str2).append(str4).append(str5).toString();
    }

    /**
     * 获取当前时间(年月日时分秒)的16进制字符串，年份字节顺序反转，并记录距离下一秒的毫秒数
     * @return
     */
    private StringBuffer getCurrentTimeHexStr(){
        // The pattern puts a dash between all seven fields, so split gives year, month, day, hour,
        // minute, second and milliseconds, in that order.
        SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        long lt = System.currentTimeMillis();
        Date date = new Date(lt);
        String currentTime = sdf.format(date);  //当前时间
        String[] currentTimeStr = currentTime.split("-");
        // At 250 ms past the second, subTime is 1000 - 250 = 750; at 0 ms it is a full 1000.
        subTime = 1000-Integer.parseInt(currentTimeStr[currentTimeStr.length-1]);//计算距离下一秒的毫秒数
        StringBuffer sb = new StringBuffer(); //定义sb来拼接写的数据
        // Skips the last field (milliseconds), so the result is 4 hex digits of year plus five
        // 2-digit fields: 14 hex digits, or seven bytes.
        for(int i=0;i<currentTimeStr.length-1;i++){
            // Each field is parsed as decimal and written in lower-case hex: minute 45 becomes
            // "2d", and month 9 becomes "9", which is padded to "09" below.
            String timeHexstr = Integer.toHexString(Integer.parseInt(currentTimeStr[i])); //10进制转16进制
            if(i==0){  //年
                // The year is padded to four hex digits before reverseSort; for example, three
                // digits "abc" become "0abc".
                switch (timeHexstr.length()){
                    case 1:
                        timeHexstr = "000"+timeHexstr;
                        break;
                    case 2:
                        timeHexstr = "00"+timeHexstr;
                        break;
                    case 3:
                        timeHexstr = "0"+timeHexstr;
                        break;
                }
                // hexTimeStringTodecTimeString applies reverseSort to the same four digits, which
                // undoes this step when the value is read back.
                timeHexstr = dataConvert.reverseSort(timeHexstr);
            }else{
                if(timeHexstr.length()<2){
                    timeHexstr="0"+timeHexstr;
                }
            }
            sb.append(timeHexstr);
        }
        Log.i(TAG,"Return------------------------------------------"+currentTime);
        // Returns the hex text in a new buffer; subTime is the second result, and
        // UpdateTimeAndAlarm reads it.
        return sb;
    }

    /**
     * 等到下一整秒后将当前时间写入特征
     * @param characteristic
     * @param hashMap
     * @param writeTimeView
     */
    public void UpdateTimeAndAlarm(BluetoothGattCharacteristic characteristic, final HashMap<String,Object> hashMap, final TextView writeTimeView){

        // This first call is made only to set subTime; its hex result is ignored.
        getCurrentTimeHexStr();

        try {
            // Waits out the rest of the second on the calling thread, which is the UI thread when
            // called from the clock button.
            Thread.sleep(subTime);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The second call builds the value just after a whole second begins, so the time sent is
        // close to a full second.
        StringBuffer sb = getCurrentTimeHexStr();
        byte[] byteTime = dataConvert.toByteArray(sb.toString());
        characteristic.setValue(byteTime);
        // Set before the write starts. When the response arrives, it shows the returned value and
        // its decoded write time in the row.
        bleService.setWriteFinishListener(new WriteFinishListener() {
            @Override
            public void WriteRespond(int state, final String dataValue, BluetoothGattCharacteristic characteristic) {
                hashMap.put("hex", "0x" + dataValue);
                hashMap.put("ascii", dataConvert.toASCII(dataValue));
                // Decoded with the same layout that getCurrentTimeHexStr built: four year digits,
                // then two digits per field.
                String writeTime = hexTimeStringTodecTimeString(dataValue);
                hashMap.put("wt",  "Write time:"+writeTime);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
                wfl_flag_normal = false;
            }
        });
        // Starts the write through the static GATT handle; the log entry below is added without
        // waiting for the response.
        bleService.mBluetoothGatt.writeCharacteristic(characteristic);
        rwnied_log(characteristic,sb.toString(),"write");
    }

    /**
     * 将16进制时间字符串转换成以"-"分隔的10进制时间字符串
     * @param hexTimeStr
     * @return
     */
    private String hexTimeStringTodecTimeString(String hexTimeStr){

        // Turns a hex time value back into text: the first four digits go through reverseSort as
        // the year, then each following pair becomes one decimal field. For example, the tail
        // "0c1e0a0b0c" gives "12-30-10-11-12".
        List<String> decList = new ArrayList<>();
        // Expects at least four hex digits, followed by an even number of digits, because the loop
        // below takes two at a time.
        StringBuffer stringBuffer = new StringBuffer(hexTimeStr.substring(4));
        decList.add(dataConvert.reverseSort(hexTimeStr.substring(0,4)));
        while (stringBuffer.length()>0){
            decList.add(stringBuffer.substring(0,2));
            stringBuffer.delete(0,2);
        }

        StringBuffer newDec = new StringBuffer();
        for (int i = 0; i <decList.size() ; i++) {
            // parseInt with radix 16 accepts either letter case, so "0C" and "0c" both give 12.
            newDec.append(Integer.parseInt(decList.get(i),16));
            newDec.append("-");
        }
        // Removes the trailing dash the loop leaves; with only four digits, the result is just the
        // year.
        return newDec.toString().substring(0,newDec.length()-1);
    }

//*******************************************结束*******************************************************




//*********************************************Service绑定*********************************************************************************

    private ServiceConnection sc = new ServiceConnection() {
        // Runs once the bind completes. From here on bleService is set, and the rest of the
        // screen's data comes through the listeners registered below.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = ((BleService.LocalBinder)iBinder).getService();
            if (bleService!=null){
                bleService.print();
                //设置扫描地址
                bleService.scanAddress = getIntent().getStringExtra("mac");
                bleService.setBindServiceActivity(DeviceConnectActivity.this);
                //开始扫描设备
                bleService.scanLeDevice(true);
                //连接完成后获取GATT服务列表，并在可展开列表中显示
                bleService.setDirectConnectFinishListener(new DirectConnectFinishListener() {
                    // Called by the service when the connection is ready. The order matters: the
                    // lists and allCharaData must be filled before the two characteristics are
                    // looked up and before the adapter is built.
                    @Override
                    public void DirectConnectState(int status) {
                        //展示GATT服务列表
                        displayGattServices(bleService.allServices);
                        //获取2a23特征和2a28特征
                        characteristic_2a23 = allCharaData.get(NAME_2A23);
                        characteristic_2a28 = allCharaData.get(NAME_2A28);
                        //更新UI
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter is created here, after displayGattServices, because
                                // getGroupCount reads gattServiceData, which is null until then.
                                mAdapter = new ExpandListAdapter();
                                expandList.setAdapter(mAdapter);
                                process_ll.setVisibility(View.INVISIBLE);
                                DC_desc.setVisibility(View.VISIBLE);
                                v_view.setVisibility(View.VISIBLE);

                              }
                        });
                        //每隔1s同步RSSI
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Each connect callback starts another polling thread, and all of
                                // them share this flag. onDestroy clears it, ending them after
                                // their next one-second sleep.
                                readRSSI_flag = true;
                                while (readRSSI_flag){

                                    // readRemoteRssi only starts the request; the on-screen value
                                    // changes only in the ReadRSSIListener registered below.
                                    BleService.mBluetoothGatt.readRemoteRssi();

                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    }
                });
                //bleService注册接口，用于蓝牙连接异常断开时通知界面提示
                bleService.setDisConnectListener(new DisConnectListener() {
                    // Called by the service on an unexpected disconnect. It only tells the user
                    // and does not try to reconnect.
                    @Override
                    public void DisConnect() {
                        System.out.println("***********************异常断开");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder disConnBuilder = new AlertDialog.Builder(DeviceConnectActivity.this);
                                disConnBuilder.setMessage("Disconnected Refresh ReConnect.");
                                disConnBuilder.setNegativeButton("I know !", null);
                                // The dialog is created once and reused, so repeated disconnects
                                // do not stack up dialogs.
                                if (disConnDialog ==null){
                                    disConnDialog = disConnBuilder.create();
                                }

                                // Shows the dialog only when this activity is on top. When another
                                // activity is in front, it dismisses any dialog already shown
                                // instead.
                                if (isForeground(DeviceConnectActivity.this,DeviceConnectActivity.this.getClass().getName())){
                                    disConnDialog.show();
                                }else {
                                    disConnDialog.dismiss();
                                }

                            }
                        });
                    }
                });
                bleService.setReadRSSIListener(new ReadRSSIListener() {
                    @Override
                    public void getRSSI(final int Rssi) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Updates this screen and, when it exists, DeviceSettingActivity's
                                // static RSSI view, so both show the same reading.
                                tv_rssi.setText(Rssi+"dBm");
                                if (DeviceSettingActivity.tv_rssi!=null){
                                    DeviceSettingActivity.tv_rssi.setText(Rssi+"dBm");
                                }
                            }
                        });
                    }
                });

            }
        }

        // Nothing is reset here; bleService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
}
