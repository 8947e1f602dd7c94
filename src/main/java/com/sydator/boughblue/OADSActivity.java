/*
 * Drives an OAD session for one device. onCreate reads the MAC, the manufacturer data and the OAD
 * version from the intent and stores the version in shared preferences. It chooses the address to
 * scan for: a fixed address for 1609/1705/1707, or the real MAC for 1606. It then starts and binds
 * BleService, while an unsupported or empty version ends setup with a toast. When the service
 * connects, it gets the addresses and data and a listener that mirrors progress into the icon,
 * text and bar. Unless ScanSplashActivity.toOADActivityFlag is set, it also gets a start listener,
 * then FFF4 notifications are enabled and OAD_START_KEY is written to begin the handshake.
 */
package com.sydator.boughblue;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sydator.boughblue.interfaces.OADStartListener;
import com.sydator.boughblue.interfaces.OAD_UIChangedListener;
import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.util.DataConvert;
import com.sydator.boughblue.util.LogUtil;

public class OADSActivity extends Activity implements OnClickListener {
	private static final String TAG = "BoughBlue";
	
	private BleService bleService;
	private String ManufacturerData;
	/**
	 * Public static; set true in onCreate and false in onDestroy and on a confirmed back press.
	 */
	public static boolean OADSActivityFlag;
	/**
	 * MAC taken from the intent; kept even when macAddress is the fixed address.
	 */
	public static String trueMacAddress;

