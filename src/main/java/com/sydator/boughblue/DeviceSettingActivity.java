/*
 * Lets the user write settings to a connected Bluetooth LE module and open its firmware update
 * screen. onCreate binds BleService. When the binding completes, the command, result and version
 * characteristics are taken from whichever FFF0 service the service object holds. Each write icon
 * checks its fields, builds a hex frame of command byte, one length byte and payload, writes it to
 * FFF1, and on write completion reads FFF2, counting "800100" as success. The confirm button
 * chains the checked items through four finish listeners, guarded by comfirm_flag. The OTA icon
 * reads a version and a check byte before offering the OADS screen.
 */
package com.sydator.boughblue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sydator.boughblue.interfaces.DeviceNameSettingFinishListener;
import com.sydator.boughblue.interfaces.IntervalSettingFinishListener;
import com.sydator.boughblue.interfaces.LocalNameSettingFinishListener;
import com.sydator.boughblue.interfaces.ModelNumberSettingFinishListener;
import com.sydator.boughblue.interfaces.ReadFinishListener;
import com.sydator.boughblue.interfaces.WriteFinishListener;
import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.util.DataConvert;
import com.sydator.boughblue.util.LogUtil;

import java.math.BigInteger;

/**
 * Implements View.OnClickListener so that one switch in onClick handles the OTA icon, all five
 * write icons and both buttons registered in initializeWidget.
 */
