package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity. The real AAR's resources need aapt2, which
 * Debian's aapt cannot read, and without them the real class cannot run; the screens here use
 * nothing beyond android.app.Activity.
 */
public class AppCompatActivity extends Activity {
}
