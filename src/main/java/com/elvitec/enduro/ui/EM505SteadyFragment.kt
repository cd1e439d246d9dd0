/*
 * Drives one BLE box from a fragment. The four wheel buttons, the up and down toggles and a long
 * press on auto choose a one-byte order in sendingOrder. A 280 ms interval writes that order,
 * framed with the box token and a CRC, to a single characteristic. Notifications from the same
 * characteristic go to handleNotify, whose status byte updates sendingOrder, IDLE, the saved token
 * and the UI. Two background loops watch how long ago the last valid response and the last real
 * operation came. onPause tears the connection down, and onResume shows a dialog whose double tap
 * rebuilds the connection and restarts sending.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE") // printStackTrace under -Xuse-old-class-files-reading (see pom.xml)

package com.elvitec.enduro.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Service
import android.os.Bundle
import android.os.Vibrator
import android.preference.PreferenceManager
import android.support.v4.app.Fragment
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.Toast

import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter
import com.elvitec.enduro.BLEController
import com.elvitec.enduro.CHARACTERISTIC_UUID
import com.elvitec.enduro.CRC8Util
import com.elvitec.enduro.KEY_BOX_TOKEN
import com.elvitec.enduro.LongPressImageButton
import com.elvitec.enduro.R
import com.elvitec.enduro.RxBus
import com.elvitec.enduro.SwitchEvent
import com.elvitec.enduro.addTo
import com.elvitec.enduro.blink
import com.elvitec.enduro.checkRCR8
import com.elvitec.enduro.getDeviceToken
import com.elvitec.enduro.logE
import com.elvitec.enduro.showHelp
import com.elvitec.enduro.stopBlink
import com.elvitec.enduro.toHexByteArray
import com.elvitec.enduro.toHexString

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_em505_steady.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

/**
 * sendingOrder is the one channel between the touch listener, the write loop and handleNotify, and
 * all three read and overwrite it.
 */
class EM505SteadyFragment : Fragment() {

    /**
     * Set in onViewCreated from deviceAddress, so initConnectObservable must not run before that.
     */
    private lateinit var device: RxBleDevice
    /**
     * Null until initConnectObservable builds it, and set back to null in onPause so the next
     * resume opens a new connection.
     */
    private var connectionObservable: Observable<RxBleConnection>? = null
    /**
     * Holds the notify and write subscriptions. Once unsubscribed, RxJava 1 unsubscribes anything
     * added to it at once, so startSendOrder swaps in a fresh instance.
     */
    private var cs = CompositeSubscription()
    private val characteristicUUID: UUID = UUID.fromString(CHARACTERISTIC_UUID)
    /**
     * One emission ends both the connection and the write interval through their takeUntil.
     * onPause emits it.
     */
    private val disconnectTriggerSubject = PublishSubject.create<Void>()
    /**
     * Written every tick. The touch listener, the auto long press, handleNotify, onPause and the
     * write loop itself all change it, and the last writer wins.
     */
    var sendingOrder = 0xcc
    private lateinit var deviceAddress: String
    /**
     * Wheel buttons held right now, in press order. Only a size of 1 or 2 yields a wheel order
     * when an AA status arrives.
     */
    private val touchedViews = mutableListOf<View>()
    /**
     * Time of the last 18-character notification that passed the CRC check. The blink loop
     * compares it against 2000 ms.
     */
    private var lastResponseTimeMills: Long = 0
    private lateinit var IMEI: String
    /**
     * True only while the last valid status was 90. The write loop needs it to send the
     * keep-alive.
     */
    var IDLE = false
    private var isTouched = false
    /**
     * Set by a BB status. The next 90 status vibrates once and clears it.
     */
    private var isBBing = false
    /**
     * Set by an A8 status. A later 90 clears it, restores the auto icon and drops the
     * keep-screen-on flag.
     */
    private var isAutoRunning = false
    /**
     * Armed by the auto long press, so the next AA status sends getUpOrDown() + 1. Statuses 01, 11
     * and A8 clear it.
     */
    private var isAutoOrder = false
    private lateinit var vibrator: Vibrator
    // Bit per wheel button; two pressed buttons are OR-ed to pick a combined order
    private lateinit var commboOrder: SparseIntArray
    /**
     * Keeps the two-minute warning from repeating. The write subscriber resets it after a real
     * operation.
     */
    var isNotified: Boolean = false
    /**
     * Advanced only after a write whose order is not 0xcc, 0x33 or 0xaa.
     */
    var lastOperateTimeMills = System.currentTimeMillis()
    var isPaused = false
    /**
     * Time of the previous tap on the pause dialog's start button. Two taps within 1000 ms resume.
     */
    var lastStartClick: Long = 0
    private var pauseDialog: AlertDialog? = null

