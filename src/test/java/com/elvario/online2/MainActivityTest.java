/*
 * Drives MainActivity under Robolectric and checks what it loads into its WebView, stores in its
 * SQLite database, shows as toasts and starts as other activities. Most tests open it through
 * Baslat.izinVerVeAc, which grants the permissions the app requests, and then call its JavaScript
 * bridge methods directly or replay WebView and activity-result callbacks through the shadows.
 * Effects posted to the main looper become visible only after the looper idles, so helpers idle it
 * before reading the last loaded URL, and toastBekle polls for toasts raised from background
 * threads. Tests that need a reachable portal start a local HttpServer, which kapat stops after
 * each test.
 */
package com.elvario.online2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.akexorcist.bluetotohspp.library.DeviceList;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Portal page expected before any account is saved; hesapKaydi expects programLink to be this
   * address cut after m/.
   */
  private static final String VARSAYILAN = "http://www.portal.example/m/index.php?cordova=true";
  private static final String AYARLAR = "file:///android_asset/www/settings.html";
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer server;
  /**
   * Both are replaced by every baslat call, so a second start in one test points them at the new
   * activity and its webView1.
   */
  private MainActivity activity;
  private WebView webview;

  private MainActivity baslat(Intent intent) throws Exception {
    activity = Baslat.izinVerVeAc(intent);
    webview = activity.findViewById(R.id.webView1);
    return activity;
  }

  private MainActivity baslat() throws Exception {
    // A bare ACTION_MAIN carries neither the notifyId nor the AJANDA extra, so acilis expects the
    // plain default page.
    return baslat(new Intent(Intent.ACTION_MAIN));
  }

  private void bekle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  // The Bluetooth stand-in answers from its own thread through the main looper.
  private void toastBekle(String metin) throws InterruptedException {
    // Polls at most 500 rounds of 10 ms, about five seconds, idling each round so that posted
    // toasts land; if none matches, the assert fails and shows the latest toast.
    for (int i = 0; i < 500 && !metin.equals(ShadowToast.getTextOfLatestToast()); i++) {
      Thread.sleep(10);
      bekle();
    }
    assertEquals(metin, ShadowToast.getTextOfLatestToast());
  }

  private String sonAdres() {
    // Idling first makes loads posted from other threads count, which getLastLoadedUrl alone would
    // miss until the looper runs.
    bekle();
    return shadowOf(webview).getLastLoadedUrl();
  }

  // A local portal: "/" answers 200, "/yok/" 404, "/yonlen/" redirects to "/", files give their name.
  private String sunucu() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String yol = ex.getRequestURI().getPath();
      if (yol.startsWith("/yonlen/")) ex.getResponseHeaders().add("Location", "/");
      // For example, /yok/index.php gives 404, /yonlen/index.php gives 302 to /, and /belge.pdf
      // gives 200 with the body /belge.pdf.
      int kod = yol.startsWith("/yok/") ? 404 : yol.startsWith("/yonlen/") ? 302 : 200;
      byte[] govde = yol.getBytes(StandardCharsets.UTF_8);
      boolean head = ex.getRequestMethod().equals("HEAD");
      // A length of -1 tells HttpServer that no body follows, which HEAD requests need, so nothing
      // is written for them.
      ex.sendResponseHeaders(kod, head ? -1 : govde.length);
      if (!head) ex.getResponseBody().write(govde);
      ex.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void kapat() {
    if (server != null) server.stop(0);
  }

  private SQLiteDatabase db() {
    // Opens elvario.db in the activity's private storage, the database that acilis expects to hold
    // five tables whose names start with tb.
    return activity.openOrCreateDatabase("elvario.db", Context.MODE_PRIVATE, null);
  }

  // Android's WebView runs bridge calls on its own thread, not the UI thread.
  private void koprudenCagir(Runnable cagri) throws InterruptedException {
    Thread kopru = new Thread(cagri, "JavaBridge");
    // join waits for the call itself, but anything the call posts to the main looper still waits
    // for bekle, which dosyaAc and barkod check.
    kopru.start();
    kopru.join();
  }

  private Intent sonrakiAcilan() {
    // Takes the next intent off the shadow's queue, so successive calls return successive starts,
    // and null once the queue is empty.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void acilis() throws Exception {
    baslat();
    Cursor tablolar = db().rawQuery("select name from sqlite_master where type='table' and name like 'tb%'", null);
    assertEquals(5, tablolar.getCount());
    // The loading page goes to the second WebView while the portal loads in the first.
    assertEquals("file:///android_asset/loading.html",
        shadowOf((WebView) activity.findViewById(R.id.webView2)).getLastLoadedUrl());
    assertEquals(VARSAYILAN, sonAdres());
    assertEquals(activity, shadowOf(webview).getJavascriptInterface("MainActivity"));
    assertEquals(activity.getColor(R.color.header_blue), activity.getWindow().getStatusBarColor());
  }

  @Test
  public void izinReddedilirseKapanir() {
    // Built without Baslat, so nothing is granted and the permission request stays pending for the
    // test to answer.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity.PermissionsRequest istek = shadowOf(activity).getLastRequestedPermission();
    int[] sonuc = new int[istek.requestedPermissions.length];
    // Only the first entry is denied; the rest stay 0, which is PERMISSION_GRANTED, so a single
    // refusal is expected to close the activity with a toast.
    sonuc[0] = PackageManager.PERMISSION_DENIED;
    activity.onRequestPermissionsResult(istek.requestCode, istek.requestedPermissions, sonuc);
    assertTrue(ShadowToast.getTextOfLatestToast().contains("not granted"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void android12IzinIstegi() {
    int surum = Build.VERSION.SDK_INT;
    // SDK_INT is set to S (31) only while the activity is built; finally restores it so later
    // tests run at the real level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S);
    try {
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", surum);
    }
    List<String> istenen = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertTrue(istenen.contains("android.permission.BLUETOOTH_CONNECT"));
    assertTrue(istenen.contains("android.permission.CALL_PHONE"));
  }

  @Test
  public void bildirimdenAcilis() throws Exception {
    String adres = sunucu();
    // Saves an account that points at the local server; each later baslat builds a new activity
    // that is expected to read it back.
    baslat().kullaniciBilgiAl("1", "ali", "gizli", adres);
    baslat(new Intent().putExtra("com.elvario.online.notifyId", "7"));
    // notifyId 7 is expected to open the mesaj page with mesaj_id=7 on the saved portal.
    assertEquals(adres + "index.php?cordova=true&autopage=mesaj&mesaj_id=7", sonAdres());
    baslat(new Intent().putExtra("AJANDA", "1"));
    assertEquals(adres + "index.php?cordova=true&module=true&autopage=34", sonAdres());
  }

  @Test
  public void cevrimdisiAyarlarAcilir() throws Exception {
    // With no active network the device looks offline, so the settings page and a connection toast
    // are expected instead of the portal.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    baslat();
    assertEquals(AYARLAR, sonAdres());
    assertEquals("Lütfen internet bağlantınızı kontrol ediniz.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void yuklemeEkrani() throws Exception {
    baslat();
    CookieSyncManager.createInstance(app); // Android's WebView does this when it starts
    WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
    // Both clients are taken from the shadow and called directly, which replays a page load
    // without a real WebView engine.
    WebViewClient client = shadowOf(webview).getWebViewClient();
    View yukleme = activity.findViewById(R.id.webView2);
    chrome.onProgressChanged(webview, 40);
    assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());
    client.onPageStarted(webview, VARSAYILAN, null);
    assertEquals(View.VISIBLE, yukleme.getVisibility());
    assertEquals(View.GONE, webview.getVisibility());
    client.onPageFinished(webview, VARSAYILAN);
    // Advances the looper clock by two seconds so that the delayed swap back to the portal view
    // can run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(View.VISIBLE, webview.getVisibility());
    assertEquals(View.GONE, yukleme.getVisibility());
    // A further onPageFinished is expected to inject a javascript: URL that sets
    // window.header_blue to the color's resource id.
    client.onPageFinished(webview, VARSAYILAN);
    assertTrue(sonAdres().startsWith("javascript:window.header_blue=" + R.color.header_blue + ";"));
    // -2 is WebViewClient.ERROR_HOST_LOOKUP; a load error is expected to fall back to the settings
    // page.
    client.onReceivedError(webview, -2, "hata", VARSAYILAN);
    assertEquals(AYARLAR, sonAdres());
    shadowOf(webview).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webview).getGoBackInvocations());
  }

  @Test
  public void bluetoothYazici() throws Exception {
    baslat();
    // Bluetooth starts off, so printing first asks to enable it; cancelling that request is
    // expected to give a toast.
    activity.javaScriptYazdir("a");
    ShadowActivity.IntentForResult ac = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ac.intent.getAction());
    shadowOf(activity).receiveResult(ac.intent, Activity.RESULT_CANCELED, null);
    assertEquals("Bluetooth açma isteğini iptal ettiniz.", ShadowToast.getTextOfLatestToast());

    BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice yazici = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(yazici).setName("Yazici");
    // An enabled adapter with a single bonded device named Yazici gives DeviceList exactly one
    // row.
    shadowOf(adapter).setBondedDevices(Collections.singleton(yazici));
    activity.javaScriptYazdir("a");
    ac = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(DeviceList.class.getName(), ac.intent.getComponent().getClassName());
    // Robolectric only records startActivityForResult, so DeviceList is built by hand and its
    // result is passed back to the activity.
    DeviceList liste = Robolectric.buildActivity(DeviceList.class, ac.intent).setup().get();
    ListView satirlar = (ListView) shadowOf(liste).getContentView();
    satirlar.performItemClick(null, 0, 0);
    shadowOf(activity).receiveResult(ac.intent, shadowOf(liste).getResultCode(), shadowOf(liste).getResultIntent());
    // Connecting runs on its own thread, so the toast, which is the device name joined to a fixed
    // message, is polled for.
    toastBekle("YaziciCihazına bağlanıldı.");

    BluetoothSocket soket = yazici.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    // 'a¡b' is expected to go out as a, newline, b and CRLF, five bytes in all: the ¡ becomes \n.
    activity.javaScriptYazdir("a¡b");
    byte[] giden = new byte[5];
    InputStream cikis = shadowOf(soket).getOutputStreamSink();
    // read may return fewer bytes than asked for, so it loops until all five are in.
    for (int n = 0; n < giden.length; ) n += cikis.read(giden, n, giden.length - n);
    assertEquals("a\nb\r\n", new String(giden, StandardCharsets.UTF_8));

    // A line fed from the device ends in CRLF; it is expected to arrive without those bytes as a
    // warning toast, as the value of getReadString and as a call to dataReadString.
    shadowOf(soket).getInputStreamFeeder().write("Kağıt bitti\r\n".getBytes(StandardCharsets.UTF_8));
    toastBekle("Yazıcı Uyarı:Kağıt bitti");
    assertEquals("Kağıt bitti", activity.getReadString());
    assertEquals("javascript:dataReadString()", sonAdres());
  }

  @Test
  public void hesapKaydi() throws Exception {
    String adres = sunucu();
    baslat();
    assertEquals("http://www.portal.example/m/", activity.programLink());
    activity.Ayarlar();
    assertEquals(AYARLAR, sonAdres());
    // A message stored before a new account starts is expected to be deleted when that account
    // starts.
    db().execSQL("INSERT INTO tbmessage (name, konu) VALUES ('a', 'b')");
    activity.kullaniciBilgiAl("1", "ali", "gizli", adres);
    activity.startElvario(true);
    assertEquals(adres + "index.php?cordova=true", sonAdres());
    assertEquals(adres, activity.programLink());
    assertEquals(0, db().rawQuery("select * from tbmessage", null).getCount());

    activity.kullaniciBilgiAl("1", "ali", "gizli", adres + "yok/");
    // The server answers 404 under yok/, so the settings page and 'Sayfa bulunamadı.' are expected
    // instead of the portal.
    activity.startElvario(true);
    assertEquals(AYARLAR, sonAdres());
    assertEquals("Sayfa bulunamadı.", ShadowToast.getTextOfLatestToast());

    activity.kullaniciBilgiAl("1", "ali", "gizli", adres + "yonlen/");
    activity.startElvario(true);
    // A 302 is not treated as missing: the page still loads under the redirecting address itself.
    assertEquals(adres + "yonlen/index.php?cordova=true", sonAdres());
  }

  @Test
  public void servisAyarlari() throws Exception {
    baslat();
    activity.serviceAyarlar("0", "1");
    assertEquals("0", activity.programBilgi("mesaj"));
    assertEquals("1", activity.programBilgi("ajanda"));
    activity.serviceAyarlar("1", "0");
    assertEquals("1", activity.programBilgi("mesaj"));
    assertEquals("0", activity.programBilgi("ajanda"));
    assertEquals("1", activity.programBilgi("kadi"));
  }

  @Test
  public void personelMesajPano() throws Exception {
    baslat();
    activity.personelBilgiAl("Ayşe", "1");
    // personelBilgiAl is expected to store the name, and its second argument as gps, in row 1 of
    // tbpersonel.
    Cursor personel = db().rawQuery("select personel, gps from tbpersonel where id = 1", null);
    assertTrue(personel.moveToFirst());
    assertEquals("Ayşe", personel.getString(0));
    assertEquals("1", personel.getString(1));

    db().execSQL("INSERT INTO tbmessage (id, name, konu) VALUES (1, 'a', 'b'), (2, 'c', 'd')");
    // mesajSil is expected to return "1" and delete row 1 while row 2 stays.
    assertEquals("1", activity.mesajSil("1"));
    Cursor kalan = db().rawQuery("select id from tbmessage", null);
    assertTrue(kalan.moveToFirst());
    assertEquals(2, kalan.getInt(0));
    assertEquals(1, kalan.getCount());

    activity.copyClipboard("metin");
    ClipboardManager pano = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("metin", pano.getText().toString());
    assertEquals("Kopyalandı", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void dosyaAc() throws Exception {
    final String adres = sunucu();
    baslat();
    String[][] dosyalar = {{"belge.pdf", "application/pdf"}, {"resim.png", "image/jpeg"}, {"veri.bin", "*/*"}};
    for (final String[] dosya : dosyalar) {
      koprudenCagir(new Runnable() {
        public void run() {
          // Called from a separate thread, as the WebView bridge would call it.
          activity.openFile(adres + dosya[0], dosya[0]);
        }
      });
      // The last URL is still the default page before idling: the script that hides the loading
      // indicator is posted to the main looper, not run on this thread.
      assertEquals(VARSAYILAN, shadowOf(webview).getLastLoadedUrl());
      Intent acilan = sonrakiAcilan();
      assertEquals(Intent.ACTION_VIEW, acilan.getAction());
      assertEquals("content", acilan.getData().getScheme());
      assertTrue((acilan.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
      byte[] icerik = new byte[64];
      // The server's body is the request path, so reading /belge.pdf back shows that the shared
      // file holds the downloaded content.
      int n = app.getContentResolver().openInputStream(acilan.getData()).read(icerik);
      assertEquals("/" + dosya[0], new String(icerik, 0, n, StandardCharsets.UTF_8));
      assertEquals(dosya[1], acilan.getType());
    }
    assertEquals("javascript:$.mobile.loading('hide');", sonAdres());
  }

  @Test
  public void barkod() throws Exception {
    baslat();
    // The first argument names the JavaScript function to call with the code, and the second is
    // passed back beside it.
    activity.startBarcodeReader("okut", "x");
    ShadowActivity.IntentForResult tara = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("com.google.zxing.client.android.SCAN", tara.intent.getAction());
    shadowOf(activity).receiveResult(tara.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "123"));
    assertEquals("javascript:okut('123', 'x');", sonAdres());

    activity.startBarcodeReader("okut", "y");
    tara = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(tara.intent, Activity.RESULT_CANCELED, null);
    // A cancelled scan is expected to load nothing, which leaves the earlier call as the last URL.
    assertEquals("javascript:okut('123', 'x');", sonAdres());

    koprudenCagir(new Runnable() {
      public void run() {
        // Sent without a function name, yet expected to call okut with 'y', the pair given to the
        // latest startBarcodeReader.
        activity.sendBarcode("456");
      }
    });
    assertEquals("javascript:okut('123', 'x');", shadowOf(webview).getLastLoadedUrl());
    assertEquals("javascript:okut('456', 'y');", sonAdres());
  }

  @Test
  public void dosyaYukleme() throws Exception {
    baslat();
    WebChromeClient chrome = shadowOf(webview).getWebChromeClient();
    final Uri[][] gelen = new Uri[1][];
    ValueCallback<Uri[]> geriDonus = new ValueCallback<Uri[]>() {
      public void onReceiveValue(Uri[] value) {
        gelen[0] = value;
      }
    };
    Uri secilen = Uri.parse("content://belgeler/1");
    // Returning true means the app handles the page's file chooser, and it starts a chooser
    // intent.
    assertTrue(chrome.onShowFileChooser(webview, geriDonus, null));
    ShadowActivity.IntentForResult secici = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CHOOSER, secici.intent.getAction());
    // A picked file comes back as a one-element array; the cancelled pick below is expected to
    // deliver null.
    shadowOf(activity).receiveResult(secici.intent, Activity.RESULT_OK, new Intent().setData(secilen));
    assertArrayEquals(new Uri[] {secilen}, gelen[0]);

    chrome.onShowFileChooser(webview, geriDonus, null);
    secici = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(secici.intent, Activity.RESULT_CANCELED, null);
    assertNull(gelen[0]);
  }

  @Test
  public void konum() throws Exception {
    baslat();
    assertEquals("", activity.LatitudeAl());
    assertEquals("", activity.LongitudeAl());
    Location konum = new Location(LocationManager.GPS_PROVIDER);
    konum.setLatitude(41.01);
    konum.setLongitude(28.97);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(konum);
    // The location update is delivered through the main looper, so the looper is idled before the
    // values are read.
    bekle();
    assertEquals("41.01", activity.LatitudeAl());
    assertEquals("28.97", activity.LongitudeAl());

    activity.turnGPSOn();
    // With no allowed-provider setting, turnGPSOn is expected to broadcast nothing; with only
    // network allowed, it sends one broadcast.
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
    activity.turnGPSOn();
    assertEquals(Uri.parse("3"), shadowOf(app).getBroadcastIntents().get(0).getData());
  }

  @Test
  public void baskaUygulamalar() throws Exception {
    baslat();
    activity.yeniUygulamaIndir();
    assertEquals("market://details?id=com.elvario.mobile", sonrakiAcilan().getDataString());
    activity.openGoogleMaps("41", "29", "Ofis");
    // The coordinates and label are expected in the geo query as q=lat,lon?z=11(label).
    assertEquals("geo:0,0?q=41,29?z=11(Ofis)", sonrakiAcilan().getDataString());
    activity.CallPhone("5551234");
    Intent arama = sonrakiAcilan();
    assertEquals(Intent.ACTION_CALL, arama.getAction());
    assertEquals("tel:5551234", arama.getDataString());
    activity.MesaggePhone("5551234");
    assertEquals("smsto:5551234", sonrakiAcilan().getDataString());
    activity.shareText("Konu", "http://portal.example/x");
    // shareText is expected to wrap its send intent in a chooser, so the subject and text are read
    // from EXTRA_INTENT.
    Intent paylas = sonrakiAcilan().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Konu", paylas.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("http://portal.example/x", paylas.getStringExtra(Intent.EXTRA_TEXT));
    // Takes a color resource id; the change is posted, hence the bekle before the window is
    // checked.
    activity.statusBarColor(R.color.header_green);
    bekle();
    assertEquals(activity.getColor(R.color.header_green), activity.getWindow().getStatusBarColor());
    assertFalse(activity.isFinishing());
    activity.projeClose();
    assertTrue(activity.isFinishing());
  }
}
