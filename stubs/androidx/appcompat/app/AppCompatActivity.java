// Stand-in for androidx.appcompat's AppCompatActivity: its classes need the resources of its AAR,
// which Debian's aapt cannot build, so here it is the platform's plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
