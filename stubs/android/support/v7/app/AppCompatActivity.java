// Stand-in for the support library's AppCompatActivity: appcompat-v7 is served only as an AAR,
// which Maven cannot put on a class path. It only gives SystemInfo.resetState its parameter type.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
