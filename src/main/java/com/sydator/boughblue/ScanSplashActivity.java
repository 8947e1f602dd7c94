/*
 * Runs the app's startup screen: it gets location and storage permissions, makes sure Bluetooth
 * and GPS are on, plays a logo animation, then runs a BLE scan whose results fill a
 * pull-to-refresh list. Control moves in a chain: onCreate starts and binds BleService and calls
 * checkBluetoothPermission, then onRequestPermissionsResult, checkBluetooth (and onActivityResult
 * when Bluetooth must be switched on), then checkGPS, whose worker thread finally calls
 * scanLeDevice on the UI thread. Each advertisement goes from mLeScanCallback to scanFilter, which
 * parses it on the UI thread, and then to addDevice, which keeps one entry per MAC in the static
 * mBleDevices list that DeviceListAdapter draws. Tapping a row's connect icon stops the scan,
 * writes a log entry to the bound service and opens either OADSActivity or DeviceConnectActivity,
 * depending on the advertised local name. mBluetoothAdapter is set only in checkBluetooth, so
 * scanning and refreshing depend on that step having run.
 */
package com.sydator.boughblue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydator.boughblue.domain.BroadcastScan;
import com.sydator.boughblue.domain.LogContent;
import com.sydator.boughblue.interfaces.ScanFinishListener;
import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.ui.MyListView;
import com.sydator.boughblue.util.DataConvert;
import com.sydator.boughblue.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener only to handle taps on the logo, which open a version dialog.
 */
public class ScanSplashActivity extends Activity implements View.OnClickListener{

    private static final long SCAN_PERIOD_1 = 6000;
    private static final String TAG = "BoughBlue";
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler = new Handler();
    private ImageView iv_logo;
    /**
     * Request code checked in onActivityResult. The permission request also uses 1, but its answer
     * arrives through onRequestPermissionsResult, so the two do not collide.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_IGNORE_BATTERY_CODE = 2;
    private BluetoothManager mBluetoothManager;

    private String deviceName;
    private String deviceAddress;
    /**
     * Static, so its entries belong to the class rather than to one screen, and other classes can
     * read them by class name. The adapter, the RSSI handler and the refresh timer all read this
     * one list.
     */
    public static ArrayList<BroadcastScan> mBleDevices = new ArrayList<BroadcastScan>();
    private MyListView deviceList;
    private ProgressBar pb; //圆形进度条
    private Intent intent;
    private BleService bleService;
    private ViewHolder viewHolder;
    /**
     * Created again in every onCreate. It reads mBleDevices directly, so it must be notified after
     * every add or clear.
     */
    public static DeviceListAdapter mAdapter;
    private ArrayList<BroadcastScan> mDeviceList = new ArrayList<BroadcastScan>();
    private RelativeLayout RL_layout;
    private String scanInfo;
    private DataConvert dataConvert = new DataConvert();
    private ImageView iv;
    private AnimationDrawable mAnimationDrawable;
    /**
     * The refresh timer task. It is kept so a later pull-down can cancel it before clearing the
     * list.
     */
    private TimerTask scanTask;
    /**
     * Only used by the pull-to-refresh path, which schedules scanTask on it every 2000 ms.
     */
    private Timer mTimer;
    public void setScanFinishListener(ScanFinishListener sfl){
        this.sfl = sfl;
    }
    /**
     * Holds the listener that onCreate installs; its ScanRespond callback hides the spinner.
     */
    private ScanFinishListener sfl;
    private boolean stopScanFlag;
    private String trueMac;
    /**
     * The current refresh task. It is kept so that a second pull-down cancels the first before
     * starting a new one.
     */
    private AsyncTask<Void, Void, Void> mTask;
    /**
     * Copied into each BroadcastScan built in scanFilter and sent on as the maxInterval extra to
     * DeviceConnectActivity.
     */
    private int maxInterval;
    /**
     * Static switch that is set to true just before OADSActivity is opened and to false just
     * before DeviceConnectActivity is opened, so other screens can tell which path was taken.
     */
    public static boolean toOADActivityFlag;
    private String version;

