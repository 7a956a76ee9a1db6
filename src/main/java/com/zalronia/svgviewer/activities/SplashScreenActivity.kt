/*
 * Shows the splash layout with the status bar hidden and, after a three-second timer, hands off to
 * MainActivity. When the application object is MyApplication, the activity and a completion
 * listener first go to showAdIfAvailable, and MainActivity opens only when that listener fires.
 * Otherwise MainActivity opens directly. The timer is cancelled in onDestroy.
 */
package com.zalronia.svgviewer.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.WindowInsets
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.zalronia.svgviewer.MyApplication
import com.zalronia.svgviewer.R

class SplashScreenActivity : AppCompatActivity() {

    private val MILLIS_IN_FUTURE: Long = 3000
    private var countDownTimer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)

        // Hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }



        // Counts down MILLIS_IN_FUTURE (3000 ms) in 1000 ms ticks, but only onFinish does any
        // work.
        countDownTimer = object : CountDownTimer(MILLIS_IN_FUTURE, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Do nothing
            }

            override fun onFinish() {
                val application = application
                // Any other application class skips the ad and opens MainActivity directly.
                if (application is MyApplication) {
                    application.showAdIfAvailable(this@SplashScreenActivity,
                        object : MyApplication.OnShowAdCompleteListener {
                            override fun onShowAdComplete() {
                                goToMainActivity()
                            }
                        })
                } else {
                    goToMainActivity()
                }
            }
        }
        countDownTimer?.start()
    }

    /**
     * A splash left before its time opens nothing afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    fun goToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // Finishing the splash keeps Back on MainActivity from returning to it.
        finish()
    }
}
