package tw.com.pellatia.tag_config;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int ic_launcher = 0x7f020000;
	}

	public static final class id {
		public static final int btnBack = 0x7f050005;
		public static final int btnClose = 0x7f050002;
		public static final int btnSave = 0x7f05000d;
		public static final int btnWriteConfig = 0x7f050011;
		public static final int editTextBroadcast = 0x7f050004;
		public static final int editTextConfig = 0x7f050010;
		public static final int editTextInterval = 0x7f050012;
		public static final int editTextRead = 0x7f05000e;
		public static final int editTextX = 0x7f05000a;
		public static final int editTextY = 0x7f05000b;
		public static final int editTextZ = 0x7f05000c;
		public static final int layoutBroadcast = 0x7f050003;
		public static final int layoutData = 0x7f050009;
		public static final int layoutSetup = 0x7f05000f;
		public static final int listViewDevice = 0x7f050000;
		public static final int textViewInfo = 0x7f050001;
		public static final int radioData = 0x7f050007;
		public static final int radioHigh = 0x7f050013;
		public static final int radioLow = 0x7f050015;
		public static final int radioMid = 0x7f050014;
		public static final int radioMode = 0x7f050006;
		public static final int radioSetup = 0x7f050008;
	}

	public static final class layout {
		public static final int activity_main = 0x7f030000;
	}

	public static final class string {
		public static final int app_name = 0x7f040000;
		public static final int requestPermissions = 0x7f040001;
		public static final int empty = 0x7f040002;
		public static final int back = 0x7f040003;
		public static final int close = 0x7f040004;
		public static final int connect = 0x7f040005;
		public static final int disconnect = 0x7f040006;
		public static final int connecting = 0x7f040007;
		public static final int mode_data = 0x7f040008;
		public static final int mode_setup = 0x7f040009;
		public static final int x = 0x7f04000a;
		public static final int y = 0x7f04000b;
		public static final int z = 0x7f04000c;
		public static final int data_save = 0x7f04000d;
		public static final int data_share = 0x7f04000e;
		public static final int data_export = 0x7f04000f;
		public static final int setup_txpower = 0x7f040010;
		public static final int tag_interval1 = 0x7f040011;
		public static final int tag_interval2 = 0x7f040012;
		public static final int txHigh = 0x7f040013;
		public static final int txMid = 0x7f040014;
		public static final int txLow = 0x7f040015;
		public static final int data_clear = 0x7f040016;
		public static final int data_write = 0x7f040017;
		public static final int data_ascii = 0x7f040018;
		public static final int setup_name = 0x7f040019;
		public static final int setup_rs232 = 0x7f04001a;
		public static final int setup_baudrate = 0x7f04001b;
		public static final int setup_databits = 0x7f04001c;
		public static final int setup_stopbit = 0x7f04001d;
		public static final int setup_paritybit = 0x7f04001e;
		public static final int setup_flowcontrol = 0x7f04001f;
		public static final int setup_addr = 0x7f040020;
		public static final int reboot = 0x7f040021;
		public static final int submit = 0x7f040022;
		public static final int rename = 0x7f040023;
		public static final int config = 0x7f040024;
	}
}
