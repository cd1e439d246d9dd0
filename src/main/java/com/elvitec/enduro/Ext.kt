/*
 * Extension functions shared by screens: a CRC check on hex strings, blinking views, hex
 * conversion, a device token, subscription grouping and logging. Every showHelp extension calls
 * the private help function. It inflates activity_help into a dialog, wires two mutually exclusive
 * radio buttons that fill the content text, preselects one by device type, and sizes the window to
 * the screen. Only DevicesScanActivity leaves both buttons visible.
 */
package com.elvitec.enduro

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.telephony.TelephonyManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView

import com.elvitec.enduro.ui.DevicesScanActivity
import com.elvitec.enduro.ui.EM505EnduroFragment
import com.elvitec.enduro.ui.EM505SteadyFragment
import com.elvitec.enduro.ui.EnduroController
import com.elvitec.enduro.ui.SteadyController

import rx.Subscription
import rx.subscriptions.CompositeSubscription

/**
 * Needs at least 14 characters. Chars 0–9 are the data, and chars 10–11 are a hex byte (e.g. "1F"
 * gives 31) passed with it to computeCRC8. The result must equal chars 12–13 exactly, letter case
 * included. Shorter input throws StringIndexOutOfBoundsException, and non-hex chars at 10–11 throw
 * NumberFormatException.
 */
fun String.checkRCR8(): Boolean {
    val ver = substring(0, 10)
    val crcHex = substring(10, 12)
    val crc = crcHex.toInt(16)//Hex to Binary(Int)
    val crc8 = CRC8Util.computeCRC8(ver, crc)
    val crcValue = substring(12, 14)
    return crc8 == crcValue
}

fun View.blink() {
    // Starts only when no animation is attached, so repeated calls don't restart it. It fades from
    // 1 to 0 over 300 ms and back, with no end until stopBlink.
    if (animation == null) {
        val alphaAnimation = AlphaAnimation(1.0f, 0.0f)
        alphaAnimation.duration = 300L
        alphaAnimation.interpolator = LinearInterpolator()
        alphaAnimation.repeatCount = Animation.INFINITE
        alphaAnimation.repeatMode = Animation.REVERSE
        startAnimation(alphaAnimation)
    }
}

fun View.stopBlink() {
    if (animation != null) {
        clearAnimation()
    }
}

fun String.toHexByteArray(): ByteArray {
    return HexString.hexToBytes(this)
}

fun ByteArray.toHexString(): String {
    return HexString.bytesToHex(this)
}

@SuppressLint("HardwareIds")
fun Context.getDeviceToken(): String {
    // Reading deviceId needs the phone-state permission. Characters 4–9 form the token, so
    // 123456789012345 gives 567890; a null id or one shorter than 10 gives 000000.
    val imei = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId

    if (imei != null && imei.length >= 10) {
        return imei.substring(4, 10)
    }
    return "000000"
}

fun Subscription.addTo(compositeSubscription: CompositeSubscription) {
    compositeSubscription.add(this)
}

fun EM505EnduroFragment.showHelp() {
    help(requireActivity(), false, DEVICE_TYPE_ENDURO)
}

fun EM505SteadyFragment.showHelp() {
    help(requireActivity(), false, DEVICE_TYPE_AUTO_STEADY)
}

fun EnduroController.showHelp() {
    help(this, false, DEVICE_TYPE_ENDURO)
}

fun SteadyController.showHelp() {
    help(this, false, DEVICE_TYPE_AUTO_STEADY)
}

fun DevicesScanActivity.showHelp() {
    help(this, true, DEVICE_TYPE_ENDURO)
}

private fun help(activity: Activity, isMain: Boolean, helpType: Int) {
    val layoutInflater = LayoutInflater.from(activity)
    // Inflated against the decor view without attaching, so the root's layout params resolve; the
    // dialog hosts the view through setView.
    val layout = layoutInflater.inflate(R.layout.activity_help, activity.window.decorView as ViewGroup, false)

    val alertDialog = AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
            .setView(layout).create()

    val steadyHelp = layout.findViewById<RadioButton>(com.bzbluetooth.R.id.steadyHelp)
    val enduroHelp = layout.findViewById<RadioButton>(com.bzbluetooth.R.id.enduroHelp)
    val content = layout.findViewById<TextView>(com.bzbluetooth.R.id.content)
    val exitButton = layout.findViewById<Button>(R.id.exitButton)

    //只显示帮助文档
    if (!isMain) {
        // INVISIBLE hides the buttons on screens other than the scan activity while keeping their
        // space in the layout.
        enduroHelp.visibility = View.INVISIBLE
        steadyHelp.visibility = View.INVISIBLE
    }

    //监听Checked状态
    steadyHelp.setOnCheckedChangeListener { _, checkedId ->
        if (checkedId) {
            val ins1 = activity.getString(R.string.steady_ins1);
            val ins2 = activity.getString(R.string.steady_ins2);
            val drawable = activity.resources.getDrawable(R.drawable.steady_doc);
            drawable.setBounds(0, 0, 40, 40);
            val sb = SpannableStringBuilder(ins1);
            sb.append("1");
            // Replaces the placeholder "1" between ins1 and ins2 with the 40×40 px icon, aligned
            // to the text baseline.
            sb.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), ins1.length, ins1.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(ins2);
            content.setText(sb);
        }
        // Keeps the two buttons exclusive. Checking steady unchecks enduro, and enduro's listener
        // then sets steady to true; steady is already true, so no further callback fires.
        enduroHelp.isChecked = !checkedId
    }
    enduroHelp.setOnCheckedChangeListener { _, checkedId ->
        if (checkedId) {
            val ins1 = activity.getString(R.string.enduro_ins1);
            val ins2 = activity.getString(R.string.enduro_ins2);
            val drawable = activity.resources.getDrawable(R.drawable.enduro_doc);
            drawable.setBounds(0, 0, 40, 40);
            val sb = SpannableStringBuilder(ins1);
            sb.append("1");
            sb.setSpan(ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), ins1.length, ins1.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(ins2);
            content.setText(sb);
        }
        steadyHelp.isChecked = !checkedId
    }


    exitButton.setOnClickListener { alertDialog.dismiss() }

    // Checking a button here fires its listener, which fills content. Any other helpType leaves
    // both buttons unchecked and content as inflated.
    if (helpType == DEVICE_TYPE_ENDURO) {
        enduroHelp.isChecked = true
    } else if (helpType == DEVICE_TYPE_AUTO_STEADY) {
        steadyHelp.isChecked = true
    }

    alertDialog.show()

    val resources = activity.resources
    val displayMetrics = resources.displayMetrics

    // Uses 90% of the width and 80% of the height, so 1080×1920 gives 972×1536. Below
    // DENSITY_HIGH, both drop to two thirds.
    var width = displayMetrics.widthPixels * 9 / 10
    var height = displayMetrics.heightPixels * 4 / 5
    if (displayMetrics.densityDpi < DisplayMetrics.DENSITY_HIGH) {
        width = displayMetrics.widthPixels * 2 / 3
        height = displayMetrics.heightPixels * 2 / 3
    }
    alertDialog.window.setLayout(width, height)
}


fun Any.logE(msg: String) {
    // The tag is the receiver's runtime simple class name.
    Log.e(javaClass.simpleName, msg)
}