    /**
     * Hex text placed in every order frame. It is saved per device address in preferences, and the
     * IMEI is used when nothing is saved.
     */
    private lateinit var boxToken: String

    /**
     * One instance serves all four wheel buttons, so touchedViews collects presses across them.
     */
    private var steadyOnTouchListener: SteadyOnTouchListener = SteadyOnTouchListener()


    companion object {
        // The address goes under the "Address" key, which onCreate reads back into deviceAddress.
        fun getInstance(address: String): EM505SteadyFragment {
            return EM505SteadyFragment().apply {
                arguments = Bundle().apply { this.putString("Address", address) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            deviceAddress = it.getString("Address")
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_em505_steady, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.switchButton).setOnClickListener {
            RxBus.send(SwitchEvent())
        }
        vibrator = requireActivity().getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
        // Each wheel has its own bit, so a two-button press gives a unique OR. For example,
        // frontLeft | behindLeft = 0x00010000 | 0x00000100 = 0x10100, which handleNotify maps to
        // 0x06 + getUpOrDown().
        commboOrder = SparseIntArray().apply {
            put(requireView().findViewById<ImageButton>(R.id.frontLeft).id, 0x00010000)
            put(requireView().findViewById<ImageButton>(R.id.frontRight).id, 0x00001000)
            put(requireView().findViewById<ImageButton>(R.id.behindLeft).id, 0x00000100)
            put(requireView().findViewById<ImageButton>(R.id.behindRight).id, 0x00000010)
        }
        IMEI = requireActivity().getDeviceToken()
        device = BLEController.rxBleClient.getBleDevice(deviceAddress)
        // The token saved for this address, else the IMEI. A 91 status later removes the saved one
        // again.
        boxToken = PreferenceManager.getDefaultSharedPreferences(requireActivity())
                .getString(KEY_BOX_TOKEN + deviceAddress, null)
                ?: IMEI
        requireView().findViewById<ImageButton>(R.id.frontLeft).setOnTouchListener(steadyOnTouchListener)
        requireView().findViewById<ImageButton>(R.id.frontRight).setOnTouchListener(steadyOnTouchListener)
        requireView().findViewById<ImageButton>(R.id.behindLeft).setOnTouchListener(steadyOnTouchListener)
        requireView().findViewById<ImageButton>(R.id.behindRight).setOnTouchListener(steadyOnTouchListener)
        // Checking one direction unchecks the other. Unchecking leaves neither checked, which
        // getUpOrDown reports as 0x20.
        requireView().findViewById<ToggleButton>(R.id.upBtn).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<ToggleButton>(R.id.downBtn).isChecked = false
            }
        }
        requireView().findViewById<ImageView>(R.id.help).setOnClickListener {
            this@EM505SteadyFragment.showHelp()
        }
        requireView().findViewById<ToggleButton>(R.id.downBtn).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                requireView().findViewById<ToggleButton>(R.id.upBtn).isChecked = false
            }
        }

        val auto = requireView().findViewById<LongPressImageButton>(R.id.auto)
        auto.setOtherViews(arrayListOf(frontLeft, frontRight, behindLeft, behindRight, downBtn, upBtn))
        // Auto is armed only when a direction is chosen. It writes 0xAA, and the next AA status
        // turns it into getUpOrDown() + 1: 0x11 for up, 0x01 for down.
        requireView().findViewById<LongPressImageButton>(R.id.auto).setOnLongClickListener {
            if (getUpOrDown() != 0x20) {
                sendingOrder = 0xAA

                isAutoOrder = true
            } else {
                requireActivity().toast("Please check the UP(↑) or DOWN(↓) button first")
            }
            true
        }


        // Polls every 500 ms on a background thread and blinks the connection icon once more than
        // 2000 ms pass without a valid response. UI work is posted through uiThread, and view may
        // already be null there. The loop stops once the fragment is removed, detached or hidden.
        doAsync {
            while (isAdded && !isDetached && !isHidden) {
                Thread.sleep(500)
                if (System.currentTimeMillis() - lastResponseTimeMills > 2000) {
                    uiThread {
                        view?.findViewById<ImageView>(R.id.connectStatus)?.run {
                            blink()
                        }
                    }
                } else {
                    uiThread {
                        view?.findViewById<ImageView>(R.id.connectStatus)?.run {
                            stopBlink()
                        }
                    }
                }
            }
        }
        // Checks every 2000 ms. After 120 s without an operation it toasts and vibrates once,
        // guarded by isNotified. After 180 s it finishes the activity.
        doAsync {
            while (isAdded && !isDetached && !isHidden) {
                Thread.sleep(2000)
                if (System.currentTimeMillis() - lastOperateTimeMills > 180_000) {
                    uiThread {
                        activity?.run {
                            Toast.makeText(this, "No operation for 3 minutes, exit", Toast.LENGTH_LONG).show()
                        }
                        activity?.finish()
                    }
                } else if (!isNotified) {
                    if (System.currentTimeMillis() - lastOperateTimeMills > 120_000) {
                        uiThread {
                            isNotified = true
                            activity?.run {
                                Toast.makeText(this, "No operation for 2 minutes,will exit in 1 minute", Toast.LENGTH_LONG).show()
                            }
                            vibrator.vibrate(1000)
                        }

                    }
                }
            }
        }
        // The connection is built only if absent, then the notify and write subscriptions start.
        initConnectObservable {
            startSendOrder()
        }
    }

    /**
     * Makes two subscriptions on the shared connection, one for notifications and one for the
     * timed writes. It does nothing while connectionObservable is null.
     */
    fun startSendOrder() {
        if (cs.isUnsubscribed) {
            cs = CompositeSubscription()

        }
        connectionObservable?.let {
            // Each notification's bytes are turned into hex text and handled on the main thread.
            val notificationObservable = it
                    .flatMap { rxBleConnection ->
                        rxBleConnection.setupNotification(characteristicUUID)
                                .flatMap { notificationObservable -> notificationObservable }
                                .observeOn(AndroidSchedulers.mainThread())
                    }
                    .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            notificationObservable.subscribe({

                handleNotify(it.toHexString())
            }, {
                it.printStackTrace()
            }).addTo(cs)
            // Each tick flatMaps into the connection and writes one frame. The disconnect trigger
            // stops the ticking.
            val writeObservable = Observable.interval(280, TimeUnit.MILLISECONDS)
                    .takeUntil(disconnectTriggerSubject)
                    .subscribeOn(Schedulers.computation())
                    .flatMap { interval ->
                        it.flatMap {
                            // Every 8th tick an idle box gets a keep-alive order in place of the
                            // neutral 0xcc, so a pending request is not lost
                            if ((interval + 1) % 8 == 0L && IDLE && sendingOrder == 0xcc) {
                                // For example, interval 7 gives (7 + 1) % 8 == 0, so an idle box
                                // with 0xcc is sent 0x33. Interval 8 then turns it back to 0xcc.
                                sendingOrder = 0x33
                            }
                            // On every tick that is not a multiple of 8, a leftover 0x33 goes back
                            // to 0xcc. This means the keep-alive is written for at most one 280 ms
                            // tick out of every 2240 ms.
                            if ((interval + 1) % 8 != 0L) {
                                if (sendingOrder == 0x33) sendingOrder = 0xcc
                            }

                            // The frame is built at write time from the current sendingOrder and
                            // boxToken, so any change shows up on the next tick.
                            val hex = buildCompletelyOrder(sendingOrder)
                            logE("Operate:>>>$hex")
                            it.writeCharacteristic(characteristicUUID,
                                    hex.toHexByteArray())
                                    .subscribeOn(Schedulers.io())
                        }
                    }.observeOn(AndroidSchedulers.mainThread())


            // Any other order counts as user activity. It restarts the three-minute countdown and
            // re-arms the two-minute warning.
            writeObservable.subscribe({
                if (sendingOrder !in listOf(0xcc, 0x33, 0xaa)) {
                    lastOperateTimeMills = System.currentTimeMillis()
                    isNotified = false
                }
            }, {
                it.printStackTrace()
            }).addTo(cs)

        }
    }

    @SuppressLint("ApplySharedPref")
    private fun handleNotify(resp: String) {
        logE("Notify>>>$resp")
        if (resp.length == 18) {
            if (resp.substring(2, resp.length).checkRCR8()) {
                lastResponseTimeMills = System.currentTimeMillis()
                // Status byte of the box response
                val status = resp.substring(12, 14)
                // Set before the when, so every valid frame updates the idle flag, whatever its
                // branch.
                IDLE = status == "90"
                when (status) {
                    "01", "11" -> {
                        // Returns to 0xcc and also disarms a pending auto order.
                        sendingOrder = 0xcc
                        isAutoOrder = false
                    }
                    "02", "03", "04", "05", "06", "07", "08", "09", "12", "13", "14", "15", "16", "17", "18", "19" -> {
                        // Returns to 0xcc only, so a pending auto order stays armed.
                        sendingOrder = 0xcc
                    }
                    "A8" -> {
                        // Locks all manual controls and keeps the screen on until a 90 status
                        // arrives.
                        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        requireView().findViewById<ImageButton>(R.id.switchButton).isEnabled = false
                        sendingOrder = 0xcc
                        isAutoOrder = false
                        isAutoRunning = true
                        requireView().findViewById<LongPressImageButton>(R.id.auto).setImageResource(R.drawable.auto_running_selector)
                        frontLeft.isEnabled = false
                        frontRight.isEnabled = false
                        behindLeft.isEnabled = false
                        behindRight.isEnabled = false
                        downBtn.isEnabled = false
                        upBtn.isEnabled = false
                    }
                    "90" -> {
                        // Unlocks controls. The wheel and direction buttons come back only if auto
                        // is not selected.
                        requireView().findViewById<ImageButton>(R.id.switchButton).isEnabled = true

                        if (isBBing) {
                            vibrator.vibrate(1000)
                            isBBing = false
                        }
                        requireView().findViewById<ImageView>(R.id.voltage).stopBlink()
                        requireView().findViewById<ImageView>(R.id.connectStatus).stopBlink()
                        if (isAutoRunning) {
                            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            isAutoRunning = false
                            requireView().findViewById<LongPressImageButton>(R.id.auto).setImageResource(R.drawable.auto_selector)
                        }
                        if (!requireView().findViewById<LongPressImageButton>(R.id.auto).isSelected) {
                            frontLeft.isEnabled = true
                            frontRight.isEnabled = true
                            behindLeft.isEnabled = true
                            behindRight.isEnabled = true
                            downBtn.isEnabled = true
                            upBtn.isEnabled = true
                        }
                    }
                    "82" -> {
                        // Resends 0xaa only while no wheel button is held.
                        if (touchedViews.size < 1) {
                            logE("-----------------------重发AA-----------------------")
                            sendingOrder = 0xaa
                        }
                    }
                    "AA" -> {
                        // Picks the order from the direction and the held buttons. For example, up
                        // (0x10) with behindRight alone gives 0x03 + 0x10 = 0x13. frontRight with
                        // behindRight gives 0x1000 | 0x10 = 0x1010, so 0x07 + direction. A
                        // diagonal pair such as frontLeft with behindRight (0x10010) falls to else
                        // and keeps 0xaa. With no direction chosen, or with no button held and no
                        // auto armed, it sends 0xcc.
                        if (getUpOrDown() == 0x20) {
                            sendingOrder = 0xcc
                            requireActivity().toast("Please check the UP(↑) or DOWN(↓) button first")
                            return
                        } else if (isAutoOrder) {
                            sendingOrder = getUpOrDown() + 0x01
                        } else if (touchedViews.size <= 2 && touchedViews.size >= 1) {
                            if (touchedViews.size == 1) {
                                isTouched = true
                                when (touchedViews[0].id) {
                                    R.id.behindLeft -> {
                                        sendingOrder = 0x02 + getUpOrDown()
                                    }
                                    R.id.behindRight -> {
                                        sendingOrder = 0x03 + getUpOrDown()
                                    }
                                    R.id.frontLeft -> {
                                        sendingOrder = 0x04 + getUpOrDown()
                                    }
                                    R.id.frontRight -> {
                                        sendingOrder = 0x05 + getUpOrDown()
                                    }
                                }
                            } else if (touchedViews.size == 2) {
                                isTouched = true
                                sendingOrder = when (commboOrder.get(touchedViews[0].id) or commboOrder.get(touchedViews[1].id)) {
                                    0x1010 -> {
                                        0x07 + getUpOrDown()
                                    }
                                    0x11000 -> {
                                        0x08 + getUpOrDown()
                                    }
                                    0x10100 -> {
                                        0x06 + getUpOrDown()
                                    }
                                    0x110 -> {
                                        0x09 + getUpOrDown()
                                    }
                                    else -> {
                                        0xaa
                                    }
                                }
                            }
                        } else {
                            isTouched = false
                            sendingOrder = 0xcc
                            return
                        }
                    }
                    "BB" -> {
                        // Characters 6 to 11 of the response are stored as the token, but only if
                        // none is saved yet. isBBing makes the next idle status vibrate.
                        val boxToken = resp.substring(6, 12)
                        if (PreferenceManager.getDefaultSharedPreferences(requireActivity())
                                        .getString(KEY_BOX_TOKEN + deviceAddress, null) == null) {
                            PreferenceManager.getDefaultSharedPreferences(requireActivity())
                                    .edit()
                                    .putString(KEY_BOX_TOKEN + deviceAddress, boxToken)
                                    .commit()
                            this@EM505SteadyFragment.boxToken = boxToken
                        }
                        sendingOrder = 0xcc
                        isBBing = true
                    }
                    "91" -> {
                        // Forgets the saved token, falls back to the IMEI and sends 0xbb.
                        boxToken = IMEI
                        PreferenceManager.getDefaultSharedPreferences(requireActivity())
                                .edit()
                                .remove(KEY_BOX_TOKEN + deviceAddress)
                                .commit()
                        sendingOrder = 0xbb
                    }
                    "96" -> {
                        // Each of the statuses 96, 95 and 97 swaps the voltage icon, clears its
                        // text and blinks it. A 90 status stops the blink.
                        requireView().findViewById<ImageView>(R.id.voltage).setImageResource(R.drawable.btn_high)
                        requireView().findViewById<TextView>(R.id.voltageText).text = ""
                        requireView().findViewById<ImageView>(R.id.voltage).blink()
                    }
                    "95" -> {
                        requireView().findViewById<ImageView>(R.id.voltage).setImageResource(R.drawable.btn_low)
                        requireView().findViewById<TextView>(R.id.voltageText).text = ""
                        requireView().findViewById<ImageView>(R.id.voltage).blink()
                    }
                    "97" -> {
                        requireView().findViewById<ImageView>(R.id.voltage).setImageResource(R.drawable.overload)
                        requireView().findViewById<TextView>(R.id.voltageText).text = ""
                        requireView().findViewById<ImageView>(R.id.voltage).blink()
                    }
                    "8A" -> {
                        sendingOrder = 0xaa
                    }
                    else -> {
                        // Any other status is a voltage reading
                        try {
                            // Read as hex, and only 47 to 128 is shown as (value + 50) / 10 volts.
                            // For example, status 50 is 80, which shows "13.0V". Values outside
                            // that range leave the display as it was, and non-hex text throws and
                            // is ignored.
                            var value = status.toInt(16)
                            if (47 <= value && value <= 128) {
                                requireView().findViewById<ImageView>(R.id.voltage).setImageResource(R.drawable.voltage)
                                requireView().findViewById<TextView>(R.id.voltageText).text = "${(value + 50) / 10f}V"
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    fun buildCompletelyOrder(order: Int): String {
        val orderStr = String.format("%02x", order)
        // The frame is "5503", "01", the token, the order as two uppercase hex digits, a CRC over
        // "0301" plus the token and the order, then "EE". For example, 0xcc is formatted "cc" and
        // written "CC".
        return "5503" + "01" + boxToken + orderStr.toUpperCase() + CRC8Util.computeCRC8("0301" + boxToken, order) + "EE"
    }

    /**
     * 0x10 means up, 0x00 down and 0x20 neither. The value is added to a base order, so up and
     * down variants differ by 0x10.
     */
    private fun getUpOrDown() = if (requireView().findViewById<ToggleButton>(R.id.upBtn).isChecked || requireView().findViewById<ToggleButton>(R.id.downBtn).isChecked) {
        if (requireView().findViewById<ToggleButton>(R.id.upBtn).isChecked) {
            0x10
        } else {
            0x00
        }
    } else {
        0x20
    }

    override fun onResume() {
        super.onResume()
        // A pause dialog still showing from an earlier pause stays the only one.
        if (isPaused && pauseDialog?.isShowing != true) {
            val dialog = AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create()
            pauseDialog = dialog
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.show()
            dialog.window.setBackgroundDrawableResource(android.R.color.transparent)

            val layoutInflater = LayoutInflater.from(activity)
            val inflate = layoutInflater.inflate(R.layout.pause_dialog, null)

            inflate.findViewById<View>(R.id.startButton)
                    .setOnClickListener {
                        // lastStartClick is updated on every tap, so the first tap only arms the
                        // second. A second tap within 1000 ms reconnects, restarts sending and
                        // closes the dialog.
                        if (System.currentTimeMillis() - lastStartClick <= 1000) {
                            initConnectObservable {
                                startSendOrder()
                            }
                            isPaused = false
                            dialog.dismiss()
                        } else {
                            requireActivity().toast("Double-click to continue")
                        }


                        lastStartClick = System.currentTimeMillis()
                    }
            dialog.setContentView(inflate)
        }
    }

    /**
     * The connection is created lazily, once per connectionObservable lifetime.
     * ConnectionSharingAdapter lets the notify and write subscriptions use one connection. lam
     * runs whether or not a new one was built.
     */
    fun initConnectObservable(lam: (() -> Unit)?) {
        if (connectionObservable == null) {
            connectionObservable = device.establishConnection(false)
                    .takeUntil(disconnectTriggerSubject)
                    .compose(ConnectionSharingAdapter())
        }
        lam?.invoke()
    }

    override fun onPause() {
        // 0xaa is set before teardown. The disconnect trigger ends the connection and the
        // interval, held buttons are cleared, and connectionObservable is nulled so onResume,
        // seeing isPaused, can rebuild everything.
        sendingOrder = 0xaa
        super.onPause()
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        isPaused = true

        disconnectTriggerSubject.onNext(null)
        cs.unsubscribe()
        frontLeft.isSelected = false
        frontRight.isSelected = false
        behindLeft.isSelected = false
        behindRight.isSelected = false
        touchedViews.clear()
        connectionObservable = null

    }


    /**
     * A press sets 0xAA and adds the view. The order for the held buttons is chosen only when an
     * AA status reaches handleNotify. Returning true consumes every event for the wheel buttons.
     */
    inner class SteadyOnTouchListener : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchedViews.add(view)
                    this@EM505SteadyFragment.sendingOrder = 0xAA
                    view.isSelected = true
                    requireView().findViewById<ImageView>(R.id.voltage).isEnabled = false
                    requireView().findViewById<ImageView>(R.id.help).isEnabled = false
                    requireView().findViewById<LongPressImageButton>(R.id.auto).isEnabled = false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    touchedViews.remove(view)
                    this@EM505SteadyFragment.sendingOrder = 0xAA
                    view.isSelected = false
                    requireView().findViewById<ImageView>(R.id.voltage).isEnabled = true
                    requireView().findViewById<ImageView>(R.id.help).isEnabled = true
                    requireView().findViewById<LongPressImageButton>(R.id.auto).isEnabled = true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Finger slid off the button: treat as released
                    if (motionEvent.x < 0 || motionEvent.x > view.measuredWidth || motionEvent.y < 0 || motionEvent.y > view.measuredHeight) {
                        // Sliding off removes the view but leaves voltage, help and auto disabled.
                        // A later ACTION_UP removes nothing more and re-enables them.
                        touchedViews.remove(view)
                        this@EM505SteadyFragment.sendingOrder = 0xAA
                        view.isSelected = false
                    }
                }
            }
            return true
        }

    }
}