	/**
	 * Accepted values of the "OAD_Version" extra: 1609, 1705 and 1707 select the fixed scan
	 * address, 1606 selects the device's own MAC, anything else stops setup.
	 */
	private static final String OAD_Version_1609 = "OADS1609";
	private static final String OAD_Version_1606 = "OADS1606";
	private static final String OAD_Version_1705 = "OADS1705";
	private static final String OAD_Version_1707 = "OADS1707";
	private Spinner OAD_dataTranmit_interval;
	private DataConvert dataConvert;
	/**
	 * Address given to the service as both deviceAddress and scanAddress in onServiceConnected.
	 */
	private String macAddress;
	private String OAD_Version;
	/**
	 * Counts progress updates; its parity picks the loading icon.
	 */
	private int UIcounter=0;
	public ProgressBar OAD_progress;
	private ImageView OAD_loading;
	private TextView OAD_loading_information;
	public Button bt_re_oad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.oads_activity);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		OAD_loading = findViewById(R.id.iv_oads_loading);
		OAD_loading_information = findViewById(R.id.tv_upload_info);
		OAD_progress = findViewById(R.id.oads_progressBar);
		OAD_dataTranmit_interval = findViewById(R.id.oad_spinner);
		bt_re_oad = findViewById(R.id.bt_re_oad);
		bt_re_oad.setOnClickListener(this);
		OADSActivityFlag=true;

		dataConvert = new DataConvert();
		Intent intent = getIntent();
		trueMacAddress = intent.getStringExtra("mac");
		LogUtil.i(TAG, "trueMacAddress为：" + trueMacAddress);
		ManufacturerData = intent.getStringExtra("manufacturerData");
		LogUtil.i(TAG, "transManufacturerData为：" + ManufacturerData);
		OAD_Version = intent.getStringExtra("OAD_Version");
		if(!TextUtils.isEmpty(OAD_Version)){
			// The version goes into the private "OAD_Version" file under "OADVersion" before it is
			// checked, so unsupported versions are stored as well.
			Editor editor=this.getSharedPreferences("OAD_Version", Context.MODE_PRIVATE).edit();
			editor.putString("OADVersion", OAD_Version);
			editor.commit();
			if (OAD_Version.equals(OAD_Version_1609)||OAD_Version.equals(OAD_Version_1705)||OAD_Version.equals(OAD_Version_1707)) {
				LogUtil.i(TAG, "OAD_Version为：" + OAD_Version);
				macAddress = "53:44:41:4F:48:42";
				LogUtil.i(TAG, "set OAD MacAddress为falseMacAddress：" + macAddress);
			} else if (OAD_Version.equals(OAD_Version_1606)) {
				LogUtil.i(TAG, "OAD_Version为：" + OAD_Version);
				macAddress = trueMacAddress;
				LogUtil.i(TAG, "set OAD MacAddress为trueMacAddress：" + macAddress);
			} else {
				Toast.makeText(this, "此设备不能OAD...", Toast.LENGTH_SHORT).show();
				// the service is not bound, so onDestroy must not unbind it
				sc = null;
				return;
			}
			
			OAD_dataTranmit_interval.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Each spinner item must hold digits followed by an "m": for "20ms", index is
					// 2 and transmitInterval becomes 20.
					String interval=parent.getSelectedItem().toString();
					int index=interval.indexOf("m");
					BleService.transmitInterval=Integer.parseInt(interval.substring(0, index));
					LogUtil.i(TAG,"index:"+index+",BleService.transmitInterval:"+BleService.transmitInterval);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}});
			// startService keeps the service alive after this screen unbinds; bindService gives
			// the screen the service instance.
			Intent service = new Intent(this, BleService.class);
			startService(service);// 仅在 BLEService 尚未启动时才会启动BLEService
			bindService(service, sc, Activity.BIND_AUTO_CREATE);// 而无论 BLEService
																// 是否启动，都会将当前活动绑定到该服务中
					// BIND_AUTO_CREATE 会在绑定的服务未启动时候自动创建 BLEService
		}else{
			Toast.makeText(OADSActivity.this, "OAD版本未NULL此设备不能OAD...", Toast.LENGTH_SHORT).show();
			// the service is not bound, so onDestroy must not unbind it
			sc = null;
			return;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		OADSActivityFlag=false;
		// The started service outlives this screen: it lets go of the screen and its listeners.
		if (bleService != null) {
			bleService.setBindServiceActivity(null);
			bleService.setOAD_UIChangedListener(null);
			bleService.setOADStartListener(null);
		}
		if (sc != null) {
			unbindService(sc);
			sc = null;
		}
	}
	
	/**
	 * Back asks for confirmation; OK clears the flag and finishes, while Cancel only dismisses the
	 * dialog.
	 */
	@Override
	public void onBackPressed(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("OAD Now").setMessage("Are you sure exit ?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				OADSActivityFlag=false;
				finish();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
		case R.id.bt_re_oad:
			// Ignored until the service is connected.
			if (bleService == null)
				break;
            // Clears the pairing flag and both handshake stages' counters and flags so the next
            // attempt starts over, then disconnects, closes and starts an OAD scan.
            bleService.pairingFlag_OAD = false;
            bleService.OADS_firstWriteCount = 0;
            bleService.OADS_firstWriteFFC1WaitNotifyFlag = false;
            bleService.OADS_PairNotifySuccess = false;
            bleService.OADS_secondWriteCount = 0;
            bleService.OADS_secondWriteFFC1WaitNotifyFlag = false;
            bleService.secondOADS_PairNotifySuccess = false;
			bleService.disconnect();
			bleService.closeNow();
			bleService.scanLeDevice_OAD(true);
			break;
		default:
			break;
		}
	}

	private ServiceConnection sc = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			bleService = ((BleService.LocalBinder) service).getService();
			if (bleService != null) {
				bleService.print();
				// The service receives this screen's manufacturer data, and macAddress as both
				// deviceAddress and scanAddress.
				bleService.transManufacturerData=ManufacturerData;
				bleService.deviceAddress = macAddress;
				bleService.scanAddress = macAddress;
				LogUtil.i("BoughBlue", "******blemac:"+ bleService.scanAddress);
				bleService.setBindServiceActivity(OADSActivity.this);
				// Reads the same flag as the check further down: when it is set, only initialize
				// runs, and when it is clear, only the start sequence runs.
				if(ScanSplashActivity.toOADActivityFlag)
					bleService.initialize();
				
				bleService.setOAD_UIChangedListener(new OAD_UIChangedListener(){
					public void setUIChange(final String info,final int progress){
						// Incremented on the caller's thread; each update keeps its own count for
						// the UI thread. Even counts show oadsloading and odd counts show
						// oadsloaded, so the icon alternates per update.
						final int count = ++UIcounter;
						runOnUiThread(new Runnable() {
							public void run() {
								if(count%2==0)
									OAD_loading.setImageResource(R.drawable.oadsloading);
								else
									OAD_loading.setImageResource(R.drawable.oadsloaded);
								OAD_loading_information.setText(info);
								OAD_progress.setProgress(progress);
							}
						});
					}});
				
				if(!ScanSplashActivity.toOADActivityFlag){
					Log.i(TAG, "+++++++++++++++++++++++++++++++++++++++++++++");
					// Both branches of StartRespond set theFirstSecretHandshake and send
					// OAD_request on FFF1; an empty nextWindowMac means the start notification
					// timed out and changes only the log text.
					bleService.setOADStartListener(new OADStartListener(){
						public void StartRespond(String nextWindowMac, BluetoothGattCharacteristic chara) {
							if (TextUtils.isEmpty(nextWindowMac)) {
								Log.i(TAG,"--OAD start notification out of time but start OAD--");
								bleService.sampleLog("等待“开始OAD通知”超时，开始OAD并开始握手");
								bleService.theFirstSecretHandshake = true;
								bleService.sent_OAD_Request(bleService.CharacteristicFFF1,
										bleService.OAD_request);
							} else {
								Log.i(TAG,"--OAD start and start handshake--");
								bleService.sampleLog("开始OAD并开始握手");
								bleService.theFirstSecretHandshake = true;
								bleService.sent_OAD_Request(bleService.CharacteristicFFF1,
										bleService.OAD_request);
							}
						}
					});
					// The start listener is registered before this sequence, so it can receive the
					// response: FFF4 notifications are enabled, the thread waits one second, then
					// OAD_START_KEY is written to FFF3.
					bleService.setCharacteristicNotification(bleService.CharacteristicFFF4, true,"notify");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					bleService.sampleLog("发送OAD_START_KEY命令");
					bleService.writeCharacteristicFFF3(bleService.CharacteristicFFF3,bleService.OAD_START_KEY);
				}
			}
		}

		// Nothing is cleared here; bleService keeps its last reference after an unexpected
		// disconnection.
		public void onServiceDisconnected(ComponentName componentName) {
		}
	};
	
}
