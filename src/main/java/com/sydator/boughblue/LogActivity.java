/*
 * Shows the log entries that BleService keeps in a paged list, and lets the user clear them or
 * write them to a text file on external storage. onCreate binds to BleService. When the connection
 * arrives, the activity sets the service's addSize to 0 and refills the static logListEnd from
 * initValue(pageSize). It then adds a "more" footer and attaches the service's logAdapter. Tapping
 * the footer starts a thread that sleeps three seconds, asks the service for another page, then
 * posts pageType to the handler, which refreshes the adapter on the main thread and restores the
 * footer. Button clicks do nothing until the service is connected.
 */
package com.sydator.boughblue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydator.boughblue.domain.LogContent;
import com.sydator.boughblue.service.BleService;
import com.sydator.boughblue.ui.MyListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LogActivity extends Activity implements OnClickListener {
	private MyListView logList;
	private Button bt_clear;
	private Button bt_save;
	/**
	 * Number of entries requested per page, both for the first fill in onServiceConnected and for
	 * each footer load.
	 */
	private int pageSize = 20;
	private BleService bleService;
	private TextView moreTextView;
	private LinearLayout loadProgressBar;
	/**
	 * Message code posted by the loading thread; handleMessage acts only on this value.
	 */
	private final int pageType = 1;
	/**
	 * Buffer reused across saves; onClick empties it before each save so earlier text is not
	 * written again.
	 */
	private StringBuffer sb = new StringBuffer();
	/**
	 * Built on the main thread with its looper, so handleMessage runs there and may touch views;
	 * the loading thread only posts to it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == pageType) {
				// moreTextView and loadProgressBar exist only after addPageMore ran in
				// onServiceConnected, which happens before the footer can be tapped.
				bleService.logAdapter.notifyDataSetChanged();
				logList.onRefreshComplete();
				moreTextView.setVisibility(View.VISIBLE);
				loadProgressBar.setVisibility(View.GONE);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
		// FLAG_TRANSLUCENT_STATUS exists from API 19, the first level above JELLY_BEAN_MR2.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		initWidget();
		Intent intent = new Intent(LogActivity.this, BleService.class);
		// Nothing is listed until sc receives the service; until then bleService stays null.
		bindService(intent, sc, BIND_AUTO_CREATE);
	}

	public void initWidget() {
		logList = findViewById(R.id.list_log);
		bt_clear = findViewById(R.id.bt_clear);
		bt_save = findViewById(R.id.bt_save);

		bt_clear.setOnClickListener(this);
		bt_save.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// sc is set to null after unbinding so a repeated call does not unbind twice.
		if (sc != null) {
			unbindService(sc);
			sc = null;
		}
	}

	@Override
	public void onClick(View clickedView) {
		// Both buttons need the service, which connects after onCreate.
		if (bleService == null) {
			return;
		}
		switch (clickedView.getId()) {
		case R.id.bt_clear:
			// Both static lists are emptied: logList is what save writes, logListEnd is the list
			// refilled in onServiceConnected; the adapter is then told to redraw.
			BleService.logList.clear();
			BleService.logListEnd.clear();
			bleService.logAdapter.notifyDataSetChanged();
			break;
		case R.id.bt_save:
			// Each entry is written as time, CRLF, content, then "\r\r\n". Each save starts empty.
			sb.setLength(0);
			// An empty log skips the loop, but save still runs and writes an empty file.
			if (BleService.logList.size() != 0) {
				for (int i = 0; i < BleService.logList.size(); i++) {
					LogContent temp = BleService.logList.get(i);
					sb.append(temp.getTime() + "\r\n" + temp.getContent()
							+ "\r\r\n");
				}
			}
			// On failure save has already shown its own toast, so the success toast is skipped.
			if (!this.save(sb.toString())) {
				break;
			}
			Toast.makeText(
					this,
					"保存完毕"
							+ "路径："
							+ Environment.getExternalStorageDirectory()
									+ "/BoughBlue", Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Writes only when external storage is mounted, creating the folder first. Errors are printed
	 * and shown, not rethrown, and the stream is closed in finally. Returns whether it was written.
	 */
	private boolean save(String data) {
		boolean written = false;
		FileOutputStream fos = null;
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File rootFile = Environment.getExternalStorageDirectory();
				// The folder is the BoughBlue directory under the external storage root, the same
				// path the success toast shows.
				File saveFile = new File(rootFile + "/BoughBlue");
				if (!saveFile.exists()) {
					saveFile.mkdirs();
				}

				// The file name is the service's formatDate2 text followed by "Log.txt", so each
				// save opens a new file unless two saves get the same formatted time.
				String nowTime = bleService.formatDate2();
				fos = new FileOutputStream(saveFile + "/" + nowTime + "Log.txt");
				fos.write(data.getBytes());
				fos.flush();
				// Set only after write and flush succeed; an exception on either leaves it false.
				written = true;
			} else {
				Toast.makeText(this, "sdcard不存在，请检查", Toast.LENGTH_LONG).show();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "保存失败", Toast.LENGTH_LONG).show();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return written;
	}

	/**
	 * Builds the footer from list_page_load and wires the "more" label. It is called before
	 * setAdapter in onServiceConnected, so the footer is already in place when the list is first
	 * drawn.
	 */
	private void addPageMore() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.list_page_load, null);
		moreTextView = view.findViewById(R.id.more_id);
		loadProgressBar = view.findViewById(R.id.load_id);
		moreTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View moreView) {
				moreTextView.setVisibility(View.GONE);
				loadProgressBar.setVisibility(View.VISIBLE);

				// The three-second sleep and changeListView run off the main thread; views change
				// only in the handler.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						bleService.changeListView(pageSize);
						Message msg = handler.obtainMessage(pageType);
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
		logList.addFooterView(view);
	}

	private ServiceConnection sc = new ServiceConnection() {
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			bleService = ((BleService.LocalBinder) service).getService();
			if (bleService != null) {
				bleService.print();
				bleService.addSize = 0;
				// logListEnd is static and cleared before refilling, so binding again does not
				// append a second copy of the first page.
				BleService.logListEnd.clear();
				ArrayList<LogContent> initList = bleService
						.initValue(pageSize);
				for (int i = 0; i < initList.size(); i++) {
					BleService.logListEnd.add(initList.get(i));
				}
				addPageMore();
				logList.setAdapter(bleService.logAdapter);
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
		}
	};

}
