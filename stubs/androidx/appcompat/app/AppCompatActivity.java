// Stand-in for androidx.appcompat's AppCompatActivity: its AAR cannot be put on Maven's class path
// nor its resources built with Debian's aapt, so here it is the platform's plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
