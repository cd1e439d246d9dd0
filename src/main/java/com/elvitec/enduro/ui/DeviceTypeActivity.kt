/*
 * Lets the user choose the kind of device for the address passed in the intent. The choice is
 * saved in the default shared preferences under keys ending in that address, and then the matching
 * controller screen is opened and this screen finishes. The track-type button first opens
 * SystemSelectDialog, whose reported index decides the device type, balance flag and system mode.
 * A help panel holds two checkable buttons that act as a pair, each filling the shared text view
 * with instructions that carry an inline image.
 */
package com.elvitec.enduro.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import com.elvitec.enduro.DEVICE_SYSTEM_AUTO
import com.elvitec.enduro.DEVICE_SYSTEM_MANUAL
import com.elvitec.enduro.DEVICE_TYPE_AUTO_STEADY
import com.elvitec.enduro.DEVICE_TYPE_EM505
import com.elvitec.enduro.DEVICE_TYPE_ENDURO
import com.elvitec.enduro.KEY_BALANCE_SUPPORT
import com.elvitec.enduro.KEY_DEVICE_ADDRESS
import com.elvitec.enduro.KEY_DEVICE_SYSTEM
import com.elvitec.enduro.KEY_DEVICE_TYPE
import com.elvitec.enduro.R
import com.elvitec.enduro.SystemSelectDialog
import kotlinx.android.synthetic.main.activity_dvice_type.*
import org.jetbrains.anko.startActivity

class DeviceTypeActivity : AppCompatActivity() {

    /**
     * Silences the lint warning raised by the synchronous commit() calls in the dialog callback.
     */
    @SuppressLint("ApplySharedPref")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dvice_type)

        // Each preference key written below is a base key followed by this address, so every
        // device keeps its own settings.
        val deviceAddress=intent.getStringExtra(KEY_DEVICE_ADDRESS)
        enduroType.setOnClickListener {

            val systemDialog = SystemSelectDialog()

            // Index 0 stores Enduro type with no balance support and automatic system; 1 stores
            // EM505 with balance support and automatic system; 2 stores Enduro type with no
            // balance support and manual system.
            systemDialog.onItemClickCallback = { i ->
                when (i){
                   0 -> {
                       PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putInt("$KEY_DEVICE_TYPE$deviceAddress",DEVICE_TYPE_ENDURO).apply()
                       PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putBoolean(KEY_BALANCE_SUPPORT+deviceAddress,false).commit()
                       PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putInt(KEY_DEVICE_SYSTEM+deviceAddress,DEVICE_SYSTEM_AUTO).commit()
                       startActivity<EnduroController>(KEY_DEVICE_ADDRESS to deviceAddress)
                       // Finishing after the launch takes this screen off the back stack.
                       this@DeviceTypeActivity.finish()
                   }
                    1 -> {
                        PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putInt(KEY_DEVICE_TYPE+deviceAddress,DEVICE_TYPE_EM505).apply()
                        PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putBoolean(KEY_BALANCE_SUPPORT+deviceAddress,true).commit()
                        PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putInt(KEY_DEVICE_SYSTEM+deviceAddress,DEVICE_SYSTEM_AUTO).commit()
                        startActivity<EM505Controller>(KEY_DEVICE_ADDRESS to deviceAddress)
                        this@DeviceTypeActivity.finish()
                    }
                    2 -> {
                        PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putInt("$KEY_DEVICE_TYPE$deviceAddress",DEVICE_TYPE_ENDURO).apply()
                        PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putBoolean(KEY_BALANCE_SUPPORT+deviceAddress,false).commit()
                        PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putInt(KEY_DEVICE_SYSTEM+deviceAddress,DEVICE_SYSTEM_MANUAL).commit()
                        startActivity<EnduroController>(KEY_DEVICE_ADDRESS to deviceAddress)
                        this@DeviceTypeActivity.finish()
                    }
                }
            }
            systemDialog.show(supportFragmentManager,"Dialog")
        }

        steadyType.setOnClickListener {

            // Only the type is written here, so balance and system values saved earlier for this
            // address stay as they were.
            PreferenceManager.getDefaultSharedPreferences(this@DeviceTypeActivity).edit().putInt("$KEY_DEVICE_TYPE$deviceAddress",DEVICE_TYPE_AUTO_STEADY).apply()
            startActivity<SteadyController>(KEY_DEVICE_ADDRESS to deviceAddress)
            this. finish()
        }

        help.setOnClickListener{
            if (helpLayout.visibility==View.GONE){
                helpLayout.visibility=View.VISIBLE
            }else{
                helpLayout.visibility=View.GONE
            }
        }

        steadyHelp.setOnCheckedChangeListener{ _ , isChecked ->
            if (isChecked){
                //三阶小车的说明文档
                val ins1 = getString(R.string.steady_ins1)
                val ins2 = getString(R.string.steady_ins2)
                val drawable = resources.getDrawable(R.drawable.steady_doc)
                // An ImageSpan draws its drawable at its bounds, so this fixes the icon at 40 by
                // 40 pixels.
                drawable.setBounds(0,0,40,40)
                val insBuilder = SpannableStringBuilder(ins1)
                // The single "1" is a placeholder character that the image span draws over; if
                // ins1 is 10 characters long, the span covers index 10 to 11.
                insBuilder.append("1")
                insBuilder.setSpan(ImageSpan(drawable,ImageSpan.ALIGN_BASELINE),ins1.length,ins1.length+"1".length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                insBuilder.append(ins2)
                content.text = insBuilder
            }
            // Setting the partner to the opposite state makes the pair act like radio buttons, and
            // the back-and-forth stops because setting an unchanged checked state fires no
            // listener.
            enduroHelp.isChecked = !isChecked
        }

        enduroHelp.setOnCheckedChangeListener { _, isChecked ->
            //循迹系统的文档
            if (isChecked) {
                val ins1 = getString(R.string.enduro_ins1)
                val ins2 = getString(R.string.enduro_ins2)
                val drawable = resources.getDrawable(R.drawable.enduro_doc)
                drawable.setBounds(0,0,40,40)
                val insBuilder = SpannableStringBuilder(ins1)
                insBuilder.append("1")
                insBuilder.setSpan(ImageSpan(drawable,ImageSpan.ALIGN_BASELINE),ins1.length,ins1.length+"1".length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                insBuilder.append(ins2)
                content.text = insBuilder
            }
            // Checking this button unchecks steadyHelp, and unchecking it rechecks steadyHelp, so
            // exactly one document stays selected.
            steadyHelp.isChecked = !isChecked
        }

        // Set after both listeners are attached so the change fires the listener, filling the text
        // with the track document and unchecking steadyHelp.
        enduroHelp.isChecked=true

    }

}