    //更新列表中对应设备的RSSI
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BluetoothDevice device = (BluetoothDevice) msg.obj;
            if(mBleDevices.size()!=0){
                for(int i=0;i<mBleDevices.size();i++){
                    if(mBleDevices.get(i).getMacAddress().equals(device.getAddress())){
                        mBleDevices.get(i).setRSSI(msg.arg1);
                    }
                }
            }
        }
    };

    /**
     * The order matters: the service is started before the views are wired, and the permission
     * check comes last because it can lead straight on to checkBluetooth and checkGPS.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_splash);
        //将SplashActivity的窗口布局延伸至状态栏
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The version name is read once for the logo dialog. If the lookup fails, version stays
        // null and the dialog shows "null".
        try {
             version = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }catch (Exception e){
            e.printStackTrace();
        }

        // The service is both started and bound. Starting it lets it run apart from the binding.
        // Binding delivers bleService later through sc, so bleService is null until
        // onServiceConnected runs.
        intent = new Intent(this, BleService.class);
        startService(intent);
        this.bindService(intent, sc, BIND_AUTO_CREATE);//BIND_AUTO_CREATE

        //定时扫描
        mTimer = new Timer();
        iv_logo = findViewById(R.id.img_logo);
        iv_logo.setOnClickListener(this);
        //init the views
        iv = findViewById(R.id.iv_anim);
        pb = findViewById(R.id.pb_splash);
        RL_layout = findViewById(R.id.RL_layout);
        deviceList = findViewById(R.id.device_list);
        mAdapter = new DeviceListAdapter();
        deviceList.setAdapter(mAdapter);


        //用于解决android6.0BLE权限问题：调用系统方法，动态获取权限
        checkBluetoothPermission();

        deviceList.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //当用户下拉列表的的时候，我们会重新启动搜索
                if(mTask!=null){
                    mTask.cancel(true);
                }
                mTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        // The pending timer is cancelled first so it cannot start a scan while the
                        // list is being cleared.
                        if(scanTask!=null){
                            scanTask.cancel();
                        }
                        // Emptying the list is what makes the rescheduled timer below start
                        // scanning again.
                        mBleDevices.clear();//清空设备集合
                        mAdapter.notifyDataSetChanged();
                        pb.setVisibility(View.VISIBLE);
                    }
                    @Override
                    protected Void doInBackground(Void... params) {
                        //延长1000毫秒
                        try {
                            // Sleeps on the background thread so the refresh header stays visible
                            // for about a second without blocking the UI.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        deviceList.onRefreshComplete(); //收起下拉刷新的布局


                        //重新定时扫描
                        scanTask = new TimerTask() {
                            @Override
                            public void run() {
                                //扫描到的设备列表为空时才扫描
                                if(mBleDevices.size()==0){
                                    // Assumes checkBluetooth has already set mBluetoothAdapter.
                                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                    mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                                    scanLeDevice(true);
                                }else if(mBleDevices.size()!=0){//扫描到的设备列表不为空时取消定时器
                                    scanTask.cancel();
                                }
                            }
                        };
                        mTimer.schedule(scanTask,0,2000);
                    }
                };
                mTask.execute();
            }
        });


        //设置监听事件
        setScanFinishListener(new ScanFinishListener() {
            @Override
            public void ScanRespond(ArrayList<BroadcastScan> mBleDevices) {
                pb.setVisibility(View.INVISIBLE);//View.INVISIBLE--隐藏控件，但是在布局中仍然站位占有空间
            }
        });
    }


    private String ManufacturerData;
    /**
     * Called on the scan callback's thread. The lock covers only the posting of the Runnable; the
     * parsing and the writes to the shared fields all happen later on the UI thread. The raw scan
     * record becomes a string, then dataAbtain and dataAnalysis turn it into a map from which the
     * "ManufacturerData" and "BoughServiceUUID" values are read.
     */
    synchronized private void scanFilter(final BluetoothDevice device, final int rssi, final byte[] scanRecord){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceName = device.getName();
                deviceAddress = device.getAddress();
                scanInfo = dataConvert.byteArrayToString(scanRecord);
                AdvertiseScan_data = dataConvert.dataAnalysis(dataConvert.dataAbtain(scanInfo));

                if(scanInfo!=null){
                    ManufacturerData = AdvertiseScan_data.get("ManufacturerData");
                    BoughServiceUUID = AdvertiseScan_data.get("BoughServiceUUID");
                }

                // Devices that report no name are dropped here. So every listed entry has a
                // non-null local name, which the connect handler relies on when it calls
                // LocalName.equals.
                if(deviceName!=null){
                    BroadcastScan mDevice = new BroadcastScan();
                    mDevice.setRSSI(rssi);
                    mDevice.setLoaclName(deviceName);
                    mDevice.setMacAddress(deviceAddress);
                    mDevice.setManufacturerData(ManufacturerData);
                    mDevice.setBoughServiceUUID(BoughServiceUUID);
                    mDevice.setMaxInterval(maxInterval);
                    addDevice(mDevice);
                }
            }
        });
    }
    private HashMap<String, String> AdvertiseScan_data;
    private String BoughServiceUUID;
    /**
     * Starts a legacy LE scan with mLeScanCallback and sets no time limit. The scan runs until
     * stopLeScan is called by the refresh timer, a connect tap or onDestroy. The boolean argument
     * is not read.
     */
    private void scanLeDevice(final boolean enable) {
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    /**
     * Adds the device only if no existing entry has the same MAC, so the first advertisement seen
     * for an address is the one kept. Example: with [A, B] in the list, a new B gives flag = 1,
     * which is not 2, so it is dropped; a new C gives flag = 2, which equals the size, so it is
     * added.
     */
    private void addDevice(BroadcastScan device) {
        if(mBleDevices.size() == 0){
            mBleDevices.add(device);
            mAdapter.notifyDataSetChanged();
        }else{
            //统计MAC地址与新设备不同的设备数，全部不同时才添加
            int flag=0;
            for(int i =0;i<mBleDevices.size();i++){
                if(!mBleDevices.get(i).getMacAddress().equals(device.getMacAddress())){
                    flag++;
                }
            }
            if(flag == mBleDevices.size()){
                mBleDevices.add(device);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private String getTrueMac(String manufacturerData) {
        // Takes characters 4 to 15, i.e. 12 hex characters (six bytes), and passes them to
        // reverse_Sort. For "AABBCCDDEEFF00112233" the section is "CCDDEEFF0011". The caller
        // passes only input of at least 16 characters.
        String section = manufacturerData.substring(4,16);
        return dataConvert.reverse_Sort(section);
    }

    /**
     * The binding is released before the service is stopped. Setting sc to null stops a second
     * unbind. Last, the process kills itself, so static state such as mBleDevices and
     * toOADActivityFlag does not carry over to the next launch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sc != null) {
            unbindService(sc);
            sc = null;
        }
        stopService(intent);
        if(mLeScanCallback!=null && mBluetoothAdapter!=null){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onClick(View v) {
        // The logo is the only view registered with this listener.
        if (v.getId() == R.id.img_logo) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("BoughBlue Version");
            builder.setMessage("Version Number: "+version);
            builder.setNegativeButton("Cancel",null);
            builder.create().show();
        }
    }


    /**
     * Android can deliver many callbacks for the same device. Each one is passed through, and
     * addDevice removes the duplicates.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            scanFilter(device, rssi, scanRecord);
        }
    };




    /**
     * Asks for coarse location, which Android 6.0 and later require before BLE scans return
     * results, together with external storage read access. Both must already be granted to skip
     * the prompt. Request code 1 ties the answer to onRequestPermissionsResult.
     */
    private void checkBluetoothPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //动态申请ACCESS_COARSE_LOCATION权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }else {
            checkBluetooth();
        }


    }

    /**
     * grantResults follows the order of the request: location first, storage second. If either
     * permission is refused, or the prompt is dismissed so grantResults is empty, the activity
     * finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED&& grantResults[1]==PackageManager.PERMISSION_GRANTED) {
                    checkBluetooth();
                } else {
                    Toast.makeText(this, "必须同意所有相关权限应用才能正常运行", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }


    /**
     * Stores the service instance that the connect handler later uses for logging. The disconnect
     * callback does nothing, so bleService keeps its last value.
     */
    private ServiceConnection sc = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //获得service对象
            bleService = ((BleService.LocalBinder) service).getService();

            if (bleService != null) {
                bleService.print();
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * If Bluetooth is off, the system enable dialog is shown and the flow goes on in
     * onActivityResult. If it is already on, the flow moves directly to the GPS check.
     */
    private void checkBluetooth() {
        //获取BluetoothAdapter
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter(); //用BluetoothManager 获取BLE适配器


        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);  //打开蓝牙系统设置
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

        } else {
            checkGPS();//如果设备蓝牙处于开启状态，直接检查GPS
        }
    }

    /**
     * Needs the GPS provider to be enabled; otherwise the activity finishes. The worker thread
     * switches the adapter off, waits 3 s, switches it back on, starts the logo animation and
     * waits 4 s. Only then, on the UI thread, does it swap the animation for the list and start
     * scanning, about 7 s after this call. enable and disable return before the radio has finished
     * changing state, which is why fixed sleeps are used.
     */
    private void checkGPS() {
        if(!isOPen(this)){
            Toast.makeText(this, "必须打开GPS应用才能正常运行", Toast.LENGTH_LONG).show();
            finish();
        }else {
            iv.setBackgroundResource(R.drawable.bough);
            //获取BA动画的对象
            mAnimationDrawable = (AnimationDrawable) iv.getBackground();
            //做动画耗时需要线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.disable();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mBluetoothAdapter.enable();
                    //开始做动画
                    mAnimationDrawable.start();

                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //动画做完后需要关闭(动画是否做完这个时间点没法知道）
                    //只能估计一个时间
                    //关闭动画此时要使用主线程因为已经不是启动时候的那个异步线程了
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iv.setVisibility(View.INVISIBLE);//先隐藏
                            pb.setVisibility(View.VISIBLE);//再显示
                            RL_layout.setVisibility(View.VISIBLE);
                            deviceList.setVisibility(View.VISIBLE);
                            scanLeDevice(true);
                        }
                    });
                }
            }
            ).start();
        }
    }

    /**
     * Only the Bluetooth enable request is handled here. A cancelled dialog ends the activity; any
     * other result goes on to the GPS check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, "必须打开蓝牙应用才能正常运行", Toast.LENGTH_LONG).show();
                finish();
                return;
            }else{
                checkGPS();
            }
        }
    }

    /**
     * Checks the GPS provider alone, so network-based location being on is not enough to pass.
     */
    public static final boolean isOPen(final Context context) {
        // gps
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * The row count follows the static mBleDevices list, and each row shows the entry at the same
     * position. The list changes only through calls that also call notifyDataSetChanged.
     */
    public class DeviceListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBleDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;

        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Standard view recycling: a row is inflated and its views looked up only when no
            // recycled view is given; otherwise the holder comes back from the tag. viewHolder is
            // one field shared by every call and is reassigned before each use.
            if (convertView == null) {
                //返回一个元素view
                convertView = getLayoutInflater().inflate(R.layout.device_list_item, null);
                //查找列表项中的控件
                viewHolder = new ViewHolder();
                viewHolder.LDName = convertView.findViewById(R.id.tv_1);
                viewHolder.macAddress = convertView.findViewById(R.id.tv_macAddress);
                viewHolder.serviceUUID = convertView.findViewById(R.id.tv_ServiceUUID);
                viewHolder.localName = convertView.findViewById(R.id.tv_LocalName);
                viewHolder.iv_connect = convertView.findViewById(R.id.iv_connect);
                viewHolder.menufacturerData = convertView.findViewById(R.id.tv_MenufacturerData);
                viewHolder.RSSI = convertView.findViewById(R.id.tv_RSSI);

                convertView.setTag(viewHolder);    //set the holder
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final BroadcastScan device = mBleDevices.get(position);
            final String mac = device.getMacAddress();
            final int rssi = device.getRSSI();
            // The title shows the device name when it is set and falls back to the advertised
            // local name.
            if (!TextUtils.isEmpty(device.getDeviceName())) {
                viewHolder.LDName.setText(device.getDeviceName());
            } else {
                viewHolder.LDName.setText(device.getLoaclName());
            }

            viewHolder.macAddress.setText(device.getMacAddress());


            final String boughServiceUUID = device.getBoughServiceUUID();

            final String LocalName = device.getLoaclName();
            final String ManufacturerData = device.getManufacturerData();
            final int maxInterval = device.getMaxInterval();

            if (boughServiceUUID != null) {
                //对Service进行逆序转换
                String newUUID = dataConvert.reverseSort(boughServiceUUID);
                viewHolder.serviceUUID.setText(newUUID);
            }else{
                viewHolder.serviceUUID.setText("");
            }
            if(LocalName!=null){
                viewHolder.localName.setText(LocalName);
            }else{
                viewHolder.localName.setText("");
            }
            if(ManufacturerData!=null){
                viewHolder.menufacturerData.setText(ManufacturerData);
            }else {
                viewHolder.menufacturerData.setText("");
            }

            if(String.valueOf(rssi)!=null){
                viewHolder.RSSI.setText(String.valueOf(rssi));
            }else{
                viewHolder.RSSI.setText("");
            }

            // A new listener is attached on each getView call. It captures this row's mac, rssi,
            // name and manufacturer data, so a recycled view always acts on the entry it currently
            // shows.
            viewHolder.iv_connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pb.setVisibility(View.INVISIBLE);
                    //点击Connect按钮，停止扫描搜索设备
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    stopScanFlag = true;
                    //记录调用连接过程
                    bleService.logList.clear();
                    LogContent logContent = new LogContent();
                    logContent.setTime(bleService.formatDate());
                    logContent.setContent("Connect to "+mac);
                    bleService.logList.add(logContent);

                    // trueMac is taken from this row's ManufacturerData on every tap; data too
                    // short to hold a MAC leaves it null.
                    trueMac = null;
                    if(ManufacturerData!=null && ManufacturerData.length()>=16){
                        trueMac = getTrueMac(ManufacturerData);
                        LogUtil.i(TAG,"getTrueMac为："+trueMac);
                    }

                    // LocalName cannot be null here, because scanFilter only stores devices that
                    // have a name.
                    if(LocalName.equals("Bough OADS")){
                        //提取固件版本信息
                        SharedPreferences oadVersion = getSharedPreferences("OAD_Version", Context.MODE_PRIVATE);
                        String OAD_Version = oadVersion.getString("OADVersion",null);
                        LogUtil.i(TAG,"*************sp**OAD_Version*************"+OAD_Version);
                        if(TextUtils.isEmpty(OAD_Version)){
                            if(mac.equals("53:44:41:4F:48:42")) {
                                OAD_Version = "OADS1609";
                            }else{
                                OAD_Version = "OADS1606";
                            }
                        }

                        //表示进入OAD页面
                        toOADActivityFlag = true;

                        //跳转到OAD界面
                        Intent oadIntent = new Intent(ScanSplashActivity.this, OADSActivity.class);
                        // The OAD screen gets trueMac, taken from the manufacturer data, rather
                        // than the advertised address. It is opened only when trueMac is
                        // non-empty, which needs manufacturer data of at least 16 characters.
                        oadIntent.putExtra("mac",trueMac);
                        oadIntent.putExtra("manufacturerData",ManufacturerData);
                        oadIntent.putExtra("OAD_Version",OAD_Version);

                        if (!TextUtils.isEmpty(trueMac)) {
                            bleService.sampleLog("重新进入OAD模式");
                            startActivity(oadIntent);
                        }else{
                            Toast.makeText(ScanSplashActivity.this,"true mac is null...",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        toOADActivityFlag = false;
                        // The normal connect screen gets the advertised MAC and the stored RSSI.
                        // That RSSI is the first one seen, unless the handler has since replaced
                        // it.
                        Intent connectIntent = new Intent(ScanSplashActivity.this, DeviceConnectActivity.class);
                        connectIntent.putExtra("mac", mac);
                        connectIntent.putExtra("rssi",rssi);
                        connectIntent.putExtra("maxInterval",maxInterval);
                        connectIntent.putExtra("manufacturerData",ManufacturerData);
                        if (!TextUtils.isEmpty(mac)) {
                            startActivity(connectIntent);
                        }else{
                            Toast.makeText(ScanSplashActivity.this, "advertising mac is null...", Toast.LENGTH_SHORT).show();
                        }
                    }
                    }
                });
            return convertView;
        }
    }

    /**
     * Caches a row's child views so findViewById runs only when a row is first inflated, not every
     * time it is rebound.
     */
    static class ViewHolder {
        TextView LDName;
        TextView macAddress;
        TextView serviceUUID;
        TextView localName;
        TextView menufacturerData;
        TextView RSSI;
        ImageView iv_connect;
    }
}
