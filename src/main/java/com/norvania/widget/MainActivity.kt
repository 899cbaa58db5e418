/*
 * Shows the app's version and whether location access is held, asks for that access, and queues an
 * immediate widget update from the refresh button or after a permission answer that leaves access
 * held. The status is recomputed on every resume, so a change made in system settings shows on
 * return.
 */
package com.norvania.widget

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.txt_version)!!.text =
            getString(R.string.version_line, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        findViewById<TextView>(R.id.btnGrant)!!.setOnClickListener {
            requestPermissions(LocationHelper.PERMISSIONS, REQ_LOCATION)
        }
        findViewById<TextView>(R.id.btnRefresh)!!.setOnClickListener {
            WidgetUpdateWorker.enqueueImmediate(this)
        }
    }

    override fun onResume() {
        super.onResume()
        showStatus()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // grantResults is ignored and the permission is read afresh, so the status text updates on
        // any answer to this request while only a grant enqueues an update.
        if (requestCode == REQ_LOCATION && showStatus()) {
            WidgetUpdateWorker.enqueueImmediate(this)
        }
    }

    /** Returns whether location is granted. */
    private fun showStatus(): Boolean {
        val granted = LocationHelper.hasPermission(this)
        findViewById<TextView>(R.id.txtStatus)!!
            .setText(if (granted) R.string.status_ok else R.string.status_need_location)
        return granted
    }

    companion object {
        private const val REQ_LOCATION = 1001
    }
}
