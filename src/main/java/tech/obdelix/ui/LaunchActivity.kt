package tech.obdelix.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_launch.*
import tech.obdelix.R
import tech.obdelix.util.LanguageUtil

class LaunchActivity : BaseActivity() {
    private var timer: Timer? = null

    /**
     * Language is applied when the context is attached, before any layout is inflated.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        LanguageUtil.initLanguage(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        version.text = "1.0.0"

    }

    /**
     * The timer is scheduled in onResume and cancelled in onPause. The task runs on the Timer's
     * background thread after 500 ms, then opens the home screen and finishes this screen.
     */
    override fun onResume() {
        super.onResume()
        timer = Timer().apply { schedule(object : TimerTask() {
            override fun run() {
                startActivity(Intent(this@LaunchActivity, HomeActivity::class.java))
                finish()
            }

        }, 500) }

    }

    override fun onPause() {
        super.onPause()
        timer?.cancel()
    }
}
