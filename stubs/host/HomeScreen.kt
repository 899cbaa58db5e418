// Stand-in for the phone and its home screen; Robolectric is the phone. Run only when named
// (README), it starts the app as a phone would, with the web services' stand-in on this machine,
// and prints what a user would see. It asserts nothing.
package host

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.norvania.widget.MainActivity
import com.norvania.widget.PwaGatewayActivity
import com.norvania.widget.R
import com.norvania.widget.UvWidgetProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreen {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = httpsServer(WebServices)
        println("Started: ${app.javaClass.simpleName}")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = main.window.decorView
        println("App: ${screen.textOf(R.id.txtStatus)}\nApp: ${screen.textOf(R.id.txt_version)}")
        screen.click(R.id.btnGrant)
        val (lat, lng) = listOf("lat", "lng").map { System.getProperty(it).toDouble() }
        grantLocation(app, lat, lng)
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        println("App after Grant location: ${screen.textOf(R.id.txtStatus)}")
        val id = placeWidget(app)
        println("Widget: " + awaitWidget(id) { it[3].startsWith("Updated") })
        widgetView(id)!!.click(R.id.widget_refresh)
        println("Widget after ↻: " + awaitWidget(id) { it[3].startsWith("Updated") })
        widgetView(id)!!.click(R.id.widget_root)
        val gateway = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(PwaGatewayActivity::class.java, gateway).setup()
        println("Tap on widget: ${gateway.component?.shortClassName}")
        println("It opens: ${shadowOf(app).nextStartedActivity}")
        server.shutdown()
    }
}

/** The user grants location, and the device has a fix there. */
fun grantLocation(app: Application, lat: Double, lng: Double) {
    shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
    )
    val fix = Location(LocationManager.GPS_PROVIDER)
    fix.latitude = lat
    fix.longitude = lng
    fix.time = System.currentTimeMillis()
    val locations = app.getSystemService(LocationManager::class.java)
    shadowOf(locations).setLastKnownLocation(fix.provider, fix)
}

/** Places widget 1 and, with [update], delivers APPWIDGET_UPDATE to it as the launcher does. */
fun placeWidget(app: Application, update: Boolean = true): Int {
    val provider = ComponentName(app, UvWidgetProvider::class.java)
    shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, provider)
    if (update) app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
    return 1
}

fun widgetView(id: Int): View? =
    shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id)

/** The widget's four texts once [done] holds for them, or as they stand after ten seconds. */
fun awaitWidget(id: Int, done: (List<String>) -> Boolean): List<String> {
    var texts = emptyList<String>()
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = widgetView(id)
        if (view != null) texts = listOf(R.id.w_temp, R.id.w_uv, R.id.w_place, R.id.w_updated)
            .map(view::textOf)
        if (texts.isNotEmpty() && done(texts)) return texts
        Thread.sleep(50)
    }
    return texts
}

fun View.textOf(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun View.click(id: Int) = findViewById<View>(id)!!.performClick()
