/*
 * Drives the widget end to end under Robolectric against a local HTTPS mock server, which answers
 * the forecast path from the forecast field and every other path from the place field, recording
 * each forecast URL. Each test places widget 1 through the host helpers, triggers work by
 * broadcast, widget button or activity, and polls the four widget texts until a condition holds.
 * Because the dispatcher reads the fields at request time, reassigning them between steps changes
 * what the next update receives.
 */
package com.norvania.widget

import android.Manifest
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import host.awaitWidget
import host.click
import host.grantLocation
import host.httpsServer
import host.placeWidget
import host.textOf
import host.widgetView
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UvWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write because the dispatcher appends from the server's threads while the test thread
     * reads.
     */
    private val forecasts = CopyOnWriteArrayList<HttpUrl>()
    private var forecast = answer("""{"current":{"temperature_2m":71.6,"uv_index":3.46}}""")
    private var place = answer("""{"address":{"city":"Springfield","state":"Illinois"}}""")
    private val server = httpsServer(object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            if (request.requestUrl!!.encodedPath != "/v1/forecast") return place
            forecasts += request.requestUrl!!
            return forecast
        }
    })

    @After
    fun stopServer() = server.shutdown()

    private fun answer(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setBody(body)

    /**
     * Index 3 is w_updated, the fourth text in awaitWidget's order.
     */
    private fun updated(texts: List<String>) = texts[3].startsWith("Updated ")

    /**
     * awaitWidget returns the texts as they stand after its timeout, so this assertion turns a
     * timeout into a failure that prints them.
     */
    private fun await(id: Int, done: (List<String>) -> Boolean) =
        awaitWidget(id, done).also { assertTrue("widget shows $it", done(it)) }

    @Test
    fun placedWidgetShowsReadings_andItsButtonRefreshes() {
        grantLocation(app, 10.5, 20.25)
        val id = placeWidget(app)
        val texts = await(id, ::updated)
        // The test expects 71.6 to show as 72° and UV 3.46 as UV 3.5, with the label built from
        // the geocoder's city and state.
        assertEquals(listOf("72°", "UV 3.5", "Springfield, Illinois"), texts.take(3))
        assertEquals(
            "latitude=10.5&longitude=20.25&current=temperature_2m,uv_index&temperature_unit=fahrenheit",
            forecasts.last().query
        )

        forecast = answer("""{"current":{"temperature_2m":80.4,"uv_index":9.5}}""")
        widgetView(id)!!.click(R.id.widget_refresh)
        // Expected: 80.4 shows as 80° and a UV of 9.5 as UV 10.
        assertEquals(listOf("80°", "UV 10"), await(id) { it[1] == "UV 10" }.take(2))
    }

    @Test
    fun periodicSchedule_runsTheWorker_andIsKeptWhenAskedAgain() {
        // A context of its own stands for a new process, whose WorkManager has nothing scheduled.
        val process = object : ContextWrapper(app) { override fun getApplicationContext() = this }
        val id = placeWidget(app, update = false)
        // process returns itself as its application context, so WorkManager.getInstance gives an
        // instance separate from the app's own, with no work under this name.
        WidgetScheduler.schedulePeriodic(process)
        // Without permission or saved coordinates, the periodic work's first run leaves the
        // location prompt.
        await(id) { it[2] == "Grant location in app" }
        WidgetDataStore.saveCoords(app, 1.5, 2.5)
        // The second call finds the work still repeating under the same name and keeps it, so no
        // new run starts; a run now would use the saved coordinates and request a forecast.
        WidgetScheduler.schedulePeriodic(process)
        Thread.sleep(1000)
        assertEquals("Grant location in app", await(id) { true }[2])
        assertEquals(0, forecasts.size)
    }

    @Test
    fun fixNeedsPermission_andWithoutOneTheSavedCoordinatesAreUsed() {
        WidgetDataStore.saveCoords(app, 1.5, 2.5)
        grantLocation(app, 10.5, 20.25)
        // The fix stays recorded but both permissions are withdrawn, so the worker must fall back
        // to the saved coordinates.
        shadowOf(app).denyPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
        val id = placeWidget(app)
        await(id, ::updated)
        assertEquals("1.5", forecasts.last().queryParameter("latitude"))
        // Coarse alone is enough, since hasPermission accepts either permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        widgetView(id)!!.click(R.id.widget_refresh)
        await(id) { forecasts.last().queryParameter("latitude") == "10.5" }
    }

    @Test
    fun forecastFailure_keepsLastReadings_orSaysOffline() {
        WidgetDataStore.saveCoords(app, 1.5, 2.5)
        // A 500 makes fetchCurrent throw IOException.
        forecast = answer("", 500)
        val id = placeWidget(app)
        // With nothing saved, dashes replace the readings while the place label, resolved
        // separately, still appears.
        val offline = listOf("—", "UV —", "Springfield, Illinois", "Offline — tap ↻ to retry")
        assertEquals(offline, await(id) { it[3].isNotEmpty() })

        // After a failed refresh the saved readings and their old time stay, but the place label
        // is resolved anew, replacing Paris.
        WidgetDataStore.save(app, WidgetData("70°", "UV 2.0", "Paris", "Updated 1:00 PM"))
        widgetView(id)!!.click(R.id.widget_refresh)
        assertEquals(listOf("70°", "UV 2.0", "Springfield, Illinois", "Updated 1:00 PM"),
            await(id) { it[0] == "70°" })
    }

    @Test
    fun placeLabel_followsTheGeocodersFallbacks() {
        // Each call reassigns place, so the geocoder request made by resolve sees the new body.
        fun label(body: String, code: Int = 200): String {
            place = answer(body, code)
            return PlaceLabelResolver.resolve(app, 1.5, 2.5)
        }
        // Expected: town wins over village, a blank city is skipped, a 43-character display_name
        // becomes 39 characters plus an ellipsis, and an error body or HTTP 500 yields the
        // coordinates to two decimals.
        assertEquals("T, NT", label("""{"address":{"village":"V","town":"T","state":"NT"}}"""))
        assertEquals("NT", label("""{"address":{"city":" ","state":"NT"}}"""))
        assertEquals("a".repeat(39) + "…", label("""{"display_name":"${"a".repeat(43)}"}"""))
        assertEquals("1.50, 2.50", label("""{"error":"Unable to geocode"}"""))
        assertEquals("1.50, 2.50", label("{}", 500))
    }

    @Test
    fun screenOn_refreshesAtMostOncePer45s() {
        WidgetDataStore.saveCoords(app, 1.5, 2.5)
        val id = placeWidget(app, update = false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        await(id, ::updated)
        val asked = forecasts.size
        // USER_PRESENT arrives within 45 s of SCREEN_ON, so no further forecast request should
        // follow.
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        shadowOf(Looper.getMainLooper()).idle()
        // Gives a wrongly queued worker time to reach the server before counting.
        Thread.sleep(1000)
        assertEquals(asked, forecasts.size)
    }

    @Test
    fun mainScreen_showsStatusAndVersion_andGrantRefreshesTheWidget() {
        val id = placeWidget(app, update = false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = main.window.decorView
        assertEquals(app.getString(R.string.status_need_location), screen.textOf(R.id.txtStatus))
        assertEquals("Version 1.0.4 (5)", screen.textOf(R.id.txt_version))

        screen.click(R.id.btnGrant)
        val asked = shadowOf(main).lastRequestedPermission
        grantLocation(app, 10.5, 20.25)
        // IntArray(2) holds zeros, which equal PERMISSION_GRANTED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        assertEquals(app.getString(R.string.status_ok), screen.textOf(R.id.txtStatus))
        assertEquals("UV 3.5", await(id, ::updated)[1])
    }

    @Test
    fun refreshNow_withoutLocation_keepsReadingsAndAsksForLocation() {
        WidgetDataStore.save(app, WidgetData("70°", "UV 2.0", "Paris", "Updated 1:00 PM"))
        val id = placeWidget(app, update = false)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .window.decorView.click(R.id.btnRefresh)
        // Without location, temperature and UV are kept while the place and updated texts become
        // prompts.
        assertEquals(listOf("70°", "UV 2.0", "Grant location in app", "Open UV Widget app once"),
            await(id) { it[2] == "Grant location in app" })
    }

    @Test
    fun tapOnWidget_opensTheWebApp_orSaysThereIsNoBrowser() {
        val id = placeWidget(app)
        await(id) { true }
        widgetView(id)!!.click(R.id.widget_root)
        // The root click starts PwaGatewayActivity; building it with that intent runs onCreate,
        // which starts the browser intent and finishes.
        val gateway = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(PwaGatewayActivity::class.java, gateway).setup()
            .get()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://pwa.example/", view.action to view.dataString)
        assertTrue(activity.isFinishing)

        // With activity checking on, the unresolvable ACTION_VIEW start throws
        // ActivityNotFoundException, so the toast appears.
        shadowOf(app).checkActivities(true)
        Robolectric.buildActivity(PwaGatewayActivity::class.java).setup()
        assertEquals(app.getString(R.string.no_browser_for_pwa), ShadowToast.getTextOfLatestToast())
    }
}
