// Stand-in for the Bluetooth serial library's DeviceList activity, which no registry serves:
// lists the paired devices and returns the one tapped as its RESULT_OK result. Built in code.
package app.akexorcist.bluetotohspp.library;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class DeviceList extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("Cihaz Seçiniz");
    BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    final List<String> adresler = new ArrayList<String>();
    List<String> satirlar = new ArrayList<String>();
    // Only paired devices are listed; unlike the library's device list, this one offers no scan
    // for new devices.
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      adresler.add(device.getAddress());
      satirlar.add(device.getName() + "\n" + device.getAddress());
    }
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, satirlar));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, adresler.get(position)));
        finish();
      }
    });
    setContentView(list);
  }
}
