/*
 * Shows the splash for two seconds and then launches MainActivity.
 */
package com.peldebex.lite_sync

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler

class SplashActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val handler = Handler()
        // 2s 后开启MainActivity
        handler.postDelayed({
            // The launch is skipped if the splash was destroyed during the wait.
            if (!isDestroyed) {
                startActivity(Intent(applicationContext, MainActivity::class.java))
            }
        }, 2000)
    }
}
