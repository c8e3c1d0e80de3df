/*
 * Scans for Bluetooth LE tags, shows each picked tag's parsed advertisement, then connects over
 * GATT to read its version, edit its two-byte configuration and stream motion readings that can be
 * logged to a CSV file and shared. UI listeners and BLE callbacks do little work themselves: they
 * post numbered messages to the shared handler, whose handleMessage updates the views on the main
 * thread. GATT reads, writes and descriptor writes are wrapped as Runnables and handed to
 * writeQueue, and each completion callback calls writeQueue.issue(). The usual order is list pick
 * (50), connect (100), services found (200), version read (510), which turns on notifications (500
 * per reading).
 */
package tw.com.pellatia.tag_config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class MainActivity extends Activity{
	//UUID
	private	static final UUID UUID_1800_SERV = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	private	static final UUID UUID_1800_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_180A_SERV = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
	private	static final UUID UUID_180A_VER = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
	private static final UUID UUID_NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	private	static final UUID UUID_TAG_SERV = UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131");
	/**
	 * TX and RX differ only in the last byte of the UUID; TX is read and written as the
	 * configuration, while RX sends the notified readings.
	 */
	private	static final UUID UUID_TAG_TX = UUID.fromString("0003CDD1-0000-1000-8000-00805f9b0131");
	private	static final UUID UUID_TAG_RX = UUID.fromString("0003CDD1-0000-1000-8000-00805f9b0132");
	//elements
	private static Context mainContext;
	/**
	 * Set once in onCreate; listeners and callbacks route UI work through it by message number,
	 * and scan timeouts are posted on it with mLeScanCallback as their token.
	 */
	private static Handler handler;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGatt mBluetoothGatt;
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int MY_PERMISSIONS_REQUEST = 1;
	private boolean mScanning;
	/**
	 * Set when the user picks a device, connects or the activity pauses; the scan restart runnable
	 * checks it before starting another scan.
	 */
	private boolean StopScan;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
	/**
	 * LogData collects CSV rows while btnSave is selected and is written to LogFile in one go when
	 * the button is pressed again.
	 */
	private String LogFile, LogData = "";
    /**
     * Each scan runs five seconds, then pauses one second before restarting.
     */
    private final long SCAN_PERIOD = 5000;
    private final long SCAN_DELAY = 1000;
    private List<String> ListData = new ArrayList<String>();
    /**
     * Selected list entry as "name/ADDRESS"; while it is null, scan results go into the device
     * list instead.
     */
    private String bleDevice;
    private int  RSSI;
    /**
     * Latest advertisement record of the selected device, parsed by message 600.
     */
    private byte[] scanData = new byte[0];
    /**
     * Latest RX notification, parsed by message 500.
     */
    private byte[] rxValue = new byte[0];
    /**
     * Holds the result of the most recent successful characteristic read of any UUID, and is also
     * the buffer that the interval and level controls edit and btnWriteConfig sends; byte 0 is the
     * interval and byte 1 the level.
     */
    private byte[] txValue = new byte[0];
    private WriteQueue writeQueue = new WriteQueue();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mainContext = this;
		handler = initMessage();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The save button overwrites this file in the app's external files directory.
		LogFile = getExternalFilesDir(null) + File.separator + "LogFile.csv";
		//listViewDevice.setAdapter
		ListView listView = (ListView) findViewById(R.id.listViewDevice);
		// The layout id 0 is never used because getView inflates each row itself.
		listView.setAdapter(new ArrayAdapter<String>(MainActivity.this, 0 , ListData){
			@Override
			@SuppressLint("InflateParams")
			public View getView(final int position, View v,ViewGroup parent){
				if (v == null){
			    	v = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
			    }
			    v.setEnabled(true);
				((TextView) v).setText(getItem(position));
			    // Picking a row stops scanning, remembers the row text and posts 50, which shows
			    // that device's broadcast and scans again for it alone.
			    v.setOnClickListener(new View.OnClickListener(){
			    	@Override
			    	public void onClick(View v){
			    		v.setEnabled(false);
			    		StopScan = true;
						scanLeDevice(false);
			    		bleDevice = ((TextView) v).getText().toString();
			    		handler.sendEmptyMessage(50);		
			    	}
			    });
			    return v;
			}
		});
		//btnBack.setOnClickListener
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					findViewById(R.id.listViewDevice).setVisibility(View.VISIBLE);
					findViewById(R.id.layoutBroadcast).setVisibility(View.GONE);
					// With bleDevice null, later scan results go back into the list.
					bleDevice = null;
	    			ListData.clear();
				}
		});
		//btnClose.setOnClickListener
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// btnClose has two roles: while a device's broadcast is shown it starts the
					// connection, otherwise it tears the connection down and goes back to that
					// broadcast view.
					if (findViewById(R.id.layoutBroadcast).isShown()){
						v.setEnabled(false);
						StopScan = true;
						scanLeDevice(false);
						// The button stays disabled until message 200 or 400 re-enables it.
						handler.sendEmptyMessage(100);
					}else{
						findViewById(R.id.btnSave).setSelected(false);
						findViewById(R.id.radioSetup).setEnabled(false);
						findViewById(R.id.radioData).setEnabled(false);
						findViewById(R.id.layoutSetup).setVisibility(View.GONE);
						findViewById(R.id.layoutData).setVisibility(View.GONE);
	    				writeQueue.flush();
	    	    		if (mBluetoothGatt != null){
							mBluetoothGatt.disconnect();
							mBluetoothGatt.close();
							mBluetoothGatt = null;
						}
	    	    		// Same teardown as onStop; 50 then shows the still-selected bleDevice's
	    	    		// broadcast and restarts the scan.
	    	    		handler.sendEmptyMessage(50);
					}
				}
		});
		//radioSetup.setOnClickListener
		findViewById(R.id.radioSetup).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Reading TX fills txValue, and message 550 then sets the interval, level and hex
				// views from it; notifications are turned off while editing.
				read(UUID_TAG_SERV,UUID_TAG_TX);
				setNotify(UUID_TAG_SERV,UUID_TAG_RX,UUID_NOTIFY,false);
				findViewById(R.id.layoutSetup).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutData).setVisibility(View.GONE);
			}
		});
		//radioData.setOnClickListener
		findViewById(R.id.radioData).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Data mode turns on RX notifications, each of which posts 500.
				setNotify(UUID_TAG_SERV,UUID_TAG_RX,UUID_NOTIFY,true);
				findViewById(R.id.layoutSetup).setVisibility(View.GONE);
				findViewById(R.id.layoutData).setVisibility(View.VISIBLE);
			}
		});
		//btnSave.setOnClickListener
		findViewById(R.id.btnSave).setSelected(false);
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// Selected means recording: the first press starts an empty log; the second writes
				// LogData to LogFile, offers it through a share chooser and closes the activity.
				boolean select = !view.isSelected();
				view.setSelected(select);
				((Button) view).setText(getString((select ? R.string.data_share : R.string.data_save)));
				if (select){
					LogData = "";
				}else{
					try {
						// The false flag truncates the file, so each share holds only the latest
						// recording.
						BufferedWriter bw = new BufferedWriter(new FileWriter(LogFile, false));
						bw.write(LogData);
						bw.close();
						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + LogFile));
						startActivity(Intent.createChooser(shareIntent, getString(R.string.data_export)));
						finish();
						LogData = "";
					} catch (Exception e) {
						// A failed write or share is shown, and recording goes on with the log kept,
						// so the next press shares it again.
						view.setSelected(true);
						((Button) view).setText(getString(R.string.data_share));
						Toast.makeText(getApplication(), e.toString(), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		});
		//btnWriteConfig.setOnClickListener
		findViewById(R.id.btnWriteConfig).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// The read queued right after the write fetches the stored configuration back,
					// so the views show what the tag kept.
					write(UUID_TAG_SERV,UUID_TAG_TX,txValue);
					read(UUID_TAG_SERV,UUID_TAG_TX);
				}
		});
		//editTextInterval.addTextChangedListener
		EditText editTextInterval = (EditText) findViewById(R.id.editTextInterval);
		editTextInterval.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Replacing the text below fires this listener again; the second pass parses the
				// same value, finds it equal to txValue[0] and returns, which ends the loop. E.g.
				// typing 250 clamps to 100, stores it and rewrites the field to "100".
				if (s.length() != 0){
					try {
		    			int value = Integer.valueOf(s.toString());
		    			if (value != txValue[0]){
		    				if (value < 1){
		    					value = 1;
		    				}else if (value > 100){
		    					value = 100;
		    				}
		    				txValue[0] = (byte) (value);
		    				s.replace( 0, s.length(), "" + value);
		    			}else return;
		    		} catch (Exception e) {
		    			// Text that Integer cannot parse, such as a number beyond int range,
		    			// resets the interval to 10 and empties the field.
		    			txValue[0] = 10;
		    			s.replace( 0, s.length(), "");
		    		}
					((TextView) findViewById(R.id.editTextConfig)).setText(bytesToHex(txValue));
				}
			}
		});
		//radioHigh.setOnClickListener
		findViewById(R.id.radioHigh).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Level codes are 2 high, 1 mid and 0 low, the same values message 550 maps
					// back to these radios.
					txValue[1] = 0x02;
					((TextView) findViewById(R.id.editTextConfig)).setText(bytesToHex(txValue));
				}
		});
		//radioMid.setOnClickListener
		findViewById(R.id.radioMid).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					txValue[1] = 0x01;
					((TextView) findViewById(R.id.editTextConfig)).setText(bytesToHex(txValue));
				}
		});
		//radioLow.setOnClickListener
		findViewById(R.id.radioLow).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					txValue[1] = 0x00;
					((TextView) findViewById(R.id.editTextConfig)).setText(bytesToHex(txValue));
				}
		});
	}										
	/**
	 * Returns true when a request was just made, which tells onResume to hold off scanning; below
	 * API 23, or when already granted, it returns false. The toast shows when the system offers no
	 * rationale.
	 */
	private boolean askPermission(String permission){
	    if (Build.VERSION.SDK_INT >= 23) {
	    	int hasPermission = ContextCompat.checkSelfPermission(this, permission);
	    	if (hasPermission != PackageManager.PERMISSION_GRANTED) {
	    		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
	    			Toast.makeText(getApplication(),getString(R.string.requestPermissions),Toast.LENGTH_LONG).show();
	    		}
	    		ActivityCompat.requestPermissions(this,new String[]{permission},MY_PERMISSIONS_REQUEST);
	    		return true;
	    	}
	    }
	    return false;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				// Refusing to turn Bluetooth on ends the activity.
				if (resultCode == RESULT_CANCELED) {
					finish();
				}
				break;
			default:
				break;
		}
	}
	@Override
	public void onResume(){
		super.onResume();
	  	if (!mBluetoothAdapter.isEnabled()) {
	    	startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}else{
			// Scanning starts only with Bluetooth on and location permission held; after a request
			// it waits for a later onResume. The mode radios stay disabled until a version read
			// enables them.
			if (!askPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
				StopScan = false;
				scanLeDevice(true);
				findViewById(R.id.radioSetup).setEnabled(false);
				findViewById(R.id.radioData).setEnabled(false);
			}
		}
	}
	@Override
	protected void onPause(){
		super.onPause();
		StopScan = true;
		scanLeDevice(false);
	}
	@Override
    public void onStop() {
    	// Releasing the GATT client here means any connection ends whenever the activity stops.
    	writeQueue.flush();
		if (mBluetoothGatt != null){
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
    	super.onStop();
    }	
    private void scanLeDevice(final boolean enable) {
        // The mScanning guard keeps a second start from stacking another timeout, and a start
        // while scanning leaves the scan running. Each scan runs SCAN_PERIOD and restarts
        // SCAN_DELAY later, while StopScan stays false. A stop drops the pending timeout, so an old
        // one cannot cut a later scan short.
        if (enable && !mScanning) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // postAtTime is used so mLeScanCallback can serve as the token that
            // removeCallbacksAndMessages matches on a stop.
            handler.postAtTime(new Runnable(){
                @Override
                public void run() {
                    scanLeDevice(false);
                    if (!StopScan && !mScanning){
                    	// This restart runnable carries no token, so a stop does not remove it; it
                    	// rechecks StopScan when it runs.
                    	handler.postDelayed(new Runnable(){
                        	@Override
                        	public void run(){
                        		scanLeDevice((!StopScan));
                        	}
                        }, SCAN_DELAY);
                    }
                    
                }
            }, mLeScanCallback, SystemClock.uptimeMillis() + SCAN_PERIOD);
        }else if (!enable){
            handler.removeCallbacksAndMessages(mLeScanCallback);
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
    /**
     * Runs for each advertisement. With a device picked, only records whose address is in
     * bleDevice are kept and posted as 600 with the RSSI; otherwise unseen addresses are added to
     * the list as "name/ADDRESS", the name empty when the device has none.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback(){
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			String deviceAddr = device.getAddress().toUpperCase();
			if (bleDevice != null){
				if (bleDevice.contains(deviceAddr)){
					// A copy is kept because the handler parses scanData later on the main thread.
					scanData = scanRecord.clone();
					RSSI = rssi;
					handler.sendEmptyMessage(600);		
				}
			}else{
				// Duplicates are found by searching the list's joined text for the address.
				if (!ListData.toString().contains(deviceAddr)){
					String deviceName = (device.getName() == null ? "" : device.getName());
					ListData.add(deviceName + "/" + deviceAddr);
					((BaseAdapter)((ListView) findViewById(R.id.listViewDevice)).getAdapter()).notifyDataSetChanged();
				}
			}
		}
	};		
	/**
	 * Each byte becomes two uppercase hex digits of its unsigned value, e.g. {0x0A, (byte)0xFF}
	 * gives "0AFF"; null gives an empty string.
	 */
	private String bytesToHex(byte[] bytes) {
		if (bytes != null){
			char[] hexArray = "0123456789ABCDEF".toCharArray();
		    char[] hexChars = new char[bytes.length * 2];
		    for ( int j = 0; j < bytes.length; j++ ) {
		        int v = bytes[j] & 0xFF;
		        hexChars[j * 2] = hexArray[v >>> 4];
		        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		    }
		    return new String(hexChars);
		}
		return "";
	}
	/**
	 * Any previous connection is closed first so only one gatt is held; autoConnect false asks for
	 * a direct connection, and its outcome arrives in btCallback.
	 */
	private void connectTo(String deviceAddr ){
		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceAddr);
		if ( mBluetoothDevice != null ){
			if (mBluetoothGatt != null){
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			mBluetoothGatt = mBluetoothDevice.connectGatt(mainContext, false, btCallback );
			if (mBluetoothGatt != null){
				mBluetoothGatt.connect();
			}
		} 
	}
	/**
	 * The service is looked up only when the runnable runs; if it is absent, no read callback will
	 * follow, so the runnable calls issue() itself.
	 */
	private void read(final UUID uuid_serv,final UUID uuid_conf){
		if (mBluetoothGatt != null){
			writeQueue.queueRunnable(new Runnable(){
						@Override
						public void run(){
					BluetoothGattService mService = mBluetoothGatt.getService(uuid_serv);
					if ( mService != null ){
						BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(uuid_conf);
						mBluetoothGatt.readCharacteristic(mCharacteristic) ;
					}else{
						writeQueue.issue();
					}
				}
			});
		}
	}
	private void write(final UUID uuid_serv,final  UUID uuid_conf, final byte[] value){
		if (mBluetoothGatt != null){
			writeQueue.queueRunnable(new Runnable(){
						@Override
						public void run(){
					BluetoothGattService mService = mBluetoothGatt.getService(uuid_serv);
					if ( mService != null ){
						BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(uuid_conf);
						mCharacteristic.setValue(value);
						mBluetoothGatt.writeCharacteristic(mCharacteristic);
					}else{
						writeQueue.issue();
					}
				}
			});
		}
	}
	/**
	 * Notifications need both the local setCharacteristicNotification and a write of the tag's
	 * client configuration descriptor; onDescriptorWrite then calls issue().
	 */
	private void setNotify(final UUID uuid_serv,final  UUID uuid_data,final  UUID uuid_cfg,final boolean enable){
		if (mBluetoothGatt != null){
			writeQueue.queueRunnable(new Runnable(){
						@Override
						public void run(){
					BluetoothGattService mService = mBluetoothGatt.getService(uuid_serv);
					if ( mService != null ){
						BluetoothGattCharacteristic dataCharacteristic = mService.getCharacteristic(uuid_data);
						mBluetoothGatt.setCharacteristicNotification(dataCharacteristic,enable);
						BluetoothGattDescriptor configurCCC = dataCharacteristic.getDescriptor(uuid_cfg);
						configurCCC.setValue((enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
						mBluetoothGatt.writeDescriptor(configurCCC);
					}else{
						writeQueue.issue();
					}
				}	
			});
		}
	}

	private final BluetoothGattCallback btCallback = new BluetoothGattCallback(){
		@Override
     	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
			// Failures and disconnects become a 400 message whose text shows status, new state and
			// address.
			Message m = new Message();
			Bundle bundle = new Bundle();
			String  s = "";
			if (status != BluetoothGatt.GATT_SUCCESS){
				s = "State:" + status + "," + newState + "Connect Fail!-" + gatt.getDevice().getAddress();
			}else{
				switch (newState){
		        	case  BluetoothProfile.STATE_DISCONNECTED: s = "State:" + status + "," + newState + "Off Line!-" + gatt.getDevice().getAddress();
		        	break;
		        	// Services must be discovered before any getService call can find them.
		        	case  BluetoothProfile.STATE_CONNECTED: gatt.discoverServices();
		        	return;
		        	default: break;
				}
			}
			bundle.putString("msg",s);
			m.what = 400;
			m.setData(bundle);
			handler.sendMessage(m);	
		}
	@Override
       	public void onServicesDiscovered(BluetoothGatt gatt, int status){
			if (status != BluetoothGatt.GATT_SUCCESS){
				return;
			}
			// After 200 updates the button, the queue is flushed and the old reading cleared
			// before the version read, whose result (510) enables the mode radios.
			handler.sendEmptyMessage(200);
			writeQueue.flush();
			rxValue = new byte[0];
			read(UUID_180A_SERV,UUID_180A_VER);
		}
	@Override
     	public void onReadRemoteRssi(BluetoothGatt gatt, final int newRssi, int status){
			return;
		}
	@Override
     	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
			// issue() is called first, whatever the read status.
			writeQueue.issue();
			if (status == BluetoothGatt.GATT_SUCCESS){
				UUID uuid = characteristic.getUuid();
				// txValue takes every successful read, so the version bytes sit there until a TX
				// read replaces them.
				txValue = characteristic.getValue();
				if (UUID_180A_VER.equals(uuid)){
					handler.sendEmptyMessage(510);
	    		}else if (UUID_1800_NAME.equals(uuid)){
	    			handler.sendEmptyMessage(520);
	    		}else if (UUID_TAG_TX.equals(uuid)){
	    			handler.sendEmptyMessage(550);
				}
			}
		}
	@Override
     	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
			writeQueue.issue();
		}
	@Override
     	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
			return;
		}
	@Override
     	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
			writeQueue.issue();
		}
	@Override
     	public void onReliableWriteCompleted(BluetoothGatt gatt, int status){
			return;
		}
	@Override
     	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
			// Only RX notifications are shown; the value goes through rxValue to message 500.
			if (UUID_TAG_RX.equals(characteristic.getUuid())){
				rxValue = characteristic.getValue();
				handler.sendEmptyMessage(500);		
			}
		}
	};
	/**
	 * Message numbers: 50 broadcast view, 100 connect, 200 connected, 400 state text, 500 reading,
	 * 510 version, 520 name, 550 configuration, 600 advertisement.
	 */
	private Handler initMessage(){
		return new Handler(){
			@Override
            public void handleMessage(Message msg){
            	String s = "";
            	Bundle bundle = msg.getData();
            	switch (msg.what){
            	 	case 50:
            	 		((TextView) findViewById(R.id.textViewInfo)).setText(bleDevice);
            	 		findViewById(R.id.listViewDevice).setVisibility(View.GONE);
            	 		findViewById(R.id.layoutBroadcast).setVisibility(View.VISIBLE);
            			findViewById(R.id.radioMode).setVisibility(View.GONE);
            	 		((TextView) findViewById(R.id.btnClose)).setText(getString(R.string.connect));
            	 		StopScan = false;
    					scanLeDevice(true);
            	 		break;
					case 100:
            	 		if (bleDevice != null && !bleDevice.isEmpty()){
    	    				// The address is the part after the last "/", as a name may hold one too.
    	    				String deviceAddr = bleDevice.substring(bleDevice.lastIndexOf("/") + 1);
    	    				connectTo(deviceAddr);
    	    				s = "Connecting-" + bleDevice;
    	    				((TextView) findViewById(R.id.textViewInfo)).setText(s);
    	    				findViewById(R.id.listViewDevice).setVisibility(View.GONE);
    	    	    		findViewById(R.id.layoutBroadcast).setVisibility(View.GONE);
    	    	    		((TextView) findViewById(R.id.btnClose)).setText(getString(R.string.connecting));
    	    			}
                		break;
                	case 200:
                		s = "Connected-" + bleDevice;
                		findViewById(R.id.btnClose).setEnabled(true);
                		((TextView) findViewById(R.id.btnClose)).setText(getString(R.string.disconnect));
                		((TextView) findViewById(R.id.textViewInfo)).setText(s);
                		break;
                	case 400:
                		if (bundle != null){
    	    				s = bundle.getString("msg");
    						findViewById(R.id.btnClose).setEnabled(true);
    	    				((TextView) findViewById(R.id.btnClose)).setText(getString(R.string.back));
    	    				((TextView) findViewById(R.id.textViewInfo)).setText(s);
               		}
              		break;
                	case 500: {
                		// A reading needs 7 bytes: a scale in byte 0, then X, Y and Z as
                		// big-endian pairs whose high byte keeps its sign. With scale 2, 0x01 0x02
                		// gives 2*258=516, and 0xFF 0x00 gives 2*-256=-512.
                		if (rxValue == null || rxValue.length < 7){
                			break;
                		}
                		int ratio = rxValue[0] & 0xFF;
                		int x = ratio * (rxValue[1] << 8 | (rxValue[2] & 0xFF));
                		((EditText) findViewById(R.id.editTextX)).setText(s + x);
                		int y = ratio * (rxValue[3] << 8 | (rxValue[4] & 0xFF));
                		((EditText) findViewById(R.id.editTextY)).setText(s + y);
                		int z = ratio * (rxValue[5] << 8 | (rxValue[6] & 0xFF));
                		((EditText) findViewById(R.id.editTextZ)).setText(s + z);
                		View v = findViewById(R.id.btnSave);
        				if (v.isSelected()){
							// Rows are timestamp, x, y, z; running out of memory ends recording
							// and shows the error instead.
							try {
								s = sdf.format(new Date()) + ", " + x + ", " + y + ", " + z + "\n";
								LogData += s;
							} catch (OutOfMemoryError e) {
								s = "Error:Out Of Memory";
								v.setSelected(false);
								((Button)v).setText(getString(R.string.data_save));
							} catch (Exception e) {
							}
							((TextView) findViewById(R.id.editTextRead)).setText(s);
						}
                		break;
                	}
                	case 510:
    		    		// Each version byte becomes one char, appended under the device info;
    		    		// enabling the radios and clicking Data then turns notifications on.
    		    		for (int i = 0; i < txValue.length; i++){   
		        			s += (char) txValue[i];
		        		}
    		    		s = ((TextView) findViewById(R.id.textViewInfo)).getText() + "\nVer:" + s;
		                ((TextView) findViewById(R.id.textViewInfo)).setText(s);
		                findViewById(R.id.radioMode).setVisibility(View.VISIBLE);
		                findViewById(R.id.radioSetup).setEnabled(true);
		                findViewById(R.id.radioData).setEnabled(true);
						findViewById(R.id.radioData).performClick();
                		break;
                	case 520:
                		for (int i = 0; i < txValue.length; i++){   
		        			s += (char) txValue[i];
		        		}
                		break;
                	case 550:
    		    		// Byte 1 picks the level radio, and other values leave the radios
    		    		// unchanged; setting the interval text runs the watcher, which for values
    		    		// 1 to 100 finds it equal to txValue[0] and changes nothing.
    		    		switch (txValue[1]){
					    	case 0: ((RadioButton) findViewById(R.id.radioLow)).setChecked(true);
					    	 break;
				    		case 1: ((RadioButton) findViewById(R.id.radioMid)).setChecked(true); 
				    		break;
				    		case 2: ((RadioButton) findViewById(R.id.radioHigh)).setChecked(true); 
				    		break;
				    		default: break;
				    	}
		    			((TextView) findViewById(R.id.editTextInterval)).setText(txValue[0] + "");
		    			s = bytesToHex(txValue);
		    			((TextView) findViewById(R.id.editTextConfig)).setText(s);
		    			break;
                	case 600:
                		 if (bleDevice != null && !bleDevice.isEmpty()){
                    		int Item = 0;
                    		// walk the advertisement structures: length byte, type byte, data
                    		while (Item < scanData.length) {
                    			int advertiseSize = scanData[Item] & 0xFF;
                    			int dataSize = advertiseSize - 1;
                    			if ( advertiseSize == 0 ) break;
                    			// A structure that runs past the end stops the walk. E.g. 02 01 06
                    			// 1B FF ...: the first has length 2, type 0x01 and one data byte,
                    			// so Item moves to 3; the next has length 27, giving 26 data bytes
                    			// of type 0xFF.
                    			if ( Item + 1 + advertiseSize > scanData.length ) break;
                    			int AdvertiseType = scanData[Item + 1];
                    			byte[] mData = new byte[dataSize];
                    			System.arraycopy(scanData, Item + 2, mData, 0, dataSize);
                    			Item += dataSize + 2;
                    			// AdvertiseType is a sign-extended byte, so the 0xFF type arrives
                    			// as -1 and only matches because the case label is also cast to
                    			// byte.
                    			switch (AdvertiseType) {
                                     case (byte)0xff: {
                                         s = sdf.format(new Date());
                                         s += "\nRSSI:" + RSSI;
                                         // Only a 26-byte manufacturer block whose first two
                                         // bytes, read little-endian, give 0x59 is decoded. Byte
                                         // 11 is tenths of a volt, so 30 shows 3.0v, and X/Y/Z use
                                         // the same scale times signed pair rule as message 500.
                                         if (dataSize == 0x1a){
                                        	int Manufacturer = ((mData[1] & 0xFF) * 256) + (mData[0] & 0xFF);
                                 			if (Manufacturer == 0x59){
                                 				int ratio = mData[14] & 0xFF;
                         						int x = ratio * (mData[15] << 8 | (mData[16] & 0xFF));
                         						int y = ratio * (mData[17] << 8 | (mData[18] & 0xFF));
                         						int z = ratio * (mData[19] << 8 | (mData[20] & 0xFF));
                         						s +=  "\n\nTag Type:" + mData[4] + String.format("\nTag ID:(%02X:%02X:%02X:%02X:%02X:%02X)",mData[5],mData[6],mData[7],mData[8],mData[9],mData[10])
                                          				+ String.format("\nBattery Voltage:%.1fv",mData[11] / 10.0) + "\nButton Status:" + mData[12] + "\nMotion Status:" + mData[13] + String.format("\nX:%d Y:%d Z:%d",x,y,z) + "\nTag rssi:" + mData[25] + "\n\n" +
                                          				bytesToHex(scanData);
                                 				// continue moves on to the next structure; a 0xFF
                                 				// block that does not match reaches the break after
                                 				// the switch and ends the walk, showing only time
                                 				// and RSSI, while other types are skipped by the
                                 				// default.
                                 				continue;
                                 			}
                                         }
                						break;
                                     }
                                     default:
                                     	continue;
                    			}
                    			break;
                    		}
                    		((TextView) findViewById(R.id.editTextBroadcast)).setText(s);
                		}
                		break;
	           		default:
	           			break;
            	}
           	}
		};
	}
}
