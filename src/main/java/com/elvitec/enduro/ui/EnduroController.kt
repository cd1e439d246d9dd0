package com.elvitec.enduro.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.elvitec.enduro.KEY_DEVICE_ADDRESS
import com.elvitec.enduro.R

/**
 * Enduro box: hosts the Enduro controls of EM505EnduroFragment for the box in Device_Address.
 */
class EnduroController : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_em505_controller)
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, EM505EnduroFragment.getInstance(intent.getStringExtra(KEY_DEVICE_ADDRESS)))
                .commit()
    }
}
