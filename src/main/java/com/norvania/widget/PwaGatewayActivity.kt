package com.norvania.widget

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/**
 * Opened by a tap on the widget: hands the web app's address to the browser and closes.
 */
class PwaGatewayActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.PWA_LAUNCH_URL)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_browser_for_pwa, Toast.LENGTH_LONG).show()
        }
        finish()
    }
}
