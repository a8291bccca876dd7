// Stand-in for androidx.appcompat's AppCompatActivity, which no registry reachable here serves:
// MainActivity calls only members of android.app.Activity, so the stand-in is that activity.
package androidx.appcompat.app

import android.app.Activity

/**
 * Lacks AppCompat additions such as getSupportActionBar.
 */
open class AppCompatActivity : Activity()