public class DeviceSettingActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "BoughBlue";

	private TextView tv_deviceName;
	private TextView tv_macAddress;

	/**
	 * Each text item has a hex field, an ASCII field and a write icon. Either field may be filled.
	 * When both are, the hex must equal the ASCII text encoded as hex.
	 */
	private EditText et_hex_value_dn;
	private EditText et_ASKII_dn;
	private ImageView iv_down_dn;
	private EditText et_hex_value_ln;
	private EditText et_ASKII_ln;
	private ImageView iv_down_ln;
	/**
	 * The selected item text of these three spinners is copied into broadcast_interval,
	 * connect_interval and uart_band_rate by the listeners set in onCreate.
	 */
	private Spinner sp_broadcast_interval;
	private Spinner sp_connect_interval;
	private Spinner sp_uart_band_rate;
	private ImageView iv_down_interval;
	private EditText et_hex_value_mn;
	private EditText et_ASKII_mn;
	private ImageView iv_down_mn;
	private EditText et_hex_value_sn;
	private EditText et_ASKII_sn;
	private ImageView iv_down_sn;

	/**
	 * These boxes decide which items the confirm button writes and in what order. A direct click
	 * on a write icon ignores them, except for the chain hand-off after the result.
	 */
	private CheckBox cb_dn;
	private CheckBox cb_ln;
	private CheckBox cb_interval;
	private CheckBox cb_mn;
	private CheckBox cb_sn;

	private Button bt_confirm_setting;
	private Button bt_default_setting;

	/**
	 * Kept so onDestroy can unbind exactly the connection passed to bindService.
	 */
	private ServiceConnection sc;
	/**
	 * Set in onServiceConnected. onClick uses it only once FFF1 is non-null, and FFF1 is filled in
	 * that same callback after bleService is set.
	 */
	private BleService bleService;

	private String macAddress;
	private String DeviceName;

	/**
	 * Raw label text from the spinners. The interval case matches these labels as exact strings,
	 * such as "Default" or "100".
	 */
	private String broadcast_interval;
	private String connect_interval;
	private String uart_band_rate;

	/**
	 * Encoded forms placed in the interval frame: one hex digit for each interval and two hex
	 * digits for the UART rate.
	 */
	private String broadcast_interval_bit03;
	private String connect_interval_bit47;
	private String uart_band_rate_byte;

	/**
	 * True only while a confirm chain runs. A finish listener is called only when this flag and
	 * that item's checkbox are both set.
	 */
	private boolean comfirm_flag = false;

	BigInteger decAutoChange;

	/**
	 * Finish listeners of the confirm chain, installed by clickDeviceName, clickLocalName,
	 * clickInterval and clickModelNumber. Serial number has none because it always ends the chain.
	 */
	private DeviceNameSettingFinishListener dnsfl;
	private LocalNameSettingFinishListener lnsfl;
	private IntervalSettingFinishListener isfl;
	private ModelNumberSettingFinishListener mnsfl;

	/**
	 * True from onStart to onStop. It is also cleared early when the user accepts the OADS dialog.
	 */
	public static boolean DeviceSettingActivity_flag = false;

	/**
	 * Static so that code outside this instance can reach the RSSI view. It points at the last
	 * created screen's view until that screen is destroyed.
	 */
	public static TextView tv_rssi;

	/**
	 * OTA icon. Its click starts the two-read version check in onClick.
	 */
	private ImageView iv_OTA;
	/**
	 * ASCII text from the FFF6 read. It is passed as an extra to the OADS screen.
	 */
	private String OAD_Version;

	/**
	 * Warning dialog for OADS. Its own Yes and Cancel buttons dismiss it through this field, so
	 * the field must be set before those buttons can be pressed.
	 */
	private Dialog pdialog;
	/**
	 * Taken from the intent and handed on unchanged to the OADS screen.
	 */
	private String ManufacturerData;
	/**
	 * Intent extra, false when absent. loseFocus uses it to decide whether the inputs and action
	 * views can take focus.
	 */
	private boolean focus_Flag;

	/**
	 * Held so the Cancel and OK handlers of the factory-default dialog can dismiss it.
	 */
	private AlertDialog defaultDialog;

	/**
	 * FFF1 receives command frames, FFF2 is read back for the result, and FFF6 is read for the
	 * version text. All three stay null until the service connects with at least one FFF0 service
	 * present.
	 */
	private BluetoothGattCharacteristic FFF1;
	private BluetoothGattCharacteristic FFF2;
	private BluetoothGattCharacteristic FFF6;

	/**
	 * Converts between hex text, byte arrays and ASCII for every frame built and every response
	 * shown here.
	 */
	private DataConvert dataConvert;

	private ScrollView slv;

	/**
	 * First byte of each frame written to FFF1, one per setting item.
	 */
	private static final String DEFAULT_SETTING_COMMAND = "AF";
	private static final String MODEL_NUMBER_SETTING_COMMAND = "AB";
	private static final String SERIAL_NUMBER_SETTING_COMMAND = "AC";
	private static final String DEVICE_NAME_SETTING_COMMAND = "A1";
	private static final String LOCAL_NAME_SETTING_COMMAND = "AD";
	private static final String INTERVAL_UART_SETTING_COMMAND = "AA";

	/**
	 * Binds the service, reads the intent extras, fills the header and wires the spinners. The
	 * characteristics arrive later, asynchronously, when the binding completes, so clicks made
	 * before that are turned away by the null check in onClick.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_setting);
		// FLAG_TRANSLUCENT_STATUS exists from API 19 onward, hence the strictly-greater test
		// against JELLY_BEAN_MR2 (18).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// Lets the layout draw under a translucent status bar on devices that support the
			// flag.
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		this.dataConvert = new DataConvert();

		// BIND_AUTO_CREATE creates the service if it is not yet running, so the connection
		// callback can arrive even when no other screen started it.
		Intent service = new Intent(this, BleService.class);
		bindService(service, (sc = new ServiceConnection() {
			// Nothing is cleared here, so bleService and the characteristic fields keep their last
			// values after the service disconnects.
			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			// The three service checks run in a fixed order and each overwrites the previous
			// result. serviceFFF0_128_2 wins over serviceFFF0_16, which wins over serviceFFF0.
			// With none present, the characteristic fields stay null and every click is refused.
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bleService = ((BleService.LocalBinder) service).getService();
				if (bleService != null) {
					bleService.print();
					if (bleService.serviceFFF0 != null) {
						FFF1 = bleService
								.obtainCharacterFFF1(bleService.serviceFFF0);
						FFF2 = bleService
								.obtainCharacterFFF2(bleService.serviceFFF0);
						FFF6 = bleService
								.obtainCharacterFFF6(bleService.serviceFFF0);
					}
					if (bleService.serviceFFF0_16 != null) {
						FFF1 = bleService
								.obtainCharacterFFF1(bleService.serviceFFF0_16);
						FFF2 = bleService
								.obtainCharacterFFF2(bleService.serviceFFF0_16);
						FFF6 = bleService
								.obtainCharacterFFF6(bleService.serviceFFF0_16);
					}
					if (bleService.serviceFFF0_128_2 != null) {
						FFF1 = bleService
								.obtainCharacterFFF1(bleService.serviceFFF0_128_2);
						FFF2 = bleService
								.obtainCharacterFFF2(bleService.serviceFFF0_128_2);
						FFF6 = bleService
								.obtainCharacterFFF6(bleService.serviceFFF0_128_2);
					}
				}
			}
		}), BIND_AUTO_CREATE);// 绑定Service

		// The views must be looked up before loseFocus and the setText calls below use them.
		initializeWidget();

		// 接收传入的值
		Intent intent = getIntent();
		focus_Flag = intent.getBooleanExtra("focus_Flag", false);
		macAddress = intent.getStringExtra("macAddress");
		DeviceName = intent.getStringExtra("DeviceName");
		ManufacturerData = intent.getStringExtra("manufacturerData");
		// Called only after the extras are read, so the intent's flag, not the field default,
		// decides focusability.
		loseFocus(focus_Flag);

		// 给相应的控件赋值
		tv_macAddress.setText(macAddress);
		tv_deviceName.setText(DeviceName);

		// 广播间隔Spinner
		sp_broadcast_interval
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// Stores the label text as-is. The interval case compares it with fixed
					// strings, so spinner labels must match those cases character for character.
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						broadcast_interval = parent.getSelectedItem().toString();
						System.out.println("broadcast_interval选择了:"
								+ broadcast_interval);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// 连接间隔Spinner
		sp_connect_interval
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// Same as the broadcast spinner. The stored text is decoded by CInterval or by
					// the "Default" and "Do not change" cases.
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						connect_interval = parent.getSelectedItem().toString();
						System.out.println("connect_interval选择了:"
								+ connect_interval);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// UART波特率Spinner
		sp_uart_band_rate
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// Same pattern. The stored baud text is decoded by UARTInterval or by the
					// "Default" and "Do not change" cases.
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						uart_band_rate = parent.getSelectedItem().toString();
						System.out.println("uart_band_rate选择了:"
								+ uart_band_rate);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * Looks up every view by id and registers this activity as the click handler for the OTA icon,
	 * the five write icons and both buttons. Because tv_rssi is static, this also points it at
	 * this screen's view.
	 */
	private void initializeWidget() {
		slv = findViewById(R.id.scrollView1);
		tv_deviceName = this.findViewById(R.id.tv_1);
		tv_macAddress = this.findViewById(R.id.tv_macAddress_ds);
		tv_rssi = this.findViewById(R.id.tv_RSSI_ds);

		// OAD进入按钮
		iv_OTA = this.findViewById(R.id.iv_deviceSetting_ds);
		// The OTA icon shares onClick with the write icons, so it is also refused until FFF1 is
		// available.
		iv_OTA.setOnClickListener(this);

		cb_dn = findViewById(R.id.cb_dn);
		et_hex_value_dn = this.findViewById(R.id.tv_hex_value_dn);
		et_ASKII_dn = this.findViewById(R.id.tv_ASKII_dn);
		iv_down_dn = this.findViewById(R.id.iv_down_dn);
		iv_down_dn.setOnClickListener(this);

		cb_ln = findViewById(R.id.cb_ln);
		et_hex_value_ln = this.findViewById(R.id.tv_hex_value_ln);
		et_ASKII_ln = this.findViewById(R.id.tv_ASKII_ln);
		iv_down_ln = this.findViewById(R.id.iv_down_ln);
		iv_down_ln.setOnClickListener(this);

		// A single box covers all three spinners, because their values go out together in one
		// frame.
		cb_interval = findViewById(R.id.cn_interval);
		sp_broadcast_interval = this
				.findViewById(R.id.et_broadcast_interval);
		sp_connect_interval = this
				.findViewById(R.id.et_connect_interval);
		sp_uart_band_rate = this
				.findViewById(R.id.et_uart_band_rate);
		iv_down_interval = this
				.findViewById(R.id.iv_down_interval);
		iv_down_interval.setOnClickListener(this);

		cb_mn = findViewById(R.id.cb_mn);
		et_hex_value_mn = this.findViewById(R.id.tv_hex_value_mn);
		et_ASKII_mn = this.findViewById(R.id.tv_ASKII_mn);
		iv_down_mn = this.findViewById(R.id.iv_down_mn);
		iv_down_mn.setOnClickListener(this);

		cb_sn = findViewById(R.id.cn_sn);
		et_hex_value_sn = this.findViewById(R.id.tv_hex_value_sn);
		et_ASKII_sn = this.findViewById(R.id.tv_ASKII_sn);
		iv_down_sn = this.findViewById(R.id.iv_down_sn);
		iv_down_sn.setOnClickListener(this);

		bt_confirm_setting = this
				.findViewById(R.id.bt_confirm_setting);
		bt_default_setting = this.findViewById(R.id.bt_default_setting);
		bt_confirm_setting.setOnClickListener(this);
		bt_default_setting.setOnClickListener(this);
	}

	/**
	 * Passes the flag straight to setFocusable on every input and action view. true makes them
	 * focusable, false stops them taking focus. It is called once, from onCreate.
	 */
	private void loseFocus(boolean focus_Flag) {
		iv_OTA.setFocusable(focus_Flag);
		et_hex_value_dn.setFocusable(focus_Flag);
		et_ASKII_dn.setFocusable(focus_Flag);
		iv_down_dn.setFocusable(focus_Flag);

		et_hex_value_ln.setFocusable(focus_Flag);
		et_ASKII_ln.setFocusable(focus_Flag);
		iv_down_ln.setFocusable(focus_Flag);

		sp_broadcast_interval.setFocusable(focus_Flag);
		sp_connect_interval.setFocusable(focus_Flag);
		sp_uart_band_rate.setFocusable(focus_Flag);
		iv_down_interval.setFocusable(focus_Flag);

		et_hex_value_mn.setFocusable(focus_Flag);
		et_ASKII_mn.setFocusable(focus_Flag);
		iv_down_mn.setFocusable(focus_Flag);

		et_hex_value_sn.setFocusable(focus_Flag);
		et_ASKII_sn.setFocusable(focus_Flag);
		iv_down_sn.setFocusable(focus_Flag);

		bt_confirm_setting.setFocusable(focus_Flag);
		bt_default_setting.setFocusable(focus_Flag);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set while the screen is visible and cleared in onStop.
		DeviceSettingActivity_flag = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		DeviceSettingActivity_flag = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static RSSI view would keep this screen after it is gone. sc is cleared after
		// unbinding so that unbindService is never called twice for the same connection.
		tv_rssi = null;
		if (sc != null) {
			unbindService(sc);
			sc = null;
		}
	}

	/**
	 * Dispatches on the view id. Each write icon checks its input and issues one write. The result
	 * arrives later through the write and read finish listeners set on bleService.
	 */
	@Override
	public void onClick(View v) {
		// Every icon and button here writes to FFF1 or reads FFF6. Both stay null until the
		// service has connected and only exist on a module with the FFF0 service.
		if (FFF1 == null) {
			Toast.makeText(this, "Loading data wait a while please!", Toast.LENGTH_LONG).show();
			return;
		}
		switch (v.getId()) {
		// 读OADS
		case R.id.iv_deviceSetting_ds:
			// First read. The FFF6 response is converted to ASCII text and kept as OAD_Version. An
			// empty result ends the check with a toast, and the second read is never issued.
			bleService.setReadFinishListener(new ReadFinishListener() {
				@Override
				public void ReadRespond(int status, String value,
						BluetoothGattCharacteristic characteristic) {
					OAD_Version = dataConvert.toASCII(value);
					Log.i(TAG, "________OAD_Version_________" + OAD_Version);
					if (TextUtils.isEmpty(OAD_Version)) {
						Toast.makeText(DeviceSettingActivity.this,
								"未读到OAD版本号...", Toast.LENGTH_LONG).show();
					} else {
						// The nested listener is installed before the second read is issued, so
						// the 2a28 response reaches this handler rather than the version handler.
						bleService.setReadFinishListener(new ReadFinishListener() {
									@Override
									public void ReadRespond(
											int status,
											String value,
											BluetoothGattCharacteristic characteristic) {
										// The response is a hex string, so characters 6 to 8 are
										// its fourth byte. A shorter value has none. Only "54" in
										// that byte leads on to the OADS dialog.
										String readRespond = value != null && value.length() >= 8
												? value.substring(6, 8) : "";
										LogUtil.i(TAG, "OADS被点击readRespond："
												+ readRespond);
										if (readRespond.equals("54")) {
											// The dialog is built inside runOnUiThread, so it is
											// created and shown on the UI thread.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													AlertDialog.Builder dialog = new AlertDialog.Builder(
															DeviceSettingActivity.this);
													View dialogView = View
															.inflate(
																	DeviceSettingActivity.this,
																	R.layout.oads_warning_dialog,
																	null);
													Button bt_yes = dialogView
															.findViewById(R.id.bt_yes);
													Button bt_cancel = dialogView
															.findViewById(R.id.bt_cancel);

													bt_cancel
															.setOnClickListener(new View.OnClickListener() {

																@Override
																public void onClick(
																		View clickedView) {
																	// pdialog was set when the dialog was created, so it
																	// refers to this dialog here.
																	pdialog.dismiss();
																}
															});
													bt_yes
															.setOnClickListener(new View.OnClickListener() {

																@Override
																public void onClick(
																		View clickedView) {
																	// Both flags are cleared before the OADS screen
																	// starts. readRSSI_flag is a static of
																	// DeviceConnectActivity. The extras carry the
																	// address, manufacturer data and the version read
																	// above.
																	pdialog.dismiss();
																	DeviceSettingActivity_flag = false;
																	DeviceConnectActivity.readRSSI_flag = false;
																	Intent oadsIntent = new Intent(
																			DeviceSettingActivity.this,
																			OADSActivity.class);
																	oadsIntent
																			.putExtra(
																					"mac",
																					macAddress);
																	oadsIntent
																			.putExtra(
																					"manufacturerData",
																					ManufacturerData);
																	oadsIntent
																			.putExtra(
																					"OAD_Version",
																					OAD_Version);
																	bleService
																			.sampleLog("进入OAD模式");
																	startActivity(oadsIntent);

																}
															});
													dialog.setView(dialogView);
													pdialog = dialog.create();
													pdialog.show();
												}
											});
										} else {
											// Any check byte other than "54", including the empty
											// string used for short responses, ends here with a
											// toast.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															DeviceSettingActivity.this,
															"This device not support OADS...",
															Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								});
						// characteristic_2a28 is a static of DeviceConnectActivity. Its response
						// is examined by the listener installed just above.
						BleService.mBluetoothGatt
								.readCharacteristic(DeviceConnectActivity.characteristic_2a28);
					}

				}
			});

			// Starts the check. The response to this read goes to the version listener set above.
			BleService.mBluetoothGatt.readCharacteristic(FFF6);
			break;

		// 确认按钮Click
		case R.id.bt_confirm_setting:
			// Confirm runs the checked items one after another, in the order device name, local
			// name, interval, model number, serial number. Each item's read response calls its
			// finish listener, and that listener starts the next checked item. comfirm_flag stays
			// true while the chain runs so that those listeners fire. The last step clears it,
			// and serial number, when checked, is always the last step.
			comfirm_flag = true;
			// Only the first checked item is started here. The rest follow through the finish
			// listeners.
			if (cb_dn.isChecked()) {
				clickDeviceName();
			} else if (cb_ln.isChecked()) {
				clickLocalName();
			} else if (cb_interval.isChecked()) {
				clickInterval();
			} else if (cb_mn.isChecked()) {
				clickModelNumber();
			} else if (cb_sn.isChecked()) {
				// Serial number alone: the click issues the write, and the flag is cleared at once
				// because no finish listener follows serial number.
				iv_down_sn.performClick();
				comfirm_flag = false;
			} else {
				// Nothing is checked, so no write is issued and the chain never starts.
				comfirm_flag = false;
			}
			break;

		// 恢复出厂默认按钮Click
		case R.id.bt_default_setting:
			// Nothing is written until OK is pressed. Cancel only closes the dialog.
			AlertDialog.Builder defaultBuilder = new AlertDialog.Builder(this);
			defaultBuilder.setMessage("Confirm Default ?");
			defaultBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							defaultDialog.dismiss();
						}
					});
			defaultBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The frame is command "AF", length "05" and a fixed payload of ten
							// hex digits. 10 / 2 = 5 bytes, which matches the length byte.
							String sendData = DEFAULT_SETTING_COMMAND
									+ "05"
									+ "2429403F22";
							byte[] command = dataConvert.toByteArray(sendData);
							FFF1.setValue(command);
							BleService.mBluetoothGatt.writeCharacteristic(FFF1);
							// On write completion, the result is read from FFF2 and the read
							// listener installed next reports it.
							bleService.setWriteFinishListener(new WriteFinishListener() {
										@Override
										public void WriteRespond(int status,
												String value,
												BluetoothGattCharacteristic characteristic) {
											BleService.mBluetoothGatt
													.readCharacteristic(FFF2);
											bleService
													.setReadFinishListener(new ReadFinishListener() {
														@Override
														public void ReadRespond(
																int status,
																final String readRespond,
																BluetoothGattCharacteristic characteristic) {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	// "800100" is the only response counted as success.
																	// Any other string shows the failure toast.
																	if (readRespond
																			.equals("800100")) {
																		Toast.makeText(
																				DeviceSettingActivity.this,
																				"Setting Success",
																				Toast.LENGTH_LONG)
																				.show();
																	} else {
																		Toast.makeText(
																				DeviceSettingActivity.this,
																				"Setting Faild",
																				Toast.LENGTH_LONG)
																				.show();
																	}

																}
															});
														}
													});
										}
									});
							// The dialog closes at once. The result arrives later as a toast.
							defaultDialog.dismiss();
						}
					});

			defaultDialog = defaultBuilder.create();
			defaultDialog.show();
			break;

		// DeviceName右侧图标的单独点击事件.
		case R.id.iv_down_dn:
			// The checked icon marks a write in progress. Every refusal below and every FFF2
			// result puts back the plain icon.
			iv_down_dn.setImageResource(R.drawable.dswrite_checked);
			String hex_value_dn = et_hex_value_dn.getText().toString().trim();
			String ASKII_value_dn = et_ASKII_dn.getText().toString().trim();

			// Both fields empty: a toast only. None of the three following branches matches, so
			// nothing is sent, no finish listener runs, and a confirm chain stops at this item
			// with comfirm_flag still true.
			if (TextUtils.isEmpty(hex_value_dn)
					&& TextUtils.isEmpty(ASKII_value_dn)) {
				Toast.makeText(this, "Please set data……", Toast.LENGTH_LONG)
						.show();
				iv_down_dn.setImageResource(R.drawable.dswrite);
			}

			// 防止用户只输入Hex而不输入ASKII
			if (!TextUtils.isEmpty(hex_value_dn)
					&& TextUtils.isEmpty(ASKII_value_dn)) {
				// The byte count is the hex length halved by integer division. 36 hex digits (18
				// bytes) pass; 38 digits (19 bytes) are refused and nothing is sent.
				int hex_ASCII_count = hex_value_dn.length();
				int Real_count = hex_ASCII_count / 2;
				if (Real_count > 18) {
					Toast.makeText(this, "Device Name Max 18 Bytes",
							Toast.LENGTH_LONG).show();
					iv_down_dn.setImageResource(R.drawable.dswrite);
					return;
				} else {
					// Frame layout: command, byte count as two uppercase hex digits, then the hex
					// as typed. For example, "414243" has length 6, 6 / 2 = 3, and the frame is
					// "A103414243".
					String sendData = DEVICE_NAME_SETTING_COMMAND
							+ String.format("%02X", hex_ASCII_count / 2)
							+ hex_value_dn;
					byte[] command = dataConvert.toByteArray(sendData);
					FFF1.setValue(command);
					BleService.mBluetoothGatt.writeCharacteristic(FFF1);
					// On write completion, FFF2 is read. Its handler reports the result on the UI
					// thread and, inside a confirm chain, hands over to the next item through
					// dnsfl.
					bleService.setWriteFinishListener(new WriteFinishListener() {
								@Override
								public void WriteRespond(int status,
										String value,
										BluetoothGattCharacteristic characteristic) {
									BleService.mBluetoothGatt.readCharacteristic(FFF2);
									bleService
											.setReadFinishListener(new ReadFinishListener() {
												@Override
												public void ReadRespond(
														int status,
														final String readRespond,
														BluetoothGattCharacteristic characteristic) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (readRespond
																	.equals("800100")) {
																iv_down_dn
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting DeviceName Success",
																		Toast.LENGTH_LONG).show();
															} else {
																iv_down_dn
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting DeviceName Faild",
																		Toast.LENGTH_LONG).show();
															}

															// Runs after both success and failure, so a failed
															// item does not stop the confirm chain.
															if (cb_dn
																	.isChecked()
																	&& comfirm_flag == true) {
																dnsfl
																		.deviceNameSettingFinish();
															}
														}
													});
												}
											});
								}
							});
				}
			}

			// 防止用户只输入ASKII而不输入Hex
			if (TextUtils.isEmpty(hex_value_dn)
					&& !TextUtils.isEmpty(ASKII_value_dn)) {

				// The ASCII text is converted to hex first, so the 18-byte limit counts encoded
				// bytes, not typed characters.
				String asciiHex = dataConvert.ASCIItoHexString(ASKII_value_dn);
				int ASKII_count = asciiHex.length();
				int Real_count = ASKII_count / 2;
				if (Real_count > 18) {
					Toast.makeText(this, "Device Name Max 18 Bytes",
							Toast.LENGTH_LONG).show();
					iv_down_dn.setImageResource(R.drawable.dswrite);
					return;
				} else {
					// Same frame layout as the hex-only branch, built from the converted text. The
					// count is half the converted length.
					String sendData = DEVICE_NAME_SETTING_COMMAND
							+ String.format("%02X", ASKII_count / 2) + asciiHex;
					byte[] command = dataConvert.toByteArray(sendData);
					FFF1.setValue(command);
					BleService.mBluetoothGatt.writeCharacteristic(FFF1);
					bleService.setWriteFinishListener(new WriteFinishListener() {
								@Override
								public void WriteRespond(int status,
										String value,
										BluetoothGattCharacteristic characteristic) {
									BleService.mBluetoothGatt.readCharacteristic(FFF2);
									bleService
											.setReadFinishListener(new ReadFinishListener() {
												@Override
												public void ReadRespond(
														int status,
														final String readRespond,
														BluetoothGattCharacteristic characteristic) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (readRespond
																	.equals("800100")) {
																iv_down_dn
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting DeviceName Success",
																		Toast.LENGTH_LONG).show();
															} else {
																iv_down_dn
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting DeviceName Faild",
																		Toast.LENGTH_LONG).show();
															}

															// Same hand-off as the hex branch. The next checked
															// item starts whether or not this write succeeded.
															if (cb_dn
																	.isChecked()
																	&& comfirm_flag == true) {
																dnsfl
																		.deviceNameSettingFinish();
															}
														}
													});
												}
											});
								}
							});
				}
			}

			// 当Hex与ASKII都有值，只需判断两者是否匹配即可
			if (!TextUtils.isEmpty(hex_value_dn)
					&& !TextUtils.isEmpty(ASKII_value_dn)) {
				String asciiHex = dataConvert.ASCIItoHexString(ASKII_value_dn);
				// The typed hex is upper-cased before the comparison, so lower-case hex digits
				// still match the converted ASCII. A mismatch sends nothing.
				if (!hex_value_dn.toUpperCase().equals(asciiHex)) {
					Toast.makeText(this, "Hex与ASCII不匹配，请重新输入。",
							Toast.LENGTH_LONG).show();
					iv_down_dn.setImageResource(R.drawable.dswrite);
					return;
				} else if (hex_value_dn.toUpperCase().equals(asciiHex)) {
					// When the two fields match, the typed hex is what gets sent, with its byte
					// count limited to 18 as above.
					int hex_ASCII_count = hex_value_dn.length();
					int Real_count = hex_ASCII_count / 2;
					if (Real_count > 18) {
						Toast.makeText(this, "Device Name Max 18 Bytes",
								Toast.LENGTH_LONG).show();
						iv_down_dn.setImageResource(R.drawable.dswrite);
						return;
					} else {
						String sendData = DEVICE_NAME_SETTING_COMMAND
								+ String.format("%02X", hex_ASCII_count / 2)
								+ hex_value_dn;
						byte[] command = dataConvert.toByteArray(sendData);
						FFF1.setValue(command);
						BleService.mBluetoothGatt.writeCharacteristic(FFF1);
						bleService
								.setWriteFinishListener(new WriteFinishListener() {
									@Override
									public void WriteRespond(
											int status,
											String value,
											BluetoothGattCharacteristic characteristic) {
										BleService.mBluetoothGatt.readCharacteristic(FFF2);
										bleService
												.setReadFinishListener(new ReadFinishListener() {
													@Override
													public void ReadRespond(
															int status,
															final String readRespond,
															BluetoothGattCharacteristic characteristic) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if (readRespond
																		.equals("800100")) {
																	iv_down_dn
																			.setImageResource(R.drawable.dswrite);
																	Toast.makeText(
																			DeviceSettingActivity.this,
																			"Setting Success",
																			Toast.LENGTH_LONG)
																			.show();
																} else {
																	iv_down_dn
																			.setImageResource(R.drawable.dswrite);
																	Toast.makeText(
																			DeviceSettingActivity.this,
																			"Setting Faild",
																			Toast.LENGTH_LONG)
																			.show();
																}

																// Chain hand-off, as in the single-field branches.
																if (cb_dn
																		.isChecked()
																		&& comfirm_flag == true) {
																	dnsfl
																			.deviceNameSettingFinish();
																}

															}
														});
													}
												});
									}
								});
					}
				}
			}
			break;

		// 广播名右侧图标的单独点击事件
		case R.id.iv_down_ln:
			// Same three-way check and frame layout as device name, with command "AD" and an
			// 18-byte limit. The result goes on through lnsfl.
			iv_down_ln.setImageResource(R.drawable.dswrite_checked);
			String hex_value_ln = et_hex_value_ln.getText().toString().trim();
			String ASKII_ln = et_ASKII_ln.getText().toString().trim();

			// Both empty: only a toast and icon reset. No branch below sends, so a confirm chain
			// stops here.
			if (TextUtils.isEmpty(hex_value_ln) && TextUtils.isEmpty(ASKII_ln)) {
				Toast.makeText(this, "Please set data……", Toast.LENGTH_LONG)
						.show();
				iv_down_ln.setImageResource(R.drawable.dswrite);
			}

			// 防止用户只输入Hex不输入ASKII
			if (!TextUtils.isEmpty(hex_value_ln)
					&& TextUtils.isEmpty(ASKII_ln)) {
				int hex_ASCII_count = hex_value_ln.length();
				int Real_count = hex_ASCII_count / 2;
				if (Real_count > 18) {
					Toast.makeText(this, "Local Name Max 18 Bytes",
							Toast.LENGTH_LONG).show();
					iv_down_ln.setImageResource(R.drawable.dswrite);
					return;
				} else {
					// For example, hex "4142" has length 4, 4 / 2 = 2, and the frame is
					// "AD024142".
					String sendData = LOCAL_NAME_SETTING_COMMAND
							+ String.format("%02X", hex_ASCII_count / 2)
							+ hex_value_ln;
					byte[] command = dataConvert.toByteArray(sendData);
					FFF1.setValue(command);
					BleService.mBluetoothGatt.writeCharacteristic(FFF1);
					bleService.setWriteFinishListener(new WriteFinishListener() {
								@Override
								public void WriteRespond(int status,
										String value,
										BluetoothGattCharacteristic characteristic) {
									BleService.mBluetoothGatt.readCharacteristic(FFF2);
									bleService
											.setReadFinishListener(new ReadFinishListener() {
												@Override
												public void ReadRespond(
														int status,
														final String readRespond,
														BluetoothGattCharacteristic characteristic) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// This result check also tests for empty text before
															// comparing with "800100". An empty response counts
															// as failure.
															if (!TextUtils
																	.isEmpty(readRespond)
																	&& readRespond
																			.equals("800100")) {
																iv_down_ln
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting LocalName Success",
																		Toast.LENGTH_LONG).show();
															} else {
																iv_down_ln
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting LocalName Faild",
																		Toast.LENGTH_LONG).show();
															}

															// Hands on to the next checked item through lnsfl,
															// whatever the result.
															if (cb_ln
																	.isChecked()
																	&& comfirm_flag == true) {
																lnsfl
																		.localNameSettingFinish();
															}
														}
													});
												}
											});
								}
							});
				}
			}

			// 防止用户只输入ASKII不输入Hex
			if (TextUtils.isEmpty(hex_value_ln)
					&& !TextUtils.isEmpty(ASKII_ln)) {
				// ASCII only: converted to hex first. The limit applies to the converted byte
				// count.
				String asciiHex = dataConvert.ASCIItoHexString(ASKII_ln);
				int ASKII_count = asciiHex.length();
				int Real_count = ASKII_count / 2;
				if (Real_count > 18) {
					Toast.makeText(this, "Local Name Max 18 Bytes",
							Toast.LENGTH_LONG).show();
					iv_down_ln.setImageResource(R.drawable.dswrite);
					return;
				} else {
					String sendData = LOCAL_NAME_SETTING_COMMAND
							+ String.format("%02X", ASKII_count / 2) + asciiHex;
					byte[] command = dataConvert.toByteArray(sendData);
					FFF1.setValue(command);
					BleService.mBluetoothGatt.writeCharacteristic(FFF1);
					bleService.setWriteFinishListener(new WriteFinishListener() {
								@Override
								public void WriteRespond(int status,
										String value,
										BluetoothGattCharacteristic characteristic) {
									BleService.mBluetoothGatt.readCharacteristic(FFF2);
									bleService
											.setReadFinishListener(new ReadFinishListener() {
												@Override
												public void ReadRespond(
														int status,
														final String readRespond,
														BluetoothGattCharacteristic characteristic) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (!TextUtils
																	.isEmpty(readRespond)
																	&& readRespond
																			.equals("800100")) {
																iv_down_ln
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting  LocalName Success",
																		Toast.LENGTH_LONG).show();
															} else {
																iv_down_ln
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting LocalName Faild",
																		Toast.LENGTH_LONG).show();
															}

															if (cb_ln
																	.isChecked()
																	&& comfirm_flag == true) {
																lnsfl
																		.localNameSettingFinish();
															}
														}
													});
												}
											});
								}
							});
				}
			}

			// 当Hex与ASKII都有值，只需判断两者是否匹配即可
			if (!TextUtils.isEmpty(hex_value_ln)
					&& !TextUtils.isEmpty(ASKII_ln)) {
				String asciiHex = dataConvert.ASCIItoHexString(ASKII_ln);

				// Upper-cased typed hex must equal the converted ASCII, or nothing is sent.
				if (!hex_value_ln.toUpperCase().equals(asciiHex)) {
					Toast.makeText(this, "Hex与ASCII不匹配，请重新输入。",
							Toast.LENGTH_LONG).show();
					iv_down_ln.setImageResource(R.drawable.dswrite);
					return;
				} else if (hex_value_ln.toUpperCase().equals(asciiHex)) {
					int hex_ASCII_count = hex_value_ln.length();
					int Real_count = hex_ASCII_count / 2;
					if (Real_count > 18) {
						Toast.makeText(this, "Local Name Max 18 Bytes",
								Toast.LENGTH_LONG).show();
						iv_down_ln.setImageResource(R.drawable.dswrite);
						return;
					} else {
						String sendData = LOCAL_NAME_SETTING_COMMAND
								+ String.format("%02X", hex_ASCII_count / 2)
								+ hex_value_ln;
						byte[] command = dataConvert.toByteArray(sendData);
						FFF1.setValue(command);
						BleService.mBluetoothGatt.writeCharacteristic(FFF1);
						bleService
								.setWriteFinishListener(new WriteFinishListener() {
									@Override
									public void WriteRespond(
											int status,
											String value,
											BluetoothGattCharacteristic characteristic) {
										BleService.mBluetoothGatt.readCharacteristic(FFF2);
										bleService
												.setReadFinishListener(new ReadFinishListener() {
													@Override
													public void ReadRespond(
															int status,
															final String readRespond,
															BluetoothGattCharacteristic characteristic) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if (readRespond
																		.equals("800100")) {
																	iv_down_ln
																			.setImageResource(R.drawable.dswrite);
																	Toast.makeText(
																			DeviceSettingActivity.this,
																			"Setting LocalName Success",
																			Toast.LENGTH_LONG)
																			.show();
																} else {
																	iv_down_ln
																			.setImageResource(R.drawable.dswrite);
																	Toast.makeText(
																			DeviceSettingActivity.this,
																			"Setting LocalName Faild",
																			Toast.LENGTH_LONG)
																			.show();
																}

																// Chain hand-off to the interval, model number or
																// serial number step.
																if (cb_ln
																		.isChecked()
																		&& comfirm_flag == true) {
																	lnsfl
																			.localNameSettingFinish();
																}
															}
														});
													}
												});
									}
								});
					}
				}
			}
			break;

		// 间隔右侧图标的单独点击事件
		case R.id.iv_down_interval: {
			// All three spinner values go out together in one two-byte payload, so this icon
			// always writes them as a set.
			iv_down_interval.setImageResource(R.drawable.dswrite_checked);
			// "Default" maps to digit 0 and the "Do not change" label to F. Any other label is
			// decoded by BInterval.
			switch (broadcast_interval) {
			case "Default":
				broadcast_interval_bit03 = "0";
				break;
			case "Do not change the broadcast interval":
				broadcast_interval_bit03 = "F";
				break;
			default:
				BInterval(broadcast_interval);
				break;
			}
			// Same mapping for the connect interval. Other labels go to CInterval.
			switch (connect_interval) {
			case "Default":
				connect_interval_bit47 = "0";
				break;
			case "Do not change the connect interval":
				connect_interval_bit47 = "F";
				break;
			default:
				CInterval(connect_interval);
				break;
			}
			// The UART rate takes a whole byte: "00" for default, "FF" for no change, otherwise
			// the code from UARTInterval.
			switch (uart_band_rate) {
			case "Default":
				uart_band_rate_byte = "00";
				break;
			case "Do not change the UART Baud interval":
				uart_band_rate_byte = "FF";
				break;
			default:
				UARTInterval(uart_band_rate);
				break;
			}
			// Payload byte one is the connect digit followed by the broadcast digit; byte two is
			// the UART code. Example: broadcast "100" gives 3, connect "Default" gives 0 and UART
			// "9600" gives 02, so the frame is "AA020302".
			String sendData = INTERVAL_UART_SETTING_COMMAND + "02"
					+ connect_interval_bit47 + broadcast_interval_bit03
					+ uart_band_rate_byte;
			byte[] command = dataConvert.toByteArray(sendData);
			FFF1.setValue(command);
			BleService.mBluetoothGatt.writeCharacteristic(FFF1);
			// On write completion FFF2 is read. This case has no input check, so a write is always
			// issued once FFF1 exists.
			bleService.setWriteFinishListener(new WriteFinishListener() {
				@Override
				public void WriteRespond(int status, String value,
						BluetoothGattCharacteristic characteristic) {
					BleService.mBluetoothGatt.readCharacteristic(FFF2);
					bleService.setReadFinishListener(new ReadFinishListener() {
						@Override
						public void ReadRespond(int status,
								final String readRespond,
								BluetoothGattCharacteristic characteristic) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (readRespond.equals("800100")) {
										iv_down_interval
												.setImageResource(R.drawable.dswrite);
										Toast.makeText(
												DeviceSettingActivity.this,
												"Setting Interval Success", Toast.LENGTH_LONG)
												.show();
									} else {
										iv_down_interval
												.setImageResource(R.drawable.dswrite);
										Toast.makeText(
												DeviceSettingActivity.this,
												"Setting Interval Faild", Toast.LENGTH_LONG)
												.show();
									}

									// Passes to isfl only inside a confirm chain with the interval
									// box ticked. This happens on failure as well as success.
									if (cb_interval.isChecked()
											&& comfirm_flag == true) {
										isfl.intervalSettingFinish();
									}
								}
							});
						}
					});
				}
			});
			break;
		}

		// MN右侧图标的单独点击事件
		case R.id.iv_down_mn:
			// Same three-way check and frame as device name, with command "AB" and at most 8
			// bytes. The result goes on through mnsfl.
			iv_down_mn.setImageResource(R.drawable.dswrite_checked);
			String hex_value_mn = et_hex_value_mn.getText().toString().trim();
			String ASKII_value_mn = et_ASKII_mn.getText().toString().trim();
			// Both empty: toast only, nothing sent, and a confirm chain stops here.
			if (TextUtils.isEmpty(hex_value_mn)
					&& TextUtils.isEmpty(ASKII_value_mn)) {
				Toast.makeText(this, "Please set data……", Toast.LENGTH_LONG)
						.show();
				iv_down_mn.setImageResource(R.drawable.dswrite);
			}
			// 防止用户只输入Hex而不输入ASKII
			if (!TextUtils.isEmpty(hex_value_mn)
					&& TextUtils.isEmpty(ASKII_value_mn)) {
				int hex_ASCII_count = hex_value_mn.length();
				int Real_count = hex_ASCII_count / 2;
				// Integer halving: 16 hex digits (8 bytes) pass, 18 digits are refused.
				if (Real_count > 8) {
					Toast.makeText(this, "Model Number Max 8 Bytes",
							Toast.LENGTH_LONG).show();
					iv_down_mn.setImageResource(R.drawable.dswrite);
					return;
				} else {
					// For example, hex "3132" has length 4 and gives the frame "AB023132".
					String sendData = MODEL_NUMBER_SETTING_COMMAND
							+ String.format("%02X", hex_ASCII_count / 2)
							+ hex_value_mn;
					byte[] command = dataConvert.toByteArray(sendData);
					FFF1.setValue(command);
					BleService.mBluetoothGatt.writeCharacteristic(FFF1);
					bleService.setWriteFinishListener(new WriteFinishListener() {
								@Override
								public void WriteRespond(int status,
										String value,
										BluetoothGattCharacteristic characteristic) {
									BleService.mBluetoothGatt.readCharacteristic(FFF2);
									bleService
											.setReadFinishListener(new ReadFinishListener() {
												@Override
												public void ReadRespond(
														int status,
														final String readRespond,
														BluetoothGattCharacteristic characteristic) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (readRespond
																	.equals("800100")) {
																iv_down_mn
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting ModelNumber Success",
																		Toast.LENGTH_LONG).show();
															} else {
																iv_down_mn
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting ModelNumber Faild",
																		Toast.LENGTH_LONG).show();
															}

															// mnsfl moves the confirm chain on to serial number
															// or ends it.
															if (cb_mn
																	.isChecked()
																	&& comfirm_flag == true) {
																mnsfl
																		.modelNumberSettingFinish();
															}
														}
													});
												}
											});
								}
							});
				}
			}

			// 防止用户只输入ASKII而不输入Hex
			if (TextUtils.isEmpty(hex_value_mn)
					&& !TextUtils.isEmpty(ASKII_value_mn)) {
				// ASCII only: converted to hex, then limited to 8 encoded bytes.
				String asciiHex = dataConvert.ASCIItoHexString(ASKII_value_mn);
				int ASKII_count = asciiHex.length();
				int Real_count = ASKII_count / 2;
				if (Real_count > 8) {
					Toast.makeText(this, "Model Number Max 8 Bytes",
							Toast.LENGTH_LONG).show();
					iv_down_mn.setImageResource(R.drawable.dswrite);
					return;
				} else {
					String sendData = MODEL_NUMBER_SETTING_COMMAND
							+ String.format("%02X", ASKII_count / 2) + asciiHex;
					byte[] command = dataConvert.toByteArray(sendData);
					FFF1.setValue(command);
					BleService.mBluetoothGatt.writeCharacteristic(FFF1);
					bleService.setWriteFinishListener(new WriteFinishListener() {
								@Override
								public void WriteRespond(int status,
										String value,
										BluetoothGattCharacteristic characteristic) {
									BleService.mBluetoothGatt.readCharacteristic(FFF2);
									bleService
											.setReadFinishListener(new ReadFinishListener() {
												@Override
												public void ReadRespond(
														int status,
														final String readRespond,
														BluetoothGattCharacteristic characteristic) {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (readRespond
																	.equals("800100")) {
																iv_down_mn
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting ModelNumber Success",
																		Toast.LENGTH_LONG).show();
															} else {
																iv_down_mn
																		.setImageResource(R.drawable.dswrite);
																Toast.makeText(
																		DeviceSettingActivity.this,
																		"Setting ModelNumber Faild",
																		Toast.LENGTH_LONG).show();
															}

															if (cb_mn
																	.isChecked()
																	&& comfirm_flag == true) {
																mnsfl
																		.modelNumberSettingFinish();
															}
														}
													});
												}
											});
								}
							});
				}
			}

			// 当Hex与ASKII都有值，只需判断两者是否匹配即可
			if (!TextUtils.isEmpty(hex_value_mn)
					&& !TextUtils.isEmpty(ASKII_value_mn)) {
				String asciiHex = dataConvert.ASCIItoHexString(ASKII_value_mn);
				// A mismatch between upper-cased hex and converted ASCII sends nothing.
				if (!hex_value_mn.toUpperCase().equals(asciiHex)) {
					Toast.makeText(this, "Hex与ASCII不匹配，请重新输入。",
							Toast.LENGTH_LONG).show();
					iv_down_mn.setImageResource(R.drawable.dswrite);
					return;
				} else if (hex_value_mn.toUpperCase().equals(asciiHex)) {
					int hex_ASCII_count = hex_value_mn.length();
					int Real_count = hex_ASCII_count / 2;
					if (Real_count > 8) {
						Toast.makeText(this, "Model Number Max 8 Bytes",
								Toast.LENGTH_LONG).show();
						iv_down_mn.setImageResource(R.drawable.dswrite);
						return;
					} else {
						String sendData = MODEL_NUMBER_SETTING_COMMAND
								+ String.format("%02X", hex_ASCII_count / 2)
								+ hex_value_mn;
						byte[] command = dataConvert.toByteArray(sendData);
						FFF1.setValue(command);
						BleService.mBluetoothGatt.writeCharacteristic(FFF1);
						bleService
								.setWriteFinishListener(new WriteFinishListener() {
									@Override
									public void WriteRespond(
											int status,
											String value,
											BluetoothGattCharacteristic characteristic) {
										BleService.mBluetoothGatt.readCharacteristic(FFF2);
										bleService
												.setReadFinishListener(new ReadFinishListener() {
													@Override
													public void ReadRespond(
															int status,
															final String readRespond,
															BluetoothGattCharacteristic characteristic) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if (readRespond
																		.equals("800100")) {
																	iv_down_mn
																			.setImageResource(R.drawable.dswrite);
																	Toast.makeText(
																			DeviceSettingActivity.this,
																			"Setting ModelNumber Success",
																			Toast.LENGTH_LONG)
																			.show();
																} else {
																	iv_down_mn
																			.setImageResource(R.drawable.dswrite);
																	Toast.makeText(
																			DeviceSettingActivity.this,
																			"Setting ModelNumber Faild",
																			Toast.LENGTH_LONG)
																			.show();
																}

																if (cb_mn
																		.isChecked()
																		&& comfirm_flag == true) {
																	mnsfl
																			.modelNumberSettingFinish();
																}
															}
														});
													}
												});
									}
								});
					}
				}
			}
			break;
		// 右侧SN右侧图标的单独点击事件
		case R.id.iv_down_sn:
			// Same check and frame as model number, with command "AC" and 8 bytes. Unlike the
			// other items it calls no finish listener, because serial number ends every confirm
			// chain.
			iv_down_sn.setImageResource(R.drawable.dswrite_checked);
			String hex_value_sn = et_hex_value_sn.getText().toString().trim();
			String ASKII_value_sn = et_ASKII_sn.getText().toString().trim();
			// Both empty: toast and icon reset only.
			if (TextUtils.isEmpty(hex_value_sn)
					&& TextUtils.isEmpty(ASKII_value_sn)) {
				Toast.makeText(this, "Please set data……", Toast.LENGTH_LONG)
						.show();
				iv_down_sn.setImageResource(R.drawable.dswrite);
			}
			// 防止用户只输入Hex而不输入ASKII
			if (!TextUtils.isEmpty(hex_value_sn)
					&& TextUtils.isEmpty(ASKII_value_sn)) {
				int hex_ASCII_count = hex_value_sn.length();
				int Real_count = hex_ASCII_count / 2;
				if (Real_count > 8) {
					Toast.makeText(this, "Serial Number 8 Bytes",
							Toast.LENGTH_LONG).show();
					iv_down_sn.setImageResource(R.drawable.dswrite);
					return;
				} else {
					// For example, hex "01020304" has length 8, 8 / 2 = 4, and the frame is
					// "AC0401020304".
					String sendData = SERIAL_NUMBER_SETTING_COMMAND
							+ String.format("%02X", hex_ASCII_count / 2)
							+ hex_value_sn;
					byte[] command = dataConvert.toByteArray(sendData);
					FFF1.setValue(command);
					BleService.mBluetoothGatt.writeCharacteristic(FFF1);
					bleService.setWriteFinishListener(new WriteFinishListener() {
						@Override
						public void WriteRespond(int status, String value,
								BluetoothGattCharacteristic characteristic) {
							BleService.mBluetoothGatt.readCharacteristic(FFF2);
							bleService
									.setReadFinishListener(new ReadFinishListener() {
										@Override
										public void ReadRespond(
												int status,
												final String readRespond,
												BluetoothGattCharacteristic characteristic) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// Result check only. No chain hand-off follows,
													// because comfirm_flag is cleared by the caller as
													// soon as this click has issued its write.
													if (readRespond
															.equals("800100")) {
														iv_down_sn
																.setImageResource(R.drawable.dswrite);
														Toast.makeText(
																DeviceSettingActivity.this,
																"Setting Success",
																Toast.LENGTH_LONG).show();
													} else {
														iv_down_sn
																.setImageResource(R.drawable.dswrite);
														Toast.makeText(
																DeviceSettingActivity.this,
																"Setting Faild",
																Toast.LENGTH_LONG).show();
													}
												}
											});
										}
									});
						}
					});
				}
			}

			// 防止用户只输入ASKII而不输入Hex
			if (TextUtils.isEmpty(hex_value_sn)
					&& !TextUtils.isEmpty(ASKII_value_sn)) {
				// ASCII only: converted to hex, then limited to 8 encoded bytes as in the hex-only
				// branch.
				String asciiHex = dataConvert.ASCIItoHexString(ASKII_value_sn);
				int ASKII_count = asciiHex.length();
				int Real_count = ASKII_count / 2;
				if (Real_count > 8) {
					Toast.makeText(this, "Serial Number Max 8 Bytes",
							Toast.LENGTH_LONG).show();
					iv_down_sn.setImageResource(R.drawable.dswrite);
					return;
				} else {
					String sendData = SERIAL_NUMBER_SETTING_COMMAND
							+ String.format("%02X", ASKII_count / 2) + asciiHex;
					byte[] command = dataConvert.toByteArray(sendData);
					FFF1.setValue(command);
					BleService.mBluetoothGatt.writeCharacteristic(FFF1);
					bleService.setWriteFinishListener(new WriteFinishListener() {
						@Override
						public void WriteRespond(int status, String value,
								BluetoothGattCharacteristic characteristic) {
							BleService.mBluetoothGatt.readCharacteristic(FFF2);
							bleService
									.setReadFinishListener(new ReadFinishListener() {
										@Override
										public void ReadRespond(
												int status,
												final String readRespond,
												BluetoothGattCharacteristic characteristic) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (readRespond
															.equals("800100")) {
														iv_down_sn
																.setImageResource(R.drawable.dswrite);
														Toast.makeText(
																DeviceSettingActivity.this,
																"Setting Success",
																Toast.LENGTH_LONG).show();
													} else {
														iv_down_sn
																.setImageResource(R.drawable.dswrite);
														Toast.makeText(
																DeviceSettingActivity.this,
																"Setting Faild",
																Toast.LENGTH_LONG).show();
													}
												}
											});
										}
									});
						}
					});
				}
			}

			// 当Hex与ASKII都有值，只需判断两者是否匹配即可
			if (!TextUtils.isEmpty(hex_value_sn)
					&& !TextUtils.isEmpty(ASKII_value_sn)) {
				String asciiHex = dataConvert.ASCIItoHexString(ASKII_value_sn);
				// A mismatch sends nothing. A match sends the typed hex.
				if (!hex_value_sn.toUpperCase().equals(asciiHex)) {
					Toast.makeText(this, "Hex与ASCII不匹配，请重新输入。",
							Toast.LENGTH_LONG).show();
					iv_down_sn.setImageResource(R.drawable.dswrite);
					return;
				} else if (hex_value_sn.toUpperCase().equals(asciiHex)) {
					int hex_ASCII_count = hex_value_sn.length();
					int Real_count = hex_ASCII_count / 2;
					if (Real_count > 8) {
						Toast.makeText(this, "Serial Number Max 8 Bytes",
								Toast.LENGTH_LONG).show();
						iv_down_sn.setImageResource(R.drawable.dswrite);
						return;
					} else {
						String sendData = SERIAL_NUMBER_SETTING_COMMAND
								+ String.format("%02X", hex_ASCII_count / 2)
								+ hex_value_sn;
						byte[] command = dataConvert.toByteArray(sendData);
						FFF1.setValue(command);
						BleService.mBluetoothGatt.writeCharacteristic(FFF1);
						bleService
								.setWriteFinishListener(new WriteFinishListener() {
									@Override
									public void WriteRespond(
											int status,
											String value,
											BluetoothGattCharacteristic characteristic) {
										BleService.mBluetoothGatt.readCharacteristic(FFF2);
										bleService
												.setReadFinishListener(new ReadFinishListener() {
													@Override
													public void ReadRespond(
															int status,
															final String readRespond,
															BluetoothGattCharacteristic characteristic) {
														runOnUiThread(new Runnable() {
															@Override
															public void run() {
																if (readRespond
																		.equals("800100")) {
																	iv_down_sn
																			.setImageResource(R.drawable.dswrite);
																	Toast.makeText(
																			DeviceSettingActivity.this,
																			"Setting Success",
																			Toast.LENGTH_LONG)
																			.show();
																} else {
																	iv_down_sn
																			.setImageResource(R.drawable.dswrite);
																	Toast.makeText(
																			DeviceSettingActivity.this,
																			"Setting Faild",
																			Toast.LENGTH_LONG)
																			.show();
																}
															}
														});
													}
												});
									}
								});
					}
				}
			}
		}
	}

	/**
	 * performClick runs the device-name case of onClick synchronously, so the write has been
	 * issued when this returns. The finish listener is then set in the same UI-thread call, before
	 * any posted result handler can call it. The listener starts the next checked item in the
	 * fixed order, or clears comfirm_flag when none is left.
	 */
	private void clickDeviceName() {
		iv_down_dn.performClick();
		setDeviceNameSettingFinishListener(new DeviceNameSettingFinishListener() {
			@Override
			public void deviceNameSettingFinish() {
				if (cb_ln.isChecked()) {
					clickLocalName();
				} else if (cb_interval.isChecked()) {
					clickInterval();
				} else if (cb_mn.isChecked()) {
					clickModelNumber();
				} else if (cb_sn.isChecked()) {
					// Serial number is started by its click and calls no finish listener, so the
					// flag is cleared right after its write is issued.
					iv_down_sn.performClick();
					comfirm_flag = false;
				} else {
					comfirm_flag = false;
				}
			}
		});
	}

	/**
	 * Same pattern for local name. The listener only looks at items after it in the order, since
	 * device name has already run.
	 */
	private void clickLocalName() {
		iv_down_ln.performClick();
		setLocalNameSettingFinishListener(new LocalNameSettingFinishListener() {
			@Override
			public void localNameSettingFinish() {
				if (cb_interval.isChecked()) {
					clickInterval();
				} else if (cb_mn.isChecked()) {
					clickModelNumber();
				} else if (cb_sn.isChecked()) {
					iv_down_sn.performClick();
					comfirm_flag = false;
				} else {
					comfirm_flag = false;
				}
			}
		});
	}

	/**
	 * Interval step. It issues its write at once and then continues with model number or serial
	 * number, or clears comfirm_flag.
	 */
	private void clickInterval() {
		iv_down_interval.performClick();
		setIntervalSettingFinishListener(new IntervalSettingFinishListener() {
			@Override
			public void intervalSettingFinish() {
				if (cb_mn.isChecked()) {
					clickModelNumber();
				} else if (cb_sn.isChecked()) {
					iv_down_sn.performClick();
					comfirm_flag = false;
				} else {
					comfirm_flag = false;
				}
			}
		});
	}

	/**
	 * Last chained step before serial number. The listener clears comfirm_flag whether or not
	 * serial number is checked, because the serial case calls no finish listener.
	 */
	private void clickModelNumber() {
		iv_down_mn.performClick();
		setModelNumberSettingFinishListener(new ModelNumberSettingFinishListener() {
			@Override
			public void modelNumberSettingFinish() {
				if (cb_sn.isChecked()) {
					iv_down_sn.performClick();
				}
				comfirm_flag = false;
			}
		});
	}

	/**
	 * 广播间隔解码
	 */
	private void BInterval(String interval) {
		// Maps the broadcast label to one hex digit, from "30" to 1 through "10000" to 9. An
		// unlisted label leaves broadcast_interval_bit03 at its previous value. The digit becomes
		// the low half of payload byte one.
		switch (interval) {
		case "30":
			broadcast_interval_bit03 = "1";
			break;
		case "50":
			broadcast_interval_bit03 = "2";
			break;
		case "100":
			broadcast_interval_bit03 = "3";
			break;
		case "200":
			broadcast_interval_bit03 = "4";
			break;
		case "500":
			broadcast_interval_bit03 = "5";
			break;
		case "1000":
			broadcast_interval_bit03 = "6";
			break;
		case "2000":
			broadcast_interval_bit03 = "7";
			break;
		case "4000":
			broadcast_interval_bit03 = "8";
			break;
		case "10000":
			broadcast_interval_bit03 = "9";
			break;

		default:
			break;
		}
	}

	/**
	 * 连接间隔解码
	 */
	private void CInterval(String connect_interval) {
		// Same table for the connect interval. The digit becomes the high half of payload byte
		// one.
		switch (connect_interval) {
		case "30":
			connect_interval_bit47 = "1";
			break;
		case "50":
			connect_interval_bit47 = "2";
			break;
		case "100":
			connect_interval_bit47 = "3";
			break;
		case "200":
			connect_interval_bit47 = "4";
			break;
		case "500":
			connect_interval_bit47 = "5";
			break;
		case "1000":
			connect_interval_bit47 = "6";
			break;
		case "2000":
			connect_interval_bit47 = "7";
			break;
		case "4000":
			connect_interval_bit47 = "8";
			break;
		case "10000":
			connect_interval_bit47 = "9";
			break;

		default:
			break;
		}
	}

	/**
	 * UART间隔解码
	 */
	private void UARTInterval(String uart_interval) {
		// Maps baud labels from "4800" to "230400" onto codes 01 to 07. With no default branch, an
		// unlisted label leaves uart_band_rate_byte at its previous value.
		switch (uart_interval) {
		case "4800":
			uart_band_rate_byte = "01";
			break;
		case "9600":
			uart_band_rate_byte = "02";
			break;
		case "19200":
			uart_band_rate_byte = "03";
			break;
		case "38400":
			uart_band_rate_byte = "04";
			break;
		case "57600":
			uart_band_rate_byte = "05";
			break;
		case "115200":
			uart_band_rate_byte = "06";
			break;
		case "230400":
			uart_band_rate_byte = "07";
			break;
		}
	}

	/**
	 * Each setter holds a single listener. A later call replaces the earlier one, so only the
	 * listener from the most recent chain step is notified.
	 */
	private void setDeviceNameSettingFinishListener(
			DeviceNameSettingFinishListener dnsfl) {
		this.dnsfl = dnsfl;
	}

	private void setLocalNameSettingFinishListener(
			LocalNameSettingFinishListener lnsfl) {
		this.lnsfl = lnsfl;
	}

	private void setIntervalSettingFinishListener(
			IntervalSettingFinishListener isfl) {
		this.isfl = isfl;
	}

	private void setModelNumberSettingFinishListener(
			ModelNumberSettingFinishListener mnsfl) {
		this.mnsfl = mnsfl;
	}
}
