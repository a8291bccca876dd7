// Stand-in for androidx.appcompat's AlertDialog, which no registry reachable here serves:
// its Builder hands every call MainActivity makes on to android.app.AlertDialog.Builder.
package androidx.appcompat.app

import android.content.Context

class AlertDialog {
    /**
     * create() gives an android.app.AlertDialog here, unlike AppCompat's own AlertDialog.
     */
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
