// Stand-in for the Bluetooth serial library's BluetoothState, which no registry serves:
// the constants that this app and the stand-in BluetoothSPP use.
package app.akexorcist.bluetotohspp.library;

public class BluetoothState {
  public static final int STATE_NONE = 0;
  public static final int STATE_LISTEN = 1;
  public static final int STATE_CONNECTING = 2;
  public static final int STATE_CONNECTED = 3;

  public static final int DEVICE_ANDROID = 0;
  public static final int DEVICE_OTHER = 1;

  public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
