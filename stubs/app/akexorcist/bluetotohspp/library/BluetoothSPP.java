// Stand-in for the Bluetooth serial library's BluetoothSPP, which no registry serves: a small
// working replacement over android.bluetooth with the members this app calls. It connects to the
// device chosen in DeviceList over RFCOMM (serial port profile), sends bytes and hands on each line
// the device sends. Nothing connects to the phone, so it opens no listening socket.
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSPP {
  private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  public interface OnDataReceivedListener {
    void onDataReceived(byte[] data, String message);
  }

  public interface BluetoothConnectionListener {
    void onDeviceConnected(String name, String address);

    void onDeviceDisconnected();

    void onDeviceConnectionFailed();
  }

  private final BluetoothAdapter adapter;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private OnDataReceivedListener dataListener;
  private BluetoothConnectionListener connectionListener;
  private boolean serviceAvailable = false;
  private volatile int state = BluetoothState.STATE_NONE;
  private BluetoothSocket socket;

  public BluetoothSPP(Context context) {
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    adapter = manager == null ? null : manager.getAdapter();
  }

  public boolean isBluetoothEnabled() {
    return adapter != null && adapter.isEnabled();
  }

  public boolean isServiceAvailable() {
    return serviceAvailable;
  }

  /**
   * Only sets a flag here, unlike the library, whose setupService also creates its connection
   * service object.
   */
  public void setupService() {
    serviceAvailable = true;
  }

  /**
   * The device argument is ignored here, and only the reported state moves to listening.
   */
  public void startService(int device) {
    state = BluetoothState.STATE_LISTEN;
  }

  public void stopService() {
    disconnect();
    serviceAvailable = false;
  }

  // Every target is reached the same way: the serial port profile.
  public void setDeviceTarget(int device) {
  }

  public int getServiceState() {
    return state;
  }

  public void setOnDataReceivedListener(OnDataReceivedListener listener) {
    dataListener = listener;
  }

  public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
    connectionListener = listener;
  }

  public void connect(Intent data) {
    final String address = data.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS);
    final BluetoothDevice device = adapter.getRemoteDevice(address);
    state = BluetoothState.STATE_CONNECTING;
    new Thread(new Runnable() {
      @Override
      public void run() {
        BluetoothSocket s = null;
        try {
          s = device.createRfcommSocketToServiceRecord(UUID_SPP);
          s.connect();
        } catch (IOException | SecurityException e) {
          close(s);
          state = BluetoothState.STATE_NONE;
          handler.post(new Runnable() {
            public void run() {
              if (connectionListener != null) connectionListener.onDeviceConnectionFailed();
            }
          });
          return;
        }
        socket = s;
        state = BluetoothState.STATE_CONNECTED;
        final String name = device.getName();
        handler.post(new Runnable() {
          public void run() {
            if (connectionListener != null) connectionListener.onDeviceConnected(name, address);
          }
        });
        read(s);
      }
    }).start();
  }

  // Hands on each line the device sends until the connection ends.
  private void read(BluetoothSocket s) {
    try {
      InputStream in = s.getInputStream();
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) {
        if (b == '\n') {
          final byte[] bytes = line.toByteArray();
          line.reset();
          handler.post(new Runnable() {
            public void run() {
              if (dataListener != null) dataListener.onDataReceived(bytes, new String(bytes));
            }
          });
        } else if (b != '\r') {
          line.write(b);
        }
      }
    } catch (IOException e) {
    }
    if (socket == s && state == BluetoothState.STATE_CONNECTED) {
      disconnect();
      handler.post(new Runnable() {
        public void run() {
          if (connectionListener != null) connectionListener.onDeviceDisconnected();
        }
      });
    }
  }

  public void send(byte[] data, boolean CRLF) {
    if (state != BluetoothState.STATE_CONNECTED) return;
    try {
      OutputStream out = socket.getOutputStream();
      out.write(data);
      if (CRLF) out.write("\r\n".getBytes());
      out.flush();
    } catch (IOException e) {
    }
  }

  public void disconnect() {
    state = BluetoothState.STATE_NONE;
    close(socket);
    socket = null;
  }

  private void close(BluetoothSocket s) {
    try {
      if (s != null) s.close();
    } catch (IOException e) {
    }
  }
}
