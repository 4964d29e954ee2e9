/*
 * Runs a web application inside a WebView and gives its page scripts access to device features
 * through a bridge object registered as "MainActivity". Startup goes onCreate, then
 * checkPermissions, then onRequestPermissionsResult, then initialize, which creates the local
 * SQLite tables, starts GPS updates and the Bluetooth serial service, installs the page callbacks,
 * and lets startElvario choose the first URL from the stored link and the launch intent extras.
 * The device picker, the Bluetooth enable prompt, the file chooser and the barcode scanner all
 * report back through onActivityResult, keyed by the request-code constants. State shared between
 * page calls and callbacks lives in the static webview, in publiclink and readingString, and in
 * the Globals singleton, which holds the coordinates and the barcode callback.
 */
package com.elvario.online2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;
import app.akexorcist.bluetotohspp.library.BluetoothState;
import app.akexorcist.bluetotohspp.library.DeviceList;

import com.elvario.online2.Utils.Globals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
  /**
   * The request codes must stay distinct, because onActivityResult tells the device picker, the
   * Bluetooth prompt, the chooser and the scanner apart only by these values.
   */
  private static final int FILECHOOSER_RESULTCODE = 2888;
  private static final int REQUEST_CONNECT_DEVICE = 384;
  private static final int REQUEST_ENABLE_BT = 385;
  private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
  private static final int REQUEST_BARCODE = 386;
  /**
   * Static so that the static loadUrl can reach it without an instance; initialize overwrites it
   * each time an activity instance gets through the permission check.
   */
  private static WebView webview;
  /**
   * Used from Android 12 (API 31) on, where BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime
   * permissions; older releases use the shorter list below. Denying any entry ends the activity.
   */
  private static final String REQUIRED_SDK_PERMISSIONS[] = new String[] {"android.permission.CAMERA", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT","android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CALL_PHONE"};
  private static final String REQUIRED_SDK_PERMISSIONS_OLD[] = new String[] {"android.permission.CAMERA", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CALL_PHONE"};
  /**
   * Receives the gps column of row 1 of tbpersonel each time personelBilgiVer runs.
   */
  private String gpsIzin = "";
  private Globals globals = Globals.getInstance();
  private ProgressBar progress;
  private String publiclink = "";
  /**
   * False from every page start until the delayed reveal task has run; onPageFinished checks it to
   * choose between scheduling the reveal and injecting colour ids.
   */
  private boolean loading = false;
  /**
   * Reveal delay in milliseconds. It starts at 2000, but onPageStarted sets it to 1 and nothing
   * raises it again, so after any page start the swap is scheduled 1 ms after the finish.
   */
  private int loadingTime = 2000;
  private Handler loadHandler;
  private Runnable loadingTask;
  private BluetoothSPP bt;
  /**
   * Shown when a device connection starts in onActivityResult and dismissed by the connected and
   * failed callbacks of the connection listener.
   */
  private ProgressDialog mBluetoothConnectProgressDialog;
  private Activity activity;
  private Window window;
  /**
   * Pending upload callback from the page. It has to receive exactly one value, a Uri or null, and
   * is then cleared so that a later chooser request can be honoured.
   */
  private ValueCallback<Uri> mUploadMessage;
  /**
   * Target file for a camera capture. The camera writes to it instead of returning a Uri, so the
   * result handler falls back to this value when the returned intent is null.
   */
  private Uri mCapturedImageURI = null;
  /**
   * Bluetooth text received so far. Each message is appended, and the page reads the buffer with
   * getReadString and replaces it with setReadString.
   */
  private String readingString = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // initialize is not called directly; it runs only through onRequestPermissionsResult, either
    // from the system callback or from the synthetic call made when nothing is missing.
    checkPermissions();

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {   //Result Kontrol Bölümü
    super.onActivityResult(requestCode, resultCode, data);

    Log.v("requestCode", String.valueOf(requestCode));
    switch (requestCode) {
      case REQUEST_CONNECT_DEVICE:
        if (resultCode == Activity.RESULT_OK) {                                   // cihaz seçildiyse
          // The returned intent carries the device chosen in DeviceList. The dialog that follows
          // cannot be cancelled (last argument false) and stays up until the connection listener
          // dismisses it.
          bt.connect(data);
          mBluetoothConnectProgressDialog = ProgressDialog.show(MainActivity.this, "Cihaza bağlanılıyor...",
                  "Bekleyiniz", true, false);

        }
        break;
      case REQUEST_ENABLE_BT:
        if (resultCode == Activity.RESULT_OK) {                                   // bluetoothdevice açıldıysa
          // Once Bluetooth is on, the service is started and baglanFunction is re-entered, which
          // now passes the enabled check and goes on to the service and device-list steps.
          bt.setupService();
          bt.startService(BluetoothState.DEVICE_ANDROID);
          baglanFunction();

        } else {
          Toast.makeText(getApplicationContext()
                  , "Bluetooth açma isteğini iptal ettiniz."
                  , Toast.LENGTH_SHORT).show();
        }
        break;

      case FILECHOOSER_RESULTCODE: {
        // Without a pending callback there is no one to answer, so the result is dropped.
        if (null == mUploadMessage)
          return;

        Uri result = null;
        // Capture photo from camera callback will not return a file uri.
        // We need to retrieve that file form the captured image filename.

        try {
          if (resultCode == RESULT_OK)
          {
            // A cancelled chooser leaves result null. A camera capture usually returns no intent,
            // so the pre-chosen file Uri stands in; a picked document arrives as data.getData().
            result = data == null ? mCapturedImageURI : data.getData();
          }
        } catch (Exception e) {
          Toast.makeText(getApplicationContext(), "activity :" + e,
                  Toast.LENGTH_LONG).show();
        }

        // The page is answered even with null on cancel or error; clearing the field afterwards
        // keeps a stale callback from being answered twice.
        mUploadMessage.onReceiveValue(result);
        mUploadMessage = null;

      }
      break;
      case REQUEST_BARCODE:
        if (resultCode == Activity.RESULT_OK) {
          // SCAN_RESULT is the extra the scanner app returns. It is forwarded to the page function
          // stored by startBarcodeReader.
          sendBarcode(data.getStringExtra("SCAN_RESULT"));
        }
        break;
    }
  }


  @Override
  public void onBackPressed() {
    // Back only walks the page history. With no history nothing happens, because super is not
    // called, so the back key never closes the activity.
    if (webview != null && webview.canGoBack()) {
      webview.goBack();
    }
  }

  protected void checkPermissions() {
    final List<String> missingPermissions = new ArrayList<String>();

    // check all required dynamic permissions
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      for (final String permission : REQUIRED_SDK_PERMISSIONS) {
        final int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
          missingPermissions.add(permission);
        }
      }
      if (!missingPermissions.isEmpty()) {
        // request all missing permissions
        final String[] permissions = missingPermissions
                .toArray(new String[missingPermissions.size()]);
        ActivityCompat.requestPermissions(this, permissions,
                REQUEST_CODE_ASK_PERMISSIONS);
      } else {
        // When nothing is missing, an all-granted result array is built so that the same handler
        // starts initialize; for example, seven permissions give an array of seven
        // PERMISSION_GRANTED entries.
        final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.length];
        Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
        onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS,
                REQUIRED_SDK_PERMISSIONS, grantResults);
      }
    }
    else {
      Log.d("***", "123123");
      for (final String permission : REQUIRED_SDK_PERMISSIONS_OLD) {
        final int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
          missingPermissions.add(permission);
        }
      }
      if (!missingPermissions.isEmpty()) {
        // request all missing permissions
        final String[] permissions = missingPermissions
                .toArray(new String[missingPermissions.size()]);
        ActivityCompat.requestPermissions(this, permissions,
                REQUEST_CODE_ASK_PERMISSIONS);
      } else {
        final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS_OLD.length];
        Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
        onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS,
                REQUIRED_SDK_PERMISSIONS_OLD, grantResults);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CODE_ASK_PERMISSIONS:
        // Scans from the last entry down, so if several permissions are denied the toast names the
        // one latest in the request order. If the request was interrupted the arrays are empty,
        // the loop does nothing and initialize still runs.
        for (int index = permissions.length - 1; index >= 0; --index) {
          if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
            // exit the app if one permission is not granted
            Toast.makeText(
                    this,
                    "Required permission '" + permissions[index]
                            + "' not granted, exiting", Toast.LENGTH_LONG).show();
            finish();
            return;
          }
        }
        // all permissions were granted
        initialize();
        break;
    }
  }

  /**
   * Runs once the permissions are granted. The Bluetooth service, the location listener and the
   * page callbacks are all set up before startElvario, whose URL loads are posted and therefore
   * run only after this method has also registered the bridge and enabled JavaScript.
   */
  public void initialize() {
    SQLiteDatabase sql;
    sql = openOrCreateDatabase("elvario.db", MODE_PRIVATE, null);
    try {
      // IF NOT EXISTS makes these statements harmless on every start. Each table is used as a
      // single-row store at id 1, written with INSERT OR REPLACE.
      sql.execSQL("CREATE TABLE IF NOT EXISTS tbkullanici  (id INTEGER PRIMARY KEY, mno TEXT not null, kadi TEXT not null, sifre TEXT not null, link TEXT not null);");
      sql.execSQL("CREATE TABLE IF NOT EXISTS tbajanda (id INTEGER PRIMARY KEY, name TEXT not null, konu TEXT not null);");
      sql.execSQL("CREATE TABLE IF NOT EXISTS tbserviceayar (id INTEGER PRIMARY KEY, mesaj TEXT not null, ajanda TEXT not null);");
      sql.execSQL("CREATE TABLE IF NOT EXISTS tbpersonel (id INTEGER PRIMARY KEY, personel TEXT not null, gps TEXT not null);");
      sql.execSQL("CREATE TABLE IF NOT EXISTS tbmessage (id INTEGER PRIMARY KEY, name TEXT not null, konu TEXT not null);");
    } catch (SQLException e) {
      e.printStackTrace();
    }

    webview = findViewById(R.id.webView1);
    webview.getSettings().setAllowFileAccess(false);
    webview.getSettings().setAllowFileAccessFromFileURLs(false);

    WebView loading_view = findViewById(R.id.webView2);
    loading_view.getSettings().setAllowFileAccess(false);
    loading_view.getSettings().setAllowFileAccessFromFileURLs(false);
    loading_view.loadUrl("file:///android_asset/loading.html");
    // "0000000" marks that no GPS fix has arrived yet; LatitudeAl and LongitudeAl return an empty
    // string while it is stored.
    globals.setSavedLatitude("0000000");
    globals.setSavedLongitude("0000000");
    ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, new LocationListener() {
      public void onLocationChanged(Location location) {
        globals.setSavedLatitude(String.valueOf(location.getLatitude()));
        globals.setSavedLongitude(String.valueOf(location.getLongitude()));
      }

      public void onStatusChanged(String provider, int status, Bundle extras) {
      }

      public void onProviderEnabled(String provider) {
      }

      public void onProviderDisabled(String provider) {
      }
    });


    progress = findViewById(R.id.progressBar1);
    // Max 100 matches the 0–100 range that onProgressChanged delivers.
    progress.setMax(100);
    bt = new BluetoothSPP(this);
    activity = this;
    window = this.getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    }
    try {

      // If setup throws, only a toast is shown and initialization goes on, so the later Bluetooth
      // calls still use this instance.
      if (!bt.isServiceAvailable()) {

        bt.setupService();

        bt.startService(BluetoothState.DEVICE_ANDROID);

      }
    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), "Bluetooht bulunamadı.", Toast.LENGTH_SHORT).show();
    }
    bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
      public void onDataReceived(byte[] data, String message) {
        Toast.makeText(MainActivity.this, "Yazıcı Uyarı:" + message, Toast.LENGTH_SHORT).show();
        // Each received message is shown as a toast and appended to the shared buffer that the
        // page reads.
        updateReceivedData(message);

      }
    });

    bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
      public void onDeviceDisconnected() {
        Toast.makeText(MainActivity.this, "Bağlantı Koptu.", Toast.LENGTH_SHORT).show();

      }

      public void onDeviceConnectionFailed() {
        // Dismisses the dialog that onActivityResult opened when the connection was started.
        mBluetoothConnectProgressDialog.dismiss();
        Toast.makeText(MainActivity.this, "Bağlantı Hatası.", Toast.LENGTH_SHORT).show();
      }

      public void onDeviceConnected(String name, String address) {
        mBluetoothConnectProgressDialog.dismiss();
        Toast.makeText(MainActivity.this, name + "Cihazına bağlanıldı.", Toast.LENGTH_SHORT).show();
      }
    });

    webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    else
      webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    webview.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView view, int newProgress) {
        activity.setProgress(newProgress * 1000);
        progress.setProgress(newProgress);
      }

      // Offers the camera or a file picker; the result arrives in onActivityResult
      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUploadMessage = uploadMsg;
        Intent photoPickerIntent;
        try {   //dosya yükleniyor
          // Captures go to an "AndroidExampleFolder" subfolder of the shared Pictures directory,
          // created if absent.
          File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AndroidExampleFolder");
          if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
          }
          // The name uses the current epoch milliseconds, so a capture at 1700000000000 ms would
          // be saved as IMG_1700000000000.jpg.
          File file = new File(
                  imageStorageDir + File.separator + "IMG_"
                          + System.currentTimeMillis()
                          + ".jpg");
          mCapturedImageURI = Uri.fromFile(file);
          final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
          photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
          photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
          photoPickerIntent.setType("*/*");
          Intent chooserIntent = Intent.createChooser(photoPickerIntent, "Dosya Seçimi");
          // The camera intent is offered next to the generic any-type picker in one chooser;
          // whichever the user picks reports under FILECHOOSER_RESULTCODE.
          chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });
          startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
        } catch (Exception ex) {
          Toast.makeText(getBaseContext(), "Exception:" + ex,
                  Toast.LENGTH_LONG).show();
          // On failure the page is answered with null at once so that it is not left waiting for a
          // result.
          mUploadMessage.onReceiveValue(null);
          mUploadMessage = null;
        }
      }

      public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        openFileChooser(new ValueCallback<Uri>() {
          public void onReceiveValue(Uri value) {
            filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
          }
        }, "");
        return true;
      }

      public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        openFileChooser(uploadMsg, "");
      }

      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        Log.v("Kitkat", "chooser");
        openFileChooser(uploadMsg, acceptType);
      }

      public boolean onConsoleMessage(ConsoleMessage cm) {
        // Console output is routed to the empty overload below, so page console messages are
        // dropped; returning true marks them as handled.
        onConsoleMessage(cm.message(), cm.lineNumber(), cm.sourceId());
        return true;
      }

      @Override
      public void onConsoleMessage(String message, int lineNumber, String sourceID) {
      }
    });
    webview.setWebViewClient(new WebViewClient() {
      @Override
      public void onReceivedError(WebView view, int errorCode,
                                  String description, String failingUrl) {

        // Any load error in the main view replaces the page with the bundled settings page and
        // asks the user to check the connection.
        webview.loadUrl("file:///android_asset/www/settings.html");
        Toast.makeText(MainActivity.this, "Lütfen internet bağlantınızı kontrol ediniz.", Toast.LENGTH_SHORT).show();
        super.onReceivedError(view, errorCode, description, failingUrl);
      }

      @Override
      public void onPageFinished(WebView view, String url) {

        Log.v("loading", "load:" + loading);
        // First finish after a start: the loading view is swapped for the page after loadingTime
        // ms. The else branch runs only when a finish arrives after the reveal task has run with
        // no page start in between.
        if (!loading) {

          loadHandler = new Handler();
          loadingTask = new Runnable() {

            @Override
            public void run() {

              findViewById(R.id.webView1).setVisibility(View.VISIBLE);
              findViewById(R.id.webView2).setVisibility(View.GONE);
              // Writes the session cookies to persistent storage once the page is shown.
              CookieSyncManager.getInstance().sync();
              loadHandler.removeCallbacks(loadingTask);
              loading = true;
              findViewById(R.id.progressBar1).setVisibility(View.GONE);
            }
          };

          loadHandler.postDelayed(loadingTask, loadingTime);
        } else {

          findViewById(R.id.progressBar1).setVisibility(View.GONE);
          // The injected values are R.color resource ids, not ARGB colours; the page can pass one
          // back to statusBarColor, which resolves it through getColor.
          webview.loadUrl("javascript:window.header_blue="
                  + R.color.header_blue + ";" + "window.header_dark="
                  + R.color.header_dark + ";" + "window.header_green="
                  + R.color.header_green + ";" + "window.md_grey_900="
                  + R.color.md_grey_900 + ";");
        }

      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every navigation shows the loading view and progress bar again and resets the flag and
        // delay that onPageFinished reads.
        statusBarColor(R.color.header_blue);
        progress.setProgress(0);
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        findViewById(R.id.webView2).setVisibility(View.VISIBLE);
        findViewById(R.id.webView1).setVisibility(View.GONE);
        loading = false;
        loadingTime = 1;
      }
    });

    // Passing false skips the reachability check, so at startup only connectivity, the stored link
    // and the intent extras decide the first page.
    startElvario(false);

    webview.addJavascriptInterface(this, "MainActivity");

    WebSettings webSettings = webview.getSettings();
    webSettings.setJavaScriptEnabled(true);

    statusBarColor(R.color.header_blue);
  }

  @JavascriptInterface
  public void statusBarColor(final int renk) {

    // setStatusBarColor exists from API 21 (Lollipop); below that the call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      runOnUiThread(new Runnable() {
        @Override
        public void run() {

          // A resource id of 0 or less is ignored, and an unknown id throws inside getColor, which
          // is caught and logged.
          if (renk > 0) {
            try {
              window.setStatusBarColor(activity.getResources().getColor(renk));
            } catch (Exception ex) {
              ex.printStackTrace();
            }

          }

        }
      });
    }
  }

  @JavascriptInterface
  public void startElvario(boolean live) {

    // Without a network the settings page is loaded instead. Otherwise the choice is: an
    // unreachable stored link when live is true, then a message notification extra, then the
    // AJANDA extra, then the default URL when no link is stored, and finally the stored home page.
    if (isOnline()) {
      try {
        final SQLiteDatabase sql;
        sql = openOrCreateDatabase("elvario.db", MODE_PRIVATE, null);
        Cursor cursor = sql.rawQuery("select link from tbkullanici where id = 1", null);
        if (cursor.moveToFirst()) {
          do {

            // id is the primary key, so at most one row matches; if the query fails or finds
            // nothing, publiclink keeps its earlier value.
            publiclink = cursor.getString(0);

          } while (cursor.moveToNext());
        }
        cursor.close();
        sql.close();
      } catch (SQLiteException e) {

      }

      // programBilgi returns "1" when no settings row exists, so both flags count as enabled
      // before anything has been saved.
      String MS = programBilgi("mesaj");
      String AS = programBilgi("ajanda");
      final Bundle bundle = getIntent().getExtras();

      // isLive is evaluated for this log line even when live is false.
      Log.v("isLive", String.valueOf(isLive(publiclink)));
      // The empty-link check means a user with no stored link is never sent to settings by the
      // reachability test.
      if (live && !isLive(publiclink) && !"".equals(publiclink)) {
        webview.post(new Runnable() {
          @Override
          public void run() {
            webview.loadUrl("file:///android_asset/www/settings.html");
          }
        });

        Toast.makeText(this, "Sayfa bulunamadı.", Toast.LENGTH_SHORT).show();

      } else {

        if (bundle != null && bundle.containsKey("com.elvario.online.notifyId")) {

          webview.post(new Runnable() {
            @Override
            public void run() {
              webview.loadUrl(publiclink + "index.php?cordova=true&autopage=mesaj&mesaj_id=" + bundle.getString("com.elvario.online.notifyId"));
            }
          });


        } else if (bundle != null && bundle.containsKey("AJANDA")) {

          webview.post(new Runnable() {
            @Override
            public void run() {
              webview.loadUrl(publiclink + "index.php?cordova=true&module=true&autopage=34");
            }
          });
        } else {

          if (publiclink.equals("")) {

            webview.post(new Runnable() {
              @Override
              public void run() {
                webview.loadUrl("http://www.portal.example/m/index.php?cordova=true");
              }
            });


          } else {
            webview.post(new Runnable() {
              @Override
              public void run() {
                webview.loadUrl(publiclink + "index.php?cordova=true");
              }
            });

            if (MS.equals("1")) {
              Log.v("MS", MS + " Enabled");
            } else {
              Log.v("MS", MS + " Disabled");
            }

            if (AS.equals("1")) {
              Log.v("AS", AS + " Enabled");
            } else {
              Log.v("AS", AS + " Disabled");
            }

            // Refreshes gpsIzin from the personnel row whenever the stored home page is opened.
            personelBilgiVer();
          }

        }
      }
    } else {

      webview.post(new Runnable() {
        @Override
        public void run() {
          webview.loadUrl("file:///android_asset/www/settings.html");

        }
      });
      Toast.makeText(this, "Lütfen internet bağlantınızı kontrol ediniz.", Toast.LENGTH_SHORT).show();

    }
  }

  @JavascriptInterface
  public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    // A connection that is still being set up also counts as online.
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }

  @JavascriptInterface
  public boolean isLive(String urlStr) {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(urlStr);
      conn = (HttpURLConnection) url.openConnection();
      // HEAD fetches only the status and headers, with 5-second connect and read limits.
      conn.setRequestMethod("HEAD");
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);
      conn.connect();
      // HttpURLConnection follows same-protocol redirects itself, so a Location header left here
      // usually points to another protocol. It is followed recursively unless it equals the
      // current URL; any exception, such as a malformed or relative target, gives false.
      final String newLocation = conn.getHeaderField("Location");
      if (newLocation == null || urlStr.equals(newLocation)) {
        return (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
      } else {
        // follow the redirect
        return isLive(newLocation);
      }
    } catch (Exception e) {
      return false;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  @JavascriptInterface
  public String programLink() {
    // Falls back to the default portal URL when no user row can be read. The result is also stored
    // in publiclink, so calling this changes what later loads use.
    publiclink = "http://www.portal.example/m/";
    SQLiteDatabase sql;
    sql = openOrCreateDatabase("elvario.db", MODE_PRIVATE, null);
    try {
      Cursor cursor = sql.rawQuery("select link from tbkullanici where id = 1", null);
      if (cursor.moveToFirst()) {
        do {

          publiclink = cursor.getString(0);

        } while (cursor.moveToNext());
      }
      cursor.close();
      sql.close();
    } catch (SQLiteException e) {

    }
    return publiclink;
  }

  @JavascriptInterface
  public void copyClipboard(String str) {
    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    clipboard.setText(str);
    Toast.makeText(this, "Kopyaland\u0131", Toast.LENGTH_SHORT).show();
  }

  @JavascriptInterface
  public void turnGPSOn() {
    String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

    // The secure setting lists the enabled location providers as text, and the broadcast is sent
    // only when "gps" is not among them.
    if (!provider.contains("gps")) { //if gps is disabled
      final Intent poke = new Intent();
      poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
      poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
      poke.setData(Uri.parse("3"));
      sendBroadcast(poke);
    }
  }

  @JavascriptInterface
  public String mesajSil(String mid) {
    String sonuc = "0";
    try {
      final SQLiteDatabase sql;
      sql = openOrCreateDatabase("elvario.db", MODE_PRIVATE, null);

      // The id is bound as a parameter. The method returns "1" whenever the statement runs, even
      // if no row matched, and "0" only on SQLException.
      sql.execSQL("DELETE FROM tbmessage where id=?", new Object[] { mid });
      sonuc = "1";

    } catch (SQLException e) {
    }
    return sonuc;
  }

  @JavascriptInterface
  public void personelBilgiAl(String per, String gps) {
    try {
      final SQLiteDatabase sql;
      sql = openOrCreateDatabase("elvario.db", MODE_PRIVATE, null);

      // Always writes row 1, replacing any previous personnel entry, and then reloads gpsIzin from
      // it.
      sql.execSQL("INSERT OR REPLACE INTO tbpersonel (id , personel, gps) "
              + "VALUES (1, ?, ?);", new Object[] { per, gps });
      personelBilgiVer();

    } catch (SQLException e) {
      Toast.makeText(this, "Personel Kaydedilemedi", Toast.LENGTH_SHORT).show();
    }
  }

  @JavascriptInterface
  public void serviceAyarlar(String MS, String AS) {
    try {
      SQLiteDatabase sql = openOrCreateDatabase("elvario.db", MODE_PRIVATE, null);
      // Both flags are stored as strings at row 1; startElvario later treats exactly "1" as
      // enabled.
      sql.execSQL("INSERT OR REPLACE INTO tbserviceayar (id, mesaj, ajanda) VALUES (1, ?, ?);", new Object[] { MS, AS });

      Log.v("mesajService", MS);
      if (MS.equals("1")) {
        Log.v("mesajService", "enable");


      } else {
        Log.v("mesajService", MS + " disabled");

      }
      if (AS.equals("1")) {
        Log.v("ajandaService", "enable");

      } else {
        Log.v("ajandaService", AS + " disabled");


      }

    } catch (SQLException e) {
    }
  }

  @JavascriptInterface
  public String programBilgi(String deger) {

    SQLiteDatabase sql;
    sql = openOrCreateDatabase("elvario.db", MODE_PRIVATE, null);
    String sonuc = "1";
    // The column name is concatenated into the query text, so only these three names reach it; any
    // other name, or a missing row, gives the default "1".
    if (!Arrays.asList("id", "mesaj", "ajanda").contains(deger)) {
      return sonuc;
    }
    try {
      Cursor cursor = sql.rawQuery("select " + deger + " from tbserviceayar where id = 1", null);
      if (cursor.moveToFirst()) {
        do {

          sonuc = cursor.getString(0);

        } while (cursor.moveToNext());
      }
      cursor.close();
      sql.close();
    } catch (SQLiteException e) {

    }
    return sonuc;
  }

  @JavascriptInterface
  public void kullaniciBilgiAl(String mno, String kullaniciadi, String sifre,
                               String extralink) {

    try {
      final SQLiteDatabase sql;
      sql = openOrCreateDatabase("elvario.db", MODE_PRIVATE, null);
      try {
        // The message table is cleared before the new user is stored, and a failure here is
        // ignored so the user save still goes ahead.
        sql.execSQL("DELETE FROM tbmessage;");
      } catch (SQLException e) {
      }
      // Re-saves the current service flags, which also creates the settings row with defaults;
      // with an empty table both reads give "1" and the row (1, "1", "1") is written.
      serviceAyarlar(programBilgi("mesaj"), programBilgi("ajanda"));
      // The delete together with the id-1 insert leaves exactly one user row, whose link column is
      // read as publiclink at the next start.
      sql.execSQL("DELETE FROM tbkullanici;");
      sql.execSQL("INSERT OR REPLACE INTO tbkullanici (id , mno, kadi, sifre, link) "
              + "VALUES (1, ?, ?, ?, ?);", new Object[] { mno, kullaniciadi, sifre, extralink });
    } catch (SQLException e) {
      Toast.makeText(this, "Kullanıcı Kaydedilemedi", Toast.LENGTH_SHORT).show();
    }

  }

  @JavascriptInterface
  public String LatitudeAl() {

    Log.v("Latitude", "a" + globals.getSavedLatitude().equals("0000000"));
    // Before the first GPS fix the sentinel is still stored, so the page gets "" rather than a
    // coordinate.
    if (!globals.getSavedLatitude().equals("0000000")) {
      Log.v("Latitude", globals.getSavedLatitude());
      return globals.getSavedLatitude();

    } else {
      Log.v("Latitude", "bos");
      return "";

    }

  }

  @JavascriptInterface
  public String LongitudeAl() {

    if (!globals.getSavedLongitude().equals("0000000")) {
      Log.v("Longitude", globals.getSavedLongitude());
      return globals.getSavedLongitude();
    } else {
      Log.v("Longitude", "bos");
      return "";
    }

  }

  @JavascriptInterface
  public void personelBilgiVer() {

    try {
      SQLiteDatabase sql;
      sql = openOrCreateDatabase("elvario.db", MODE_PRIVATE, null);
      Cursor cursor = sql.rawQuery("select personel,gps from tbpersonel where id = 1", null);
      if (cursor.moveToFirst()) {
        do {

          // Only the gps column is kept; the personel value is read and discarded.
          cursor.getString(0);
          gpsIzin = cursor.getString(1);

        } while (cursor.moveToNext());
      }
      cursor.close();
      sql.close();
    } catch (SQLException e) {
    }

  }

  @JavascriptInterface
  public void Ayarlar() {
    // WebView calls must run on its own thread, so the load is posted instead of run on the bridge
    // thread.
    webview.post(new Runnable() {
      @Override
      public void run() {
        webview.loadUrl("file:///android_asset/www/settings.html");
      }
    });
  }

  @JavascriptInterface
  public void projeClose() {
    finish();
  }

  @JavascriptInterface
  public void openFile(String url, String name) {
    // The download finishes, or fails and is logged, before the viewer is started, so the intent
    // points at whatever file is present by then.
    DownloadFromUrl(url, name);
    Log.v("url", url);
    File file = new File(getExternalFilesDir(null) + "/elvario/" + name);
    // The authority is the package name plus ".dosyalar" and must match a FileProvider declared
    // for the app, with the elvario folder inside one of its configured paths.
    Uri path = FileProvider.getUriForFile(this, getPackageName() + ".dosyalar", file);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    String type = "*/*";
    if (url.contains(".doc") || url.contains(".docx")) {
      // Word document
      type = "application/msword";
      intent.setDataAndType(path, type);
    } else if (url.contains(".pdf")) {
      // PDF file
      type = "application/pdf";
      intent.setDataAndType(path, type);
    } else if (url.contains(".ppt") || url.contains(".pptx")) {
      // Powerpoint file
      type = "application/vnd.ms-powerpoint";
      intent.setDataAndType(path, type);
    } else if (url.contains(".xls") || url.contains(".xlsx")) {
      // Excel file
      type = "application/vnd.ms-excel";
      intent.setDataAndType(path, type);
    } else if (url.contains(".zip") || url.contains(".rar")) {
      // ZIP or RAR archive
      type = "application/zip";
      intent.setDataAndType(path, type);
    } else if (url.contains(".rtf")) {
      // RTF file
      type = "application/rtf";
      intent.setDataAndType(path, type);
    } else if (url.contains(".wav") || url.contains(".mp3")) {
      // WAV or MP3 audio file
      type = "audio/x-wav";
      intent.setDataAndType(path, type);
    } else if (url.contains(".gif")) {
      // GIF file
      type = "image/gif";
      intent.setDataAndType(path, type);
    } else if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png")) {
      // JPG or PNG file
      type = "image/jpeg";
      intent.setDataAndType(path, type);
    } else if (url.contains(".txt")) {
      // Text file
      type = "text/plain";
      intent.setDataAndType(path, type);
    } else if (url.contains(".3gp") || url.contains(".mpg") ||
            url.contains(".mpeg") || url.contains(".mpe") || url.contains(".mp4") || url.contains(".avi")) {
      // Video files
      type = "video/*";
      intent.setDataAndType(path, type);
    } else {
      intent.setDataAndType(path, type);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The read grant lets the chosen viewer open the content Uri.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(intent);
    // Hides the page's jQuery Mobile loading indicator once the viewer has been launched.
    loadUrl("javascript:$.mobile.loading('hide');");
  }

  @JavascriptInterface
  public void DownloadFromUrl(final String url, String name) {
    // Files land in the app-specific external folder under elvario, with the caller's name as the
    // file name; an existing file with that name is overwritten.
    File dir = new File(getExternalFilesDir(null), "elvario");
    dir.mkdirs();
    try (InputStream in = new URL(url).openStream();
         OutputStream out = new FileOutputStream(new File(dir, name))) {
      byte[] buffer = new byte[8192];
      // Copies in 8 KB chunks until read returns -1. An IOException only gets logged, so a partly
      // written file can be left behind.
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
    } catch (IOException e) {
      Log.v("DownloadFromUrl", e.toString());
    }
  }

  @JavascriptInterface
  public void javaScriptYazdir(final String metin) {
    // When no device is connected the text is not sent; the connection flow starts instead and the
    // page has to print again after connecting.
    if (bt.getServiceState() != BluetoothState.STATE_CONNECTED) {

      baglanFunction();
    } else {
      // Each "¡" becomes a newline before the text is encoded with the platform default charset
      // and sent.
      bt.send(metin.replaceAll("¡", "\n").getBytes(), true);


    }
  }

  @JavascriptInterface
  public void baglanFunction() {

    // Three stages: with Bluetooth off the user is asked to enable it and onActivityResult
    // re-enters here; with no service one is only started; otherwise any current link is dropped
    // and the device list is opened.
    if (!bt.isBluetoothEnabled()) {
      Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(intent, REQUEST_ENABLE_BT);

    } else {
      if (!bt.isServiceAvailable()) {
        bt.setupService();
        bt.startService(BluetoothState.DEVICE_ANDROID);
      } else {
        if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
          bt.disconnect();
        }

        // DEVICE_OTHER targets devices other than Android phones, after the service was started as
        // DEVICE_ANDROID.
        bt.setDeviceTarget(BluetoothState.DEVICE_OTHER);
        Intent intent = new Intent(getApplicationContext(), DeviceList.class);
        startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
      }
    }
  }

  @JavascriptInterface
  static void loadUrl(final String url) {
    // Posting runs the load on the WebView's thread, so this can be called from the bridge thread
    // or a Bluetooth callback.
    webview.post(new Runnable() {
      @Override
      public void run() {
        webview.loadUrl(url);
      }
    });
  }

  @JavascriptInterface
  public void startBarcodeReader(String fonksiyon, String params) {
    // The callback name and params are kept in Globals until the scan result returns through
    // onActivityResult.
    globals.setFonksiyon(fonksiyon);
    globals.setParams(params);
    startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_BARCODE);
  }

  @JavascriptInterface
  public void sendBarcode(String result) {
    // With fonksiyon "onScan", params "p1" and result "123" this builds "javascript:onScan('123',
    // 'p1');".
    String gelen = "javascript:" + globals.getFonksiyon() + "('" + result + "', '" + globals.getParams() + "');";
    Log.v("urlsi", gelen);
    loadUrl(gelen);
  }


  @JavascriptInterface
  public void yeniUygulamaIndir() {
    try {
      // Opens the store app through a market: URI; when no app handles that scheme, the web store
      // page is opened instead.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
              + "com.elvario.mobile")));

    } catch (ActivityNotFoundException anfe) {
      startActivity(new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id="
                      + "com.elvario.mobile")));
    }

  }

  @JavascriptInterface
  public void openGoogleMaps(String lat, String lng, String name) {
    try {
      // With lat "41.0", lng "29.0" and name "Depo" the URI is "geo:0,0?q=41.0,29.0?z=11(Depo)".
      // Any failure, such as no app handling geo: URIs, shows the toast.
      final String label = String.format(Locale.ENGLISH,
              "geo:0,0?q=" + lat + "," + lng + "?z=11" + "(" + name + ")");
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(label)));

    } catch (Exception e) {

      Toast.makeText(this, "Lütfen Google Maps uygulamasını yükleyiniz.",
              Toast.LENGTH_LONG).show();
    }
  }

  @JavascriptInterface
  public void CallPhone(String phone) {
    // ACTION_CALL places the call without a confirmation screen and relies on CALL_PHONE, which is
    // part of both permission lists.
    Intent i = new Intent(Intent.ACTION_CALL);
    i.setData(Uri.parse("tel:" + phone));
    startActivity(i);

  }

  @JavascriptInterface
  public void MesaggePhone(String phone) {

    // smsto: opens a message composer addressed to the number without sending anything.
    Uri smsUri = Uri.parse("smsto:" + phone);
    Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
    startActivity(intent);
  }

  @JavascriptInterface
  public void shareText(String parameterstxt, String url) {

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_SUBJECT, parameterstxt);
    intent.putExtra(Intent.EXTRA_TEXT, url);
    // Clears the share target from this task when the task is reset, so returning to the app shows
    // the app rather than the share screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    intent.setType("text/plain");
    startActivity(Intent.createChooser(intent, "Paylaşacağınız uyugulamayı seçiniz..."));
  }

  @JavascriptInterface
  private void updateReceivedData(String rcvedString) {
    // Appends instead of replacing, so messages build up until the page resets the buffer through
    // setReadString.
    readingString += rcvedString;
    webview.post(new Runnable() {
      @Override
      public void run() {
        // Calls the page's global dataReadString function on each received message; the page must
        // define it.
        webview.loadUrl("javascript:dataReadString()");
      }
    });
  }


  @JavascriptInterface
  public void setReadString(String value) {

    readingString = value;
  }

  @JavascriptInterface
  public String getReadString() {
    return readingString;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onDestroy() {
    // bt is set only in initialize, which never runs if a permission was denied, hence the null
    // check before stopping the service.
    if (bt != null) {
      bt.stopService();
    }
    super.onDestroy();
  }
}
