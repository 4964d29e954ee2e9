package com.elvario.online2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app in its host here, Robolectric: mvn test -Dtest=Baslat
@RunWith(RobolectricTestRunner.class)
public class Baslat {
  // Grants what the app asks for, as a user would at the prompt, and starts MainActivity.
  static MainActivity izinVerVeAc(Intent intent) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  @Test
  public void baslat() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity activity = izinVerVeAc(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    System.out.println("Açılan adres: " + shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
  }
}
