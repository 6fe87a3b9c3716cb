package top.draronor.signage

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import okhttp3.OkHttpClient
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Process-wide device state: the private key, the HTTP client, the server URL.
 */
object Device {

    const val TAG = "signage"

    private const val CONNECT_TIMEOUT_SECONDS = 20L
    private const val READ_TIMEOUT_SECONDS = 60L

    private lateinit var prefs: SharedPreferences
    private lateinit var app: Context

    /** Device-private files dir, excluded from cloud backup. */
    lateinit var dir: File
        private set

    /** base64url, no padding. Fixed length. */
    lateinit var key: String
        private set

    lateinit var http: OkHttpClient
        private set

    // Previous CPU sample: a load figure needs two readings.
    private var startedAt = 0L
    private var lastCpu: CpuTimes? = null

    // A file that cannot be read is read the same way every time on this device, so
    // probe it once and move on.
    private var thermalUnreadable = false
    private var cpuUnreadable = false

    fun init(context: Context) {
        app = context.applicationContext
        startedAt = SystemClock.elapsedRealtime()
        prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        dir = context.noBackupFilesDir
        val saved = prefs.getString("key", null)
        if (saved == null) {
            key = newKey()
            prefs.edit().putString("key", key).commit()
        } else {
            key = saved
        }

        val builder = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        trustLetsEncryptOnOldAndroid(context, builder)
        http = builder.build()
    }

    /** Generates and stores a new device key. */
    fun replaceKey() {
        key = newKey()
        prefs.edit().putString("key", key).commit()
        AppLog.i("new device key, sha256 ${keyHash.take(16)}")
    }

    /**
     * base64url, no padding. Fixed length (43).
     */
    private fun newKey(): String =
        Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** Hex sha256 of the key. */
    val keyHash: String get() = sha256Hex(key)

    /**
     * Override the server the app talks to.
     */
    var serverUrl: String
        get() = (prefs.getString("serverUrl", null) ?: "https://app.server.example").trimEnd('/')
        set(value) {
            prefs.edit().putString("serverUrl", value.trim().trimEnd('/')).apply()
        }

    /** Back to the default. */
    fun resetServerUrl() {
        prefs.edit().remove("serverUrl").apply()
    }

    val serverUrlIsOverridden: Boolean
        get() = prefs.contains("serverUrl")

    // ---- Facts about the device ----

    val appVersion: String get() = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"

    val model: String get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    val uptimeSec: Long get() = (SystemClock.elapsedRealtime() - startedAt) / 1000

    /** Used MB, total MB. */
    fun memoryMb(): Pair<Long, Long> {
        val info = ActivityManager.MemoryInfo()
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(info)
        // used = total minus available
        return Pair((info.totalMem - info.availMem) / 1_000_000, info.totalMem / 1_000_000)
    }

    /**
     * Whole-chip CPU load since the last call, 0..100 — or null while that is not yet known.
     *
     * Once /proc/stat cannot be read or parsed, this returns null for the rest of the process.
     */
    fun cpuPercent(): Int? {
        if (cpuUnreadable) return null

        val now = try {
            File("/proc/stat").bufferedReader().use { reader ->
                reader.lineSequence().firstOrNull()
            }?.let(::parseCpuLine)
        } catch (e: Exception) {
            null
        }
        if (now == null) {
            cpuUnreadable = true
            return null
        }

        val previous = lastCpu
        lastCpu = now
        return previous?.let { cpuLoadPercent(it, now) }
    }

    /**
     * Celsius of the SoC, or of the battery if no chip zone can be read; null if neither can.
     *
     * @return the reading and which kind it is ("chip" or "battery").
     */
    fun temperature(): Pair<Int, String>? {
        if (!thermalUnreadable) {
            val chip = try {
                File("/sys/class/thermal")
                    .listFiles { dir -> dir.name.startsWith("thermal_zone") }
                    ?.mapNotNull { zone ->
                        val raw = runCatching { File(zone, "temp").readText() }.getOrNull()?.trim()?.toLongOrNull()
                            ?: return@mapNotNull null
                        val name = runCatching { File(zone, "type").readText().trim() }.getOrDefault("")
                        name to raw
                    }
                    ?.let(::pickChipCelsius)
            } catch (e: Exception) {
                null
            }
            if (chip != null) return chip to "chip"

            thermalUnreadable = true
        }

        // Fall back to the battery temperature.
        val intent = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return null
        val tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        val battery = tenths / 10.0
        // 0 means the extra was missing, not a real reading
        return battery.takeIf { it in MIN_BELIEVABLE_C..MAX_BELIEVABLE_C }?.let { Pair(Math.round(it).toInt(), "battery") }
    }

    /**
     * Below API 25, adds ISRG Root X1 from res/raw to the system roots trusted by [builder].
     */
    private fun trustLetsEncryptOnOldAndroid(context: Context, builder: OkHttpClient.Builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) return

        try {
            // Android's own roots, as a trust manager to gather them from.
            val system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            system.init(null as KeyStore?)
            val systemTrust = system.trustManagers.filterIsInstance<X509TrustManager>().first()

            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
            systemTrust.acceptedIssuers.forEachIndexed { i, root ->
                keyStore.setCertificateEntry("system-$i", root)
            }

            val isrgRootX1 = context.resources.openRawResource(R.raw.isrg_root_x1).use { input ->
                CertificateFactory.getInstance("X.509").generateCertificate(input)
            }
            keyStore.setCertificateEntry("isrg-root-x1", isrgRootX1)

            val trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustFactory.init(keyStore)

            val trustManager = trustFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustManager), null)
            }
            builder.sslSocketFactory(sslContext.socketFactory, trustManager)
        } catch (e: Exception) {
            // Not fatal: the client keeps the default trust.
            AppLog.e("could not add ISRG Root X1", e)
        }
    }
}
