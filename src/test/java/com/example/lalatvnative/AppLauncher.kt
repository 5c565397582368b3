package com.example.lalatvnative

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// The host for a run by hand (README; plain `mvn test` skips it): launches MainActivity under Robolectric against
// the server in -Dlalatv.server (default 127.0.0.1:8080), runs the main looper as a device would and every
// 3 seconds prints what the screen shows.
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        System.setProperty("lalatv.server", System.getProperty("lalatv.server", "127.0.0.1:8080"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        repeat(5) {
            for (step in 0 until 30) {
                runLooper(100)
                Thread.sleep(100)
            }
            val rows = rows(activity).joinToString { (if (it.isSelected) "[selected] " else "") + it.text }
            println("${text(R.id.tvTotalChannels)}: $rows | ping ${text(R.id.tvPing)} | speed ${text(R.id.tvSpeed)}" +
                    " | data ${text(R.id.tvBandwidth)} | toast ${ShadowToast.getTextOfLatestToast()}")
        }
    }
}
