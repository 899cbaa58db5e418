// Stand-in for the web services the app calls: the Open-Meteo forecast and Nominatim reverse
// geocoding. Answers come from the coordinates asked about: the forecast from the sun's height
// there now, the place from the nearest entry of a small table.
package host

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import java.time.ZoneOffset
import java.time.ZonedDateTime
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** HTTPS on 127.0.0.1:443 with the build's key (the trust store); the hosts file points here. */
fun httpsServer(dispatcher: Dispatcher): MockWebServer {
    val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, pass) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(keys, pass)
    val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    return MockWebServer().apply {
        useHttps(tls.socketFactory, false)
        this.dispatcher = dispatcher
        start(InetAddress.getByName("127.0.0.1"), 443)
    }
}

object WebServices : Dispatcher() {
    private class Place(val key: String, val name: String, val state: String, val lat: Double, val lng: Double)

    private val places = listOf(
        Place("city", "Sydney", "New South Wales", -33.87, 151.21),
        Place("city", "Springfield", "Illinois", 39.78, -89.65),
        Place("town", "Alice Springs", "Northern Territory", -23.70, 133.88)
    )

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        fun number(name: String) = url.queryParameter(name)!!.toDouble()
        /**
         * Unlike Open-Meteo, which returns only the variables named in its current parameter, this
         * stub ignores that parameter and always returns temperature_2m and uv_index; any other
         * path gets a 404 with an empty body.
         */
        val body = when (url.encodedPath) {
            "/v1/forecast" -> forecast(number("latitude"), number("longitude"),
                url.queryParameter("temperature_unit") == "fahrenheit")
            "/reverse" -> reverse(number("lat"), number("lon"))
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(body.toString())
    }

    private fun forecast(lat: Double, lng: Double, fahrenheit: Boolean): JSONObject {
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        val rad = Math.PI / 180
        val declination = -23.44 * rad * cos(2 * Math.PI / 365 * (now.dayOfYear + 10))
        val hourAngle = 15 * rad * (now.hour + now.minute / 60.0 + lng / 15 - 12)
        val sunHeight = asin(sin(lat * rad) * sin(declination) +
            cos(lat * rad) * cos(declination) * cos(hourAngle)).coerceAtLeast(0.0)
        val celsius = 25 - 0.5 * abs(lat) + 8 * sin(sunHeight)
        return JSONObject().put("current", JSONObject()
            .put("temperature_2m", if (fahrenheit) celsius * 9 / 5 + 32 else celsius)
            .put("uv_index", 12.5 * sin(sunHeight).pow(2.5)))
    }

    /** Nominatim's jsonv2 answer for the nearest place within about a degree, else its error. */
    private fun reverse(lat: Double, lng: Double): JSONObject {
        val p = places.minBy { hypot(it.lat - lat, it.lng - lng) }
        if (hypot(p.lat - lat, p.lng - lng) > 1) return JSONObject().put("error", "Unable to geocode")
        return JSONObject().put("address", JSONObject().put(p.key, p.name).put("state", p.state))
            .put("display_name", "${p.name}, ${p.state}")
    }
}
