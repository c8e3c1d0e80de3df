/*
 * Drives MainActivity through Robolectric's lifecycle controller and a shadowed Bluetooth adapter.
 * Tests feed adverts through the activity's LE scan callback, fake a GATT server by adding
 * services in the connection interceptor, and push notifications and state changes through the
 * activity's GATT callback. Most tests call start() first, because setUp only enables the adapter
 * and names the tag. Helpers idle the main looper after each action so posted work runs before
 * assertions, and idle(millis) advances the clock to reach the timed scan stops and restarts.
 */
package tw.com.pellatia.tag_config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

/** Runs MainActivity as Android does; the tag is played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String ADDR = "AA:BB:CC:DD:EE:01";
	private static final UUID TAG_SERV = UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131");
	/**
	 * UUID.fromString ignores hex case, so the mixed case here still compares equal to lowercase
	 * forms; TX is the readable, writable config characteristic and RX the notifying one.
	 */
	private static final UUID TAG_TX = UUID.fromString("0003CDD1-0000-1000-8000-00805f9b0131");
	private static final UUID TAG_RX = UUID.fromString("0003CDD1-0000-1000-8000-00805f9b0132");
	/**
	 * The Client Characteristic Configuration descriptor; tests read its value to see whether the
	 * activity turned notifications on or off.
	 */
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	private ShadowBluetoothAdapter adapter;
	private BluetoothDevice tag;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private BluetoothGatt gatt;
	/**
	 * Set only inside connect(true)'s interceptor, so notification() needs that call first.
	 */
	private BluetoothGattCharacteristic rx;

	@Before
	public void setUp() {
		adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// Enabled here so start() skips the request to turn Bluetooth on; the Bluetooth-off test
		// disables it again before start().
		adapter.setEnabled(true);
		tag = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
		shadowOf(tag).setName("Tag");
	}

	private void start() {
		// Granted before the activity is built so it scans on resume; the permission test skips
		// start() to see the request instead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idle(long millis) {
		// Runs delayed posts that fall due within the given time, which is how the scan timers are
		// reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private boolean shown(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	private void advert(BluetoothDevice device, int rssi, byte[] record) {
		// Goes through the activity's registered LE scan callback, so a scan must be running when
		// this is called.
		adapter.getSingleLeScanCallback().onLeScan(device, rssi, record);
		idle();
	}

	/** A flags structure, then the tag's 0xFF structure of 26 data bytes, then padding. */
	private static byte[] tagRecord() {
		byte[] r = new byte[62];
		// Length 0x1B = 27 covers the 0xFF type and 26 data bytes; as the broadcast test decodes
		// them, 0x21 = 33 shows as 3.3v, multiplier 0x02 times the pairs FF38, 0080, 0000 gives
		// X:-400 Y:256 Z:0, and the last byte is the tag rssi -59.
		byte[] head = {0x02, 0x01, 0x06, 0x1B, (byte) 0xFF, 0x59, 0x00, 0, 0, 1, 1, 2, 3, 4, 5, 6, 33, 1, 0, 2,
				(byte) 0xFF, 0x38, 0x00, (byte) 0x80, 0x00, 0x00, 0, 0, 0, 0, (byte) -59};
		// Bytes 31 to 61 stay zero, so a walk reaching them meets a zero length.
		System.arraycopy(head, 0, r, 0, head.length);
		return r;
	}

	private void tapDevice() {
		advert(tag, -60, tagRecord());
		ListView list = view(R.id.listViewDevice);
		// Row 0 is the tag because it is the only device advertised before the click.
		list.getAdapter().getView(0, null, list).performClick();
		idle();
	}

	/** Adds the tag's services when MainActivity connects, then connects through its button. */
	private void connect(final boolean withServices) {
		shadowOf(tag).setGattConnectionInterceptor(g -> {
			// With no services the connection never completes, leaving the activity connecting for
			// the failure test.
			if (!withServices) return;
			BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB"), 0);
			BluetoothGattCharacteristic ver = new BluetoothGattCharacteristic(
					UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
			ver.setValue("1.2");
			info.addCharacteristic(ver);
			BluetoothGattService serv = new BluetoothGattService(TAG_SERV, 0);
			BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(TAG_TX,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
			// Byte 0 is the interval and byte 1 the power, which setup mode shows as "10", the
			// middle radio button and "0A01".
			config.setValue(new byte[] {10, 1});
			rx = new BluetoothGattCharacteristic(TAG_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			// Lets the activity write the notification enable or disable value that the data and
			// setup tests read back.
			rx.addDescriptor(new BluetoothGattDescriptor(CCC, 0));
			serv.addCharacteristic(config);
			serv.addCharacteristic(rx);
			shadowOf(g).addDiscoverableService(info);
			shadowOf(g).addDiscoverableService(serv);
		});
		tapDevice();
		// In the broadcast view this button reads "Connect".
		view(R.id.btnClose).performClick();
		idle();
		// Only the first connection is taken, as each test here connects once.
		gatt = shadowOf(tag).getBluetoothGatts().get(0);
	}

	private void notification(int... value) {
		byte[] bytes = new byte[value.length];
		// The cast keeps the low eight bits, so 0xFF becomes -1 without casts at call sites.
		for (int i = 0; i < value.length; i++) bytes[i] = (byte) value[i];
		rx.setValue(bytes);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
		idle();
	}

	private void setupMode() {
		connect(true);
		view(R.id.radioSetup).performClick();
		idle();
	}

	@Test
	public void bluetoothOffAsksToEnableAndRefusalCloses() {
		adapter.setEnabled(false);
		start();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
		// Refusing the enable request finishes the activity.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingPermissionIsAskedForAndScanStartsOnceGranted() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals(activity.getString(R.string.requestPermissions), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Pause and resume make the activity check the permission again, and only now does the
		// scan start.
		controller.pause().resume();
		assertEquals(1, adapter.getLeScanCallbacks().size());
	}

	@Test
	public void deviceListScansInCyclesAndListsEachAddressOnce() {
		start();
		BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02");
		advert(tag, -60, tagRecord());
		advert(tag, -61, tagRecord());
		// An empty record still lists the device; the missing name leaves nothing before the
		// slash.
		advert(nameless, -70, new byte[0]);
		ListView list = view(R.id.listViewDevice);
		// The tag's second advert adds no row: one row per address.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Tag/" + ADDR, list.getAdapter().getItem(0));
		assertEquals("/AA:BB:CC:DD:EE:02", list.getAdapter().getItem(1));
		// Scanning stops 5000 ms after it starts and restarts 1000 ms after stopping.
		idle(5000);
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		idle(1000);
		assertEquals(1, adapter.getLeScanCallbacks().size());
	}

	@Test
	public void tappedDeviceShowsItsDecodedBroadcasts() {
		start();
		tapDevice();
		assertEquals("Tag/" + ADDR, text(R.id.textViewInfo));
		assertEquals("Connect", text(R.id.btnClose));
		assertTrue(shown(R.id.layoutBroadcast));
		assertFalse(shown(R.id.listViewDevice));
		advert(tag, -60, tagRecord());
		String shownText = text(R.id.editTextBroadcast);
		assertTrue(shownText, shownText.contains("\nRSSI:-60\n\nTag Type:1\nTag ID:(01:02:03:04:05:06)"
				+ "\nBattery Voltage:3.3v\nButton Status:1\nMotion Status:0\nX:-400 Y:256 Z:0\nTag rssi:-59\n\n"
				+ "0201061BFF5900000001010203040506"));
		// Adverts from an address other than the tapped one leave the shown text unchanged.
		advert(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02"), -10, new byte[] {0x02, (byte) 0xFF, 0});
		assertEquals(shownText, text(R.id.editTextBroadcast));
	}

	@Test
	public void staleScanTimersNeitherCutNorStopANewScan() {
		start();
		idle(2000);
		tapDevice();
		// The tap at 2000 ms restarts the scan: at 5500 ms the first scan's stop must not have cut
		// it, and at 7000 ms, 5000 ms after the tap, it has stopped.
		idle(3500);
		assertEquals(1, adapter.getLeScanCallbacks().size());
		idle(1500);
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		controller.pause().resume();
		// A restart left from the stop at 7000 ms would fall due now; exactly one callback shows
		// no second scan was added.
		idle(1000);
		assertEquals(1, adapter.getLeScanCallbacks().size());
	}

	@Test
	public void advertWalkStopsAtForeignRecordOverrunAndZeroLength() {
		start();
		tapDevice();
		byte[] foreign = tagRecord();
		// Changing byte 5, the first data byte after the 0xFF type, drops the decoded tag part, so
		// the text ends at the RSSI line.
		foreign[5] = 0x4C;
		advert(tag, -60, foreign);
		assertTrue(text(R.id.editTextBroadcast).endsWith("RSSI:-60"));
		byte[] overrun = tagRecord();
		// Length 0x3F = 63 from index 3 runs past the 62-byte record, and the view is left empty.
		overrun[3] = 0x3F;
		advert(tag, -60, overrun);
		assertEquals("", text(R.id.editTextBroadcast));
		byte[] padded = new byte[40];
		System.arraycopy(tagRecord(), 0, padded, 0, 3);
		// A zero byte at index 3, between the flags and the tag structure, ends the walk before
		// the tag data.
		System.arraycopy(tagRecord(), 3, padded, 4, 28);
		advert(tag, -60, padded);
		assertEquals("", text(R.id.editTextBroadcast));
	}

	@Test
	public void backReturnsToAnEmptiedListThatFillsAgain() {
		start();
		tapDevice();
		view(R.id.btnBack).performClick();
		idle();
		ListView list = view(R.id.listViewDevice);
		assertTrue(shown(R.id.listViewDevice));
		assertFalse(shown(R.id.layoutBroadcast));
		// Going back clears the list, so only a fresh advert refills it.
		assertEquals(0, list.getAdapter().getCount());
		advert(tag, -60, tagRecord());
		assertEquals("Tag/" + ADDR, list.getAdapter().getItem(0));
	}

	@Test
	public void connectReadsVersionAndChoosesDataMode() {
		start();
		connect(true);
		assertEquals("Connected-Tag/" + ADDR + "\nVer:1.2", text(R.id.textViewInfo));
		assertEquals("Disconnect", text(R.id.btnClose));
		assertTrue(shown(R.id.radioMode));
		assertTrue(((Checkable) view(R.id.radioData)).isChecked());
		assertTrue(shown(R.id.layoutData));
	}

	@Test
	public void failedConnectionOffersBackToBroadcastView() {
		start();
		connect(false);
		assertEquals("Connecting-Tag/" + ADDR, text(R.id.textViewInfo));
		assertEquals("Connecting", text(R.id.btnClose));
		// Status 133 with new state 0, which the info text shows as "State:133,0" before the fail
		// message.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, 0);
		idle();
		assertEquals("State:133,0Connect Fail!-" + ADDR, text(R.id.textViewInfo));
		assertEquals("Back", text(R.id.btnClose));
		view(R.id.btnClose).performClick();
		idle();
		assertTrue(shown(R.id.layoutBroadcast));
		assertEquals("Connect", text(R.id.btnClose));
	}

	@Test
	public void dataModeEnablesNotificationsAndShowsAxes() {
		start();
		connect(true);
		// Data mode writes the enable value to the CCC descriptor.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(CCC).getValue());
		// The first byte multiplies the big-endian signed pairs that follow: 1 × 0x0100 = 256, 1 ×
		// 0xFF38 = -200, 1 × 0x0005 = 5.
		notification(1, 0x01, 0x00, 0xFF, 0x38, 0, 5);
		assertEquals("256", text(R.id.editTextX));
		assertEquals("-200", text(R.id.editTextY));
		assertEquals("5", text(R.id.editTextZ));
		// A six-byte notification, one short of the seven above, leaves the axes unchanged.
		notification(1, 0, 1, 0, 1, 0);
		assertEquals("256", text(R.id.editTextX));
	}

	@Test
	public void saveRecordsAndShareWritesLogAndCloses() throws Exception {
		start();
		connect(true);
		// The first click starts recording and relabels the button.
		view(R.id.btnSave).performClick();
		assertEquals("Share", text(R.id.btnSave));
		notification(2, 0, 1, 0, 2, 0, 3);
		// Multiplier 2 on pairs 1, 2 and 3 gives the logged 2, 4 and 6.
		assertTrue(text(R.id.editTextRead).endsWith(", 2, 4, 6\n"));
		view(R.id.btnSave).performClick();
		// The second click wrote the recorded text to LogFile.csv in the app's external files
		// directory, then offered it through a chooser and finished.
		File log = new File(activity.getExternalFilesDir(null), "LogFile.csv");
		assertEquals(text(R.id.editTextRead), new String(Files.readAllBytes(log.toPath()), "UTF-8"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void setupModeReadsConfigAndStopsNotifications() {
		start();
		setupMode();
		// Leaving data mode writes the disable value to the descriptor.
		assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, rx.getDescriptor(CCC).getValue());
		assertTrue(shown(R.id.layoutSetup));
		assertFalse(shown(R.id.layoutData));
		assertTrue(((Checkable) view(R.id.radioMid)).isChecked());
		assertEquals("10", text(R.id.editTextInterval));
		assertEquals("0A01", text(R.id.editTextConfig));
	}

	@Test
	public void editingKeepsIntervalInRangeAndPowerInByteOne() {
		start();
		setupMode();
		TextView interval = view(R.id.editTextInterval);
		interval.setText("250");
		// 250 is clamped to 100, which is 0x64 in the config's first byte.
		assertEquals("100", text(R.id.editTextInterval));
		assertEquals("6401", text(R.id.editTextConfig));
		interval.setText("0");
		// 0 is raised to the minimum of 1.
		assertEquals("1", text(R.id.editTextInterval));
		interval.setText("x");
		// A non-number empties the field, and the config then shows 0A01.
		assertEquals("", text(R.id.editTextInterval));
		assertEquals("0A01", text(R.id.editTextConfig));
		view(R.id.radioHigh).performClick();
		// The power radio buttons set byte 1: high 2, low 0.
		assertEquals("0A02", text(R.id.editTextConfig));
		view(R.id.radioLow).performClick();
		assertEquals("0A00", text(R.id.editTextConfig));
	}

	@Test
	public void writeConfigSendsBytesAndReadsThemBack() {
		start();
		setupMode();
		((TextView) view(R.id.editTextInterval)).setText("20");
		view(R.id.radioHigh).performClick();
		((TextView) view(R.id.editTextConfig)).setText("");
		view(R.id.btnWriteConfig).performClick();
		idle();
		assertArrayEquals(new byte[] {20, 2}, shadowOf(gatt).getLatestWrittenBytes());
		// The characteristic is read back after the write, and 0x14 = 20 shows as "1402".
		assertArrayEquals(new byte[] {20, 2}, shadowOf(gatt).getLatestReadBytes());
		assertEquals("1402", text(R.id.editTextConfig));
	}

	@Test
	public void disconnectClosesAndScansAgain() {
		start();
		connect(true);
		view(R.id.btnClose).performClick();
		idle();
		assertTrue(shadowOf(gatt).isClosed());
		assertTrue(shown(R.id.layoutBroadcast));
		assertFalse(shown(R.id.layoutData));
		assertEquals("Connect", text(R.id.btnClose));
		assertEquals(1, adapter.getLeScanCallbacks().size());
	}

	@Test
	public void pauseStopsScanAndStopClosesConnection() {
		start();
		controller.pause();
		// 6000 ms covers a full stop and restart period, yet no scan restarts while paused.
		idle(6000);
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		controller.resume();
		connect(true);
		controller.pause().stop();
		assertTrue(shadowOf(gatt).isClosed());
	}
}
