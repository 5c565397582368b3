/*
 * Runs a full-screen, landscape live-TV player that loads an M3U channel list from the backend,
 * plays each entry as HLS through ExoPlayer, and shows a channel panel that hides itself after a
 * few seconds. Touch, the remote's D-pad and channel keys, and the back key all work through the
 * same show, hide and change-channel methods, which share currentChannelIndex and channelList.
 * Each time playback starts, a repeating POST reports the session to the backend. A two-second
 * monitor loop shows download speed, total received data and TCP ping. Four main-thread Handlers,
 * one executor and one Volley queue carry these loops, and onDestroy tears them all down.
 */
package com.example.lalatvnative

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.net.TrafficStats
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    /**
     * Bound in onCreate only after the security check passes, so nothing may touch these views on
     * the early-exit path.
     */
    private lateinit var playerView: PlayerView
    private lateinit var recyclerView: RecyclerView
    private lateinit var channelListContainer: View
    private lateinit var tvTotalChannels: TextView
    private lateinit var tvPing: TextView
    private lateinit var tvSpeed: TextView
    private lateinit var tvBandwidth: TextView
    private lateinit var tvAppLogo: TextView
    private lateinit var btnAppInfo: TextView

    /**
     * Null once back-press or onDestroy has released it; every use goes through ?. so later calls
     * do nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * The same list instance is handed to ChannelAdapter, so clearing and refilling it changes
     * what the adapter sees.
     */
    private val channelList = ArrayList<ChannelModel>()
    private var adapter: ChannelAdapter? = null
    /**
     * Shared by the adapter click, the next and previous keys and the error retry, so a retry
     * replays whichever channel was chosen last.
     */
    private var currentChannelIndex = 0

    // Backend server "host:port"; a run or test points the system property lalatv.server at another
    private val server = System.getProperty("lalatv.server", "203.0.113.10:80")

    // Remote M3U playlist of channels
    private val playlistM3uUrl = "http://$server/playlist.m3u"

    /**
     * Built in playChannel as "stream_" plus the channel id and read only when a ping loop is
     * started.
     */
    private var activeStreamSessionId: String = ""

    /**
     * Kept so the previous loop can be removed before a new one starts, and again at destroy.
     */
    private var apiPingRunnable: Runnable? = null
    private val apiPingHandler = Handler(Looper.getMainLooper())

    // One Volley queue for the playlist and the pings, stopped at destroy
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    // Delayed retry of a failed stream
    private val retryHandler = Handler(Looper.getMainLooper())

    // Auto-hide UI handlers
    private val autoHideHandler = Handler(Looper.getMainLooper())
    /**
     * One fixed instance, so removeCallbacks(hideRunnable) cancels exactly the pending auto-hide.
     */
    private val hideRunnable = Runnable { hideChannelList() }

    // Monitor Stats Handlers
    private val statsHandler = Handler(Looper.getMainLooper())
    /**
     * Baseline for the next speed sample; both fields move forward only after a valid sample.
     */
    private var lastRxBytes: Long = 0
    private var lastTime: Long = 0

    // Background live ping single thread pool
    private val pingExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // Cached local LAN IPv4 address
    internal var deviceLocalIp: String = "N/A"

    /**
     * The order matters. The security check runs before any layout or network work. The views are
     * bound before initPlayer, which sets playerView.player. deviceLocalIp is cached before the
     * playlist fetch, so the playback headers and ping bodies carry it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force Landscape orientation programmatically
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // Security Check: Check for active VPN or local system Proxy
        if (NetworkSecurity.isSecurityRiskDetected(this)) {
            // The return after finishAndRemoveTask keeps all later setup from running on a blocked
            // device.
            Toast.makeText(this, "Security Violation: VPN or Proxy Detected!", Toast.LENGTH_LONG).show()
            finishAndRemoveTask() // Block and close if VPN/Proxy is running
            return
        }

        setContentView(R.layout.activity_main)

        // Keep screen on while streaming
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        hideSystemUI()

        // Cache Local Device LAN IPv4 on startup
        deviceLocalIp = getLocalIpAddress()

        playerView = findViewById(R.id.playerView)
        recyclerView = findViewById(R.id.recyclerViewChannels)
        channelListContainer = findViewById(R.id.channelListContainer)
        tvTotalChannels = findViewById(R.id.tvTotalChannels)
        tvPing = findViewById(R.id.tvPing)
        tvSpeed = findViewById(R.id.tvSpeed)
        tvBandwidth = findViewById(R.id.tvBandwidth)
        tvAppLogo = findViewById(R.id.tvAppLogo)
        btnAppInfo = findViewById(R.id.btnAppInfo)

        // Apply bold font to Logo
        tvAppLogo.typeface = Typeface.create("sans-serif-black", Typeface.BOLD)

        recyclerView.layoutManager = LinearLayoutManager(this)

        initPlayer()
        fetchChannelsPlaylist()
        setupBackNavigation()
        startStatsMonitor()

        // About Info Click Listener
        btnAppInfo.setOnClickListener {
            showAboutDialog()
        }

        // Toggle controls overlay visibility on touch
        findViewById<View>(R.id.mainRootLayout).setOnClickListener {
            toggleChannelList()
        }

        playerView.setOnClickListener {
            toggleChannelList()
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order; when there is
     * none, or any lookup throws, it returns "N/A".
     */
    private fun getLocalIpAddress(): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in interfaces) {
                val addrs = Collections.list(nif.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress ?: "N/A"
                    }
                }
            }
        } catch (_: Exception) {}
        return "N/A"
    }

    /**
     * The click index follows the order of the options array: 0 opens the first link and 1 opens
     * the second. The negative button only closes the dialog.
     */
    private fun showAboutDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("LA LA TV")

        val options = arrayOf(
            "About Us",
            "যোগাযোগ" // Bengali text for "Contact Us"
        )

        builder.setItems(options) { _, which ->
            when (which) {
                0 -> { // About Us
                    openUrl("https://t.me/example_about")
                }
                1 -> { // Contact Us
                    openUrl("https://t.me/example_contact")
                }
            }
        }

        builder.setNegativeButton("বন্ধ করুন", null) // Close Menu
        builder.create().show()
    }

    /**
     * If no app can handle the link, startActivity throws, for example ActivityNotFoundException,
     * and a short toast is shown instead of crashing.
     */
    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, "লিঙ্কটি খোলা সম্ভব হচ্ছে না", Toast.LENGTH_SHORT).show()
        }
    }

    // Hide System Status & Navigation Bars (Fullscreen)
    private fun hideSystemUI() {
        // Lets the content draw behind the bars; the bars come back briefly on a swipe, so
        // onWindowFocusChanged calls this again to hide them once focus returns.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Built once in onCreate. The start threshold of 2500 ms lets playback begin soon after a
     * channel change, while the larger values govern how much is buffered afterwards.
     */
    @OptIn(UnstableApi::class)
    private fun initPlayer() {
        // Tuned ExoPlayer LoadControl for low startup delay buffering
        val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        15000, // Min buffer duration
                        60000, // Max buffer duration
                        2500,  // Buffer Playback
                        5000   // Buffer Playback After Rebuffer
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

        player = ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build()
                .apply {
                    // Inside apply, "this" is the new ExoPlayer. The built-in controller is off
                    // because the channel panel and the key handling drive all interaction.
                    playerView.player = this
                    playerView.useController = false
                    playerView.resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL
                    playWhenReady = true

                    addListener(object : Player.Listener {
                        // Every error queues one replay of currentChannelIndex; playChannel clears
                        // retryHandler first, so repeated errors keep a single pending retry.
                        override fun onPlayerError(error: PlaybackException) {
                            // Retry the current channel after 3 seconds without notifying the user
                            retryHandler.postDelayed({ playChannel(currentChannelIndex) }, 3000)
                        }
                    })
                }
    }

    /**
     * Volley delivers the response on the main thread, so the parse can update views and start
     * playback directly. A failed request only shows a toast and leaves the current list as it is.
     */
    private fun fetchChannelsPlaylist() {
        if (NetworkSecurity.isSecurityRiskDetected(this)) {
            finishAndRemoveTask()
            return
        }

        val request = StringRequest(
                Request.Method.GET,
                playlistM3uUrl,
                { response ->
                    try {
                        channelList.clear()
                        // Splitting on "\n" leaves "\r" on CRLF files; the trim on each line
                        // removes it before the prefix checks.
                        val lines = response.split("\n")
                        var currentName = ""

                        for (line in lines) {
                            val trimmed = line.trim()
                            if (trimmed.startsWith("#EXTINF:")) {
                                // The name is the text after the last comma, so "#EXTINF:-1
                                // group-title=\"x\",News One" gives "News One".
                                currentName = trimmed.substringAfterLast(",").trim()
                            } else if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                                // A URL line pairs only with a pending name and then clears it. A
                                // URL with no #EXTINF before it is dropped, and a name with no URL
                                // is overwritten by the next #EXTINF.
                                if (currentName.isNotEmpty()) {
                                    channelList.add(ChannelModel(currentName, trimmed))
                                    currentName = ""
                                }
                            }
                        }

                        tvTotalChannels.text = String.format(Locale.US, "CHANNELS (%d)", channelList.size)
                        // The adapter is rebuilt on every successful fetch. Its click callback
                        // records the index before playing, so the key handlers and retries follow
                        // the new selection.
                        adapter = ChannelAdapter(channelList) { index ->
                            currentChannelIndex = index
                            playChannel(currentChannelIndex)
                            resetAutoHideTimer()
                        }
                        recyclerView.adapter = adapter

                        // An empty playlist leaves the player idle and the panel hidden.
                        if (channelList.isNotEmpty()) {
                            playChannel(0)
                            showChannelList() // Show channel list explicitly on startup
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                { _ ->
                    Toast.makeText(this, "Network Error / Connection Failed", Toast.LENGTH_SHORT).show()
                }
        )

        requestQueue.add(request)
    }

    /**
     * An index outside 0 until channelList.size is ignored without a message.
     */
    private fun playChannel(index: Int) {
        if (NetworkSecurity.isSecurityRiskDetected(this)) {
            finishAndRemoveTask()
            return
        }

        if (index >= 0 && index < channelList.size) {
            // Cancels any pending error retry so it cannot restart a channel the user has just
            // left.
            retryHandler.removeCallbacksAndMessages(null)
            adapter?.setSelected(index)

            val channel = channelList[index]
            val streamUrl = channel.streamUrl

            // Extract unique channel ID
            val chId = if (streamUrl.contains("id=")) {
                // The id is the value of the first "id=" up to the next "&": ".../live?id=42&q=1"
                // gives "42", so the session becomes "stream_42".
                streamUrl.substringAfter("id=").substringBefore("&")
            } else {
                // With no "id=", the last path segment up to its first dot is used:
                // ".../ch/sports.m3u8" gives "sports".
                streamUrl.substringAfterLast("/").substringBefore(".")
            }

            activeStreamSessionId = "stream_$chId"

            // Play the stream directly with ExoPlayer
            startExoPlayback(streamUrl)

            // Report the active session to the backend periodically
            startBackendPingLoop()
        }
    }

    /**
     * Removing the old runnable first keeps only one loop running after a channel change. The body
     * is built once here, so every ping in this loop sends the session id and IP captured at this
     * moment.
     */
    private fun startBackendPingLoop() {
        apiPingRunnable?.let { apiPingHandler.removeCallbacks(it) }

        val pingUrl = "http://$server/api/ping"
        val bodyObj = JSONObject().apply {
            put("session_id", activeStreamSessionId)
            put("local_ip", deviceLocalIp)
        }

        apiPingRunnable = object : Runnable {
            override fun run() {
                val listener = Response.Listener<JSONObject> { _ -> /* Success ack discarded */ }
                val errorListener = Response.ErrorListener { _ -> /* Silently fail on transient ping connection errors */ }
                val request = object : JsonObjectRequest(
                        Request.Method.POST,
                        pingUrl,
                        bodyObj,
                        listener,
                        errorListener
                ) {
                    // The local IP is sent both in the JSON body and in this header.
                    override fun getHeaders(): MutableMap<String, String> =
                            hashMapOf("X-Local-IP" to deviceLocalIp)
                }
                requestQueue.add(request)
                // The next ping is scheduled without waiting for the previous response, so
                // requests keep a fixed 3-second rate even when replies are slow.
                apiPingHandler.postDelayed(this, 3000) // Repeat every 3 seconds
            }
        }

        apiPingRunnable?.let { apiPingHandler.post(it) }
    }

    /**
     * Does nothing once the player has been released. A new HTTP factory is built on each call, so
     * every playlist and segment request carries the browser-style User-Agent and the X-Local-IP
     * header.
     */
    @OptIn(UnstableApi::class)
    private fun startExoPlayback(streamUrl: String) {
        player?.let { exoPlayer ->
            val customHeaders = mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0.0.0 Safari/537.36",
                "Connection" to "keep-alive",
                "X-Local-IP" to deviceLocalIp
            )

            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                    .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0.0.0 Safari/537.36")
                    .setDefaultRequestProperties(customHeaders)
                    .setConnectTimeoutMs(25000)
                    .setReadTimeoutMs(25000)

            // The HLS MIME type is forced, so the URL is treated as HLS even without an .m3u8
            // extension.
            val streamMediaItem = MediaItem.Builder()
                    .setUri(Uri.parse(streamUrl))
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build()

            val streamMediaSource = HlsMediaSource.Factory(httpDataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(streamMediaItem)

            exoPlayer.setMediaSource(streamMediaSource)
            exoPlayer.prepare()
            exoPlayer.play()
        }
    }

    /**
     * The same toggle serves taps on the root layout and on the player view.
     */
    private fun toggleChannelList() {
        if (channelListContainer.visibility == View.VISIBLE) {
            hideChannelList()
        } else {
            showChannelList()
        }
    }

    private fun showChannelList() {
        channelListContainer.visibility = View.VISIBLE
        // Moving focus into the list lets D-pad presses move through channels right away.
        recyclerView.requestFocus() // Automatically open list and pass focus for TV remotes
        resetAutoHideTimer()
    }

    /**
     * Cancelling the timer here keeps a stale auto-hide from firing after the panel is reopened.
     */
    private fun hideChannelList() {
        channelListContainer.visibility = View.GONE
        autoHideHandler.removeCallbacks(hideRunnable)
    }

    private fun resetAutoHideTimer() {
        autoHideHandler.removeCallbacks(hideRunnable)
        // Each call restarts the 5-second countdown, so any interaction keeps the panel open.
        autoHideHandler.postDelayed(hideRunnable, 5000) // 5 second auto hide timer for panel
    }

    private fun nextChannel() {
        if (channelList.isNotEmpty()) {
            // Wraps around: with 5 channels, index 4 moves to 0.
            currentChannelIndex = (currentChannelIndex + 1) % channelList.size
            playChannel(currentChannelIndex)
            Toast.makeText(this, channelList[currentChannelIndex].name, Toast.LENGTH_SHORT).show()
        }
    }

    private fun previousChannel() {
        if (channelList.isNotEmpty()) {
            // Wraps backwards: with 5 channels, index 0 moves to 4.
            currentChannelIndex = if (currentChannelIndex - 1 < 0) channelList.size - 1 else currentChannelIndex - 1
            playChannel(currentChannelIndex)
            Toast.makeText(this, channelList[currentChannelIndex].name, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The first post runs at once and then every 2 s. Each run checks security again, updates
     * speed and total only when both counter readings are supported, and starts one ping off the
     * main thread.
     */
    private fun startStatsMonitor() {
        val appUid = android.os.Process.myUid()
        lastRxBytes = TrafficStats.getUidRxBytes(appUid)

        // The receive counter covers the whole app UID, so the launch reading is subtracted to
        // show only the data received since this start.
        val initialBytes = if (lastRxBytes != TrafficStats.UNSUPPORTED.toLong()) lastRxBytes else 0L
        lastTime = System.currentTimeMillis()

        val monitorRunnable = object : Runnable {
            override fun run() {
                if (NetworkSecurity.isSecurityRiskDetected(this@MainActivity)) {
                    finishAndRemoveTask()
                    return
                }

                // Calculate Live Speed & Total Bandwidth
                val currentTime = System.currentTimeMillis()
                val currentRxBytes = TrafficStats.getUidRxBytes(appUid)

                val timeDiffSeconds = (currentTime - lastTime) / 1000.0
                // The 0.5 s floor avoids huge rates from near-zero intervals. The baseline moves
                // forward only inside this branch.
                if (timeDiffSeconds >= 0.5 && currentRxBytes != TrafficStats.UNSUPPORTED.toLong() && lastRxBytes != TrafficStats.UNSUPPORTED.toLong()) {
                    val bytesDiff = currentRxBytes - lastRxBytes
                    // A negative difference, such as after a counter reset, skips the display for
                    // this sample but still moves the baseline.
                    if (bytesDiff >= 0) {
                        val speedKbps = (bytesDiff / 1024.0) / timeDiffSeconds
                        // For example, 3,145,728 bytes in 2 s is 1536 KB/s, which is over 1024, so
                        // "1.5 MB/s" is shown.
                        if (speedKbps > 1024.0) {
                            tvSpeed.text = String.format(Locale.US, "%.1f MB/s", speedKbps / 1024.0)
                        } else {
                            tvSpeed.text = String.format(Locale.US, "%.0f KB/s", speedKbps)
                        }

                        // Total Bandwidth consumed since activity launched in MB/GB
                        val totalConsumedBytes = currentRxBytes - initialBytes
                        val totalMb = totalConsumedBytes / (1024.0 * 1024.0)
                        if (totalMb > 1024.0) {
                            tvBandwidth.text = String.format(Locale.US, "%.2f GB", totalMb / 1024.0)
                        } else {
                            tvBandwidth.text = String.format(Locale.US, "%.1f MB", totalMb)
                        }
                    }
                    lastRxBytes = currentRxBytes
                    lastTime = currentTime
                }

                // Measure Live TCP Socket Ping to Server in Background Pool
                pingExecutor.execute {
                    val pingMs = getSocketPing()
                    runOnUiThread {
                        // The result arrives later on the UI thread, so the activity may already
                        // be finishing; the label is updated only while it is alive.
                        if (!isFinishing && !isDestroyed) {
                            tvPing.text = if (pingMs >= 0) String.format(Locale.US, "%dms", pingMs) else "N/A"
                        }
                    }
                }

                statsHandler.postDelayed(this, 2000) // update monitors every 2 second
            }
        }
        statsHandler.post(monitorRunnable)
    }

    /**
     * Measures the time to open a TCP connection to the server's host and port. "host:80" splits
     * into host and 80, while a value with no colon fails toInt and yields -1, which is shown as
     * "N/A".
     */
    private fun getSocketPing(): Long {
        val startTime = System.currentTimeMillis()
        return try {
            val socket = Socket()
            socket.connect(
                    InetSocketAddress(server.substringBefore(":"), server.substringAfter(":").toInt()),
                    1000 // 1 second timeout
            )
            socket.close()
            System.currentTimeMillis() - startTime
        } catch (_: Exception) {
            // No reply: the connection failed or timed out
            -1L
        }
    }

    // Intercept TV Remote Keys for native remote-control UI behaviors
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Channel keys always switch channels and are consumed. When the panel is hidden, a D-pad
        // up or down press only opens it. When the panel is visible, that press restarts the timer
        // and goes on to super so the list moves focus. Center or Enter reaches super only while
        // the panel is visible, so the focused row gets the click.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    nextChannel()
                    return true
                }
                KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    previousChannel()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (channelListContainer.visibility == View.VISIBLE) {
                        resetAutoHideTimer()
                    } else {
                        showChannelList()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (channelListContainer.visibility != View.VISIBLE) {
                        showChannelList()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back first closes an open panel. A second press releases the player and finishes, after
     * which every player?. call is a no-op.
     */
    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (channelListContainer.visibility == View.VISIBLE) {
                    hideChannelList()
                } else {
                    player?.stop()
                    player?.release()
                    player = null
                    finish()
                }
            }
        })
    }

    /**
     * Focus changes, such as a dialog closing, can bring the system bars back, so they are hidden
     * again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * Pausing only clears playWhenReady and keeps the loaded stream, so a short pause resumes
     * without reloading.
     */
    override fun onPause() {
        super.onPause()
        player?.playWhenReady = false
    }

    /**
     * After onStop has stopped the player, prepare reloads the media source that is still set on
     * it, and play resumes it.
     */
    override fun onResume() {
        super.onResume()
        player?.prepare()
        player?.play()
    }

    /**
     * Stopping frees the network stream while the activity is hidden. Clearing retries keeps an
     * error retry from restarting playback in the background.
     */
    override fun onStop() {
        super.onStop()
        retryHandler.removeCallbacksAndMessages(null)
        player?.stop()
    }

    /**
     * Every loop is cancelled and the executor and queue are shut down. The stats runnable would
     * otherwise keep rescheduling itself and the ping loop would keep posting requests.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clear remaining timer threads and Volley ping tasks
        apiPingRunnable?.let { apiPingHandler.removeCallbacks(it) }
        autoHideHandler.removeCallbacksAndMessages(null)
        statsHandler.removeCallbacksAndMessages(null)
        pingExecutor.shutdown()
        requestQueue.stop()
        player?.stop()
        player?.release()
        player = null
    }
}
