/*
 * Hosts one of two EM505 fragments for the device address passed in the intent, and swaps between
 * them when a SwitchEvent arrives on RxBus. isEnduro tracks which fragment is shown, and
 * switchFragment saves it per address so the next launch reopens the same mode. A back press exits
 * only when it is repeated within two seconds.
 */
package com.elvitec.enduro.ui

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent

import com.elvitec.enduro.KEY_DEVICE_ADDRESS
import com.elvitec.enduro.KEY_IS_ENDURO
import com.elvitec.enduro.R
import com.elvitec.enduro.RxBus
import com.elvitec.enduro.SwitchEvent

import org.jetbrains.anko.toast

import rx.Subscription

class EM505Controller : AppCompatActivity() {

    private var lastTimePressBack: Long = 0
    private lateinit var subscribe: Subscription
    /**
     * switchFragment keeps this in step with the shown fragment; the RxBus handler reads it to
     * pick the other one.
     */
    private var isEnduro = true
    private lateinit var deviceAddress: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_em505_controller)
        deviceAddress = intent.getStringExtra(KEY_DEVICE_ADDRESS)
        val prefsRecord = PreferenceManager.getDefaultSharedPreferences(this)
        //切换模式
        if (prefsRecord.getBoolean(KEY_IS_ENDURO + deviceAddress, true)) {
            switchFragment(EM505EnduroFragment.getInstance(deviceAddress))
        } else {
            switchFragment(EM505SteadyFragment.getInstance(deviceAddress))
        }
        /**
         * RxBus接收通知
         */
        subscribe = RxBus.toObservable().subscribe {
            // Other event types on the bus are ignored.
            if (it is SwitchEvent) {
                if (isEnduro) {
                    switchFragment(EM505SteadyFragment.getInstance(deviceAddress))
                } else {
                    switchFragment(EM505EnduroFragment.getInstance(deviceAddress))
                }
            }
        }

    }


    /**
     * 切换Fragment
     */
    private fun switchFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.container, fragment).commit()
        // Set from the fragment's type, then stored under KEY_IS_ENDURO plus the address with
        // apply, which writes asynchronously.
        isEnduro = fragment is EM505EnduroFragment
        val preference = PreferenceManager.getDefaultSharedPreferences(this)
        preference.edit().putBoolean(KEY_IS_ENDURO + deviceAddress, isEnduro).apply()
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first press, or one more than 2000 ms after the last, only shows the hint; for
            // example, presses at 0 ms and then 1500 ms finish the activity. The press time is
            // recorded in both cases.
            if (System.currentTimeMillis() - lastTimePressBack > 2000) {
                toast(R.string.exit_touch_again)
            } else {
                finish()
            }
            lastTimePressBack = System.currentTimeMillis()
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ending the subscription stops fragment switches once the activity is gone; the check
        // skips unsubscribing twice.
        if (!subscribe.isUnsubscribed) {
            subscribe.unsubscribe()
        }
    }
}
