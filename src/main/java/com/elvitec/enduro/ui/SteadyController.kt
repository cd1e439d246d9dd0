/*
 * Drives a Bluetooth LE remote-control screen. It repeatedly writes a one-byte command, wrapped in
 * a framed and CRC-checked hex string, to one characteristic, and reacts to the replies the device
 * sends back as notifications. Touches, the UP/DOWN toggles and a long press on auto only change
 * the shared sendingOrder field. The 300 ms loop in startSendOrder writes whatever that field
 * holds, and onNotificationReceived replaces it with the next command according to each reply's
 * status byte. onPause cancels the connection and subscriptions, and onResume offers a double-tap
 * dialog that reconnects through initConnectObservable and then startSendOrder.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE") // printStackTrace under -Xuse-old-class-files-reading (see pom.xml)

package com.elvitec.enduro.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter
import com.elvitec.enduro.BLEController
import com.elvitec.enduro.CHARACTERISTIC_UUID
import com.elvitec.enduro.CRC8Util
import com.elvitec.enduro.KEY_BOX_TOKEN
import com.elvitec.enduro.KEY_DEVICE_ADDRESS
import com.elvitec.enduro.LongPressImageButton
import com.elvitec.enduro.R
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

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

class SteadyController : AppCompatActivity() {
    /**
     * Set when status "66" arrives, so the next "80" vibrates once and clears it.
     */
    private var isBBing: Boolean = false
    /**
     * True while the device reports "81"; the next "80" restores the auto icon and clears
     * keep-screen-on.
     */
    private var isAutoRunning: Boolean = false
    private var isTouched: Boolean = false
    internal val characteristicUUID = UUID.fromString(CHARACTERISTIC_UUID)
    private var lastTimePressBack: Long = 0
    /**
     * Set by a long press on auto, so the following "55" reply sends upOrDown + 1 instead of a
     * move; cleared on "81", "01" or "11".
     */
    private var isAutoOrder = false
    /**
     * Keeps the two-minute idle warning to one toast; reset whenever the write loop sees a
     * non-neutral command.
     */
    var isNotified = false
    private lateinit var deviceAddress: String
    private var cs = CompositeSubscription()
    /**
     * One emission from onPause ends both the connection and the write interval through takeUntil;
     * the subject is reused, so later subscriptions wait for the next emission.
     */
    private val disconnectTriggerSubject = PublishSubject.create<Void>()
    /**
     * Read by the idle watchdog in onCreate; starting at creation time makes the three-minute
     * count begin at launch.
     */
    internal var lastOperateTimeMills: Long = System.currentTimeMillis()
    /**
     * Time of the last reply that passed the length and CRC check; it stays 0 until then, so the
     * connection icon blinks until a valid reply arrives.
     */
    internal var lastResponseTimeMills: Long = 0
    /**
     * Built lazily by initConnectObservable and set back to null in onPause, so the next call
     * builds a fresh connection.
     */
    private var connectionObservable: Observable<RxBleConnection>? = null
    private lateinit var device: RxBleDevice
    /**
     * 正在发送的命令
     */
    internal var sendingOrder = 0xEE
    /**
     * Set in onPause; while it is true, onResume shows the dialog, and only the dialog's double
     * tap clears it.
     */
    internal var isPaused = false
    private lateinit var vibrator: Vibrator
    /**
     * Placed between the header and the command in every frame; it comes from the preferences for
     * this address, or from IMEI when none is stored or after status "89".
     */
    private lateinit var boxToken: String
    private lateinit var IMEI: String
    /**
     * Direction buttons currently held, in press order; the "55" branch turns one or two entries
     * into a move command.
     */
    private val touchedViews: MutableList<View> = arrayListOf()
    /**
     * 空闲状态标志
     */
    internal var IDLE: Boolean = false


    private var steadyOnTouchListener :SteadyOnTouchListener = SteadyOnTouchListener()


    /**
     * Shared by all four direction buttons. Each press, release or slide out of bounds sets
     * sendingOrder to 0x55, so the next "55" reply makes onNotificationReceived work out the move
     * again from touchedViews. Returning true claims the gesture, so this view gets its remaining
     * events.
     */
    inner class SteadyOnTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
            // 按下
                MotionEvent.ACTION_DOWN -> {
                    touchedViews.add(v)
                    sendingOrder = 0x55
                    v.isSelected = true
                    // While a direction is held, the voltage, help and auto buttons are disabled;
                    // ACTION_UP or ACTION_CANCEL enables them again.
                    findViewById<ImageView>(R.id.voltage).isEnabled = false
                    findViewById<ImageView>(R.id.help).isEnabled = false
                    findViewById<LongPressImageButton>(R.id.auto).isEnabled = false
                }
            // 离开
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                      touchedViews.remove(v)
                    sendingOrder = 0x55
                    v.isSelected = false
                    findViewById<ImageView>(R.id.voltage).isEnabled = true
                    findViewById<ImageView>(R.id.help).isEnabled = true
                    findViewById<LongPressImageButton>(R.id.auto).isEnabled = true
                }
            // 移动
                MotionEvent.ACTION_MOVE -> {
                    val moveX = event.x
                    val moveY = event.y
                    // Sliding outside the measured bounds counts as a release for the command, but
                    // the other buttons stay disabled until ACTION_UP.
                    if (moveX < 0 || moveX > v.measuredWidth || moveY < 0 || moveY > v.measuredHeight) {
                        touchedViews.remove(v)
                        sendingOrder = 0x55
                        v.isSelected = false
                    }
                }
            }

            return true
        }
    }


    /**
     * Returns the base that move codes add to: 0x10 when UP is checked, 0 when DOWN is checked,
     * and 0x20 when neither is, which callers treat as no direction chosen.
     */
    private fun getUpOrDown(): Int {
        if (!findViewById<ToggleButton>(R.id.upBtn).isChecked && !findViewById<ToggleButton>(R.id.downBtn).isChecked) {
            return 0x20
        }
        return if (findViewById<ToggleButton>(R.id.upBtn).isChecked) 0x10 else 0
    }

    internal var lastStartClick: Long = 0
    private var pauseDialog: AlertDialog? = null

    override fun onResume() {
        super.onResume()
        // A pause dialog still showing from an earlier pause stays the only one.
        if (isPaused && pauseDialog?.isShowing != true) {
            val context: Context = this
            val dialog = AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create()
            pauseDialog = dialog
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.show()
            dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            val inflater = LayoutInflater.from(context)
            val v = inflater.inflate(R.layout.pause_dialog, null)
            v.findViewById<View>(R.id.startButton).setOnClickListener {
                // The first tap only records lastStartClick and shows the hint; for example, taps
                // at t and t+800 ms resume, but taps 1.5 s apart do not.
                if (System.currentTimeMillis() - lastStartClick <= 1000) {
                    // onPause nulled connectionObservable, so this builds a new connection before
                    // the notification and write streams restart.
                    initConnectObservable { startSendOrder() }
                    isPaused = false
                    dialog.dismiss()
                } else {
                    toast("Double-click to continue")
                }
                lastStartClick = System.currentTimeMillis()
            }
            dialog.setContentView(v)
        }
    }


    /**
     * Adds two subscriptions to cs on the shared connection: one passes every notification to
     * onNotificationReceived on the main thread, and one writes the current sendingOrder every 300
     * ms. Nothing is subscribed while connectionObservable is null, so initConnectObservable must
     * run first.
     */
    internal fun startSendOrder() {
        // onPause unsubscribes cs, and an unsubscribed CompositeSubscription unsubscribes anything
        // added to it later, so a new one is needed after a resume.
        if (cs.isUnsubscribed) {
            cs = CompositeSubscription()
        }
        val connObservable = connectionObservable
        if(connObservable!=null){
                    connObservable.flatMap {
                        // setupNotification emits an Observable of values; the inner flatMap
                        // flattens it so each notification's bytes reach the subscriber.
                        it.setupNotification(characteristicUUID)
                                .flatMap { it }
                                .observeOn(AndroidSchedulers.mainThread())
                    }
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe({ onNotificationReceived(it.toHexString()) }, { it.printStackTrace() }).addTo(cs)

        // The tick counter starts at 0, so (interval + 1) % 8 is 0 on ticks 7, 15, 23 and so on,
        // once every 2.4 s.
        Observable.interval(300, TimeUnit.MILLISECONDS)
                .takeUntil(disconnectTriggerSubject)
                .subscribeOn(Schedulers.computation())
                .flatMap { interval ->
                    connObservable.flatMap { connection ->
                        // Only the neutral 0xEE gives way to the keep-alive, so a pending poll or
                        // move is not lost.
                        if ((interval + 1) % 8L == 0L&& IDLE && sendingOrder == 0xEE) {
                            sendingOrder = 0x33
                        }
                        // On every other tick a leftover 0x33 goes back to 0xEE, so the keep-alive
                        // is written on one tick only.
                        if ((interval + 1) % 8L != 0L ) {
                            if (sendingOrder==0x33) sendingOrder = 0xEE
                        }
                        // Each tick frames whatever sendingOrder holds at that moment, so a
                        // command set on the main thread is picked up by the next tick without any
                        // queue.
                        connection.writeCharacteristic(characteristicUUID, buildCompletelyOrder(sendingOrder).toHexByteArray())
                                .subscribeOn(Schedulers.io())
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // With a six-character box token, characters 12 to 14 of the written frame are
                    // the command byte.
                    logE("Operate:>>>${it.toHexString().substring(12, 14)}")
                    // Checks sendingOrder as it is when the write result arrives; any value other
                    // than 0xEE, 0x33 or 0x55 counts as user activity and restarts the idle
                    // countdown and warning.
                    if (!(sendingOrder in arrayOf(0xEE, 0x33, 0x55) )) {
                        lastOperateTimeMills = System.currentTimeMillis();isNotified = false
                    }
                }, { it.printStackTrace() }).addTo(cs)
        }
    }


    @SuppressLint("ApplySharedPref")
    private fun onNotificationReceived(resp: String) {
        logE("Notify>>>$resp")
        if (resp.length != 18 || !resp.substring(2, resp.length).checkRCR8()) {
            return
        }
        lastResponseTimeMills = System.currentTimeMillis()
        var status = resp.substring(12, 14)
        // Set before the when, so IDLE also turns false on voltage readings and error statuses.
        IDLE = status=="80"
        when (status) {
            "89" -> {
                // "89" drops the stored token for this address, falls back to IMEI and asks for
                // 0x66; the "66" reply carries a token in characters 6 to 12.
                boxToken = IMEI
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().remove("$KEY_BOX_TOKEN$deviceAddress").commit()
                sendingOrder = 0x66
            }
            "66" ->{
                status = resp.substring(6, 12)

                // Only the first token received is stored and used; if one is already saved, both
                // the stored token and boxToken are kept.
                if (PreferenceManager.getDefaultSharedPreferences(this).getString("$KEY_BOX_TOKEN$deviceAddress",null)==null) run {
                    PreferenceManager.getDefaultSharedPreferences(this)
                            .edit().putString("$KEY_BOX_TOKEN$deviceAddress", status).commit()

                    boxToken = status
                }
                sendingOrder = 0xEE
                isBBing = true
            }
            "55" ->{
                // "55" answers the 0x55 poll set by touches or the auto long press; this branch
                // picks the real command from the toggles and the held buttons.
                val upOrDown = getUpOrDown()
                if (upOrDown == 0x20) {
                    sendingOrder = 0xEE
                    toast("Please check the UP(↑) or DOWN(↓) button first")
                } else if (isAutoOrder) {
                    // An auto request becomes 0x11 with UP or 0x01 with DOWN.
                    sendingOrder = upOrDown + 1
                } else {
                    val size = touchedViews.size
                    // With no held buttons or more than two, only 0xEE is sent.
                    if (size > 2 || size < 1) {
                        sendingOrder = 0xEE
                    }else{
                        var order = 0x55
                        if (size==1){
                            isTouched = true
                            when (touchedViews[0].id) {
                            // 前左
                                R.id.frontLeft -> {
                                    // A single button adds 2 to 5 by position; for example, UP
                                    // with front left gives 0x14, and DOWN with behind right gives
                                    // 0x03.
                                    sendingOrder = upOrDown + 4
                                }
                            // 前右
                                R.id.frontRight -> {
                                    sendingOrder = upOrDown + 5
                                }
                            // 后左
                                R.id.behindLeft -> {
                                    sendingOrder = upOrDown + 2
                                }
                            // 后右
                                R.id.behindRight -> {
                                    sendingOrder = upOrDown + 3
                                }
                            }
                        }else if (size==2){
                            isTouched = true
                            // Each button has its own bit in commboOrder, so OR-ing two ids gives
                            // a pair key that does not depend on press order.
                            val add = commboOrder[touchedViews[0].id] or commboOrder[touchedViews[1].id]
                            when(add) {
                                // Same-side pairs give +6 and +7, both front buttons give +8, and
                                // both behind buttons give +9; for example, UP with both front
                                // buttons gives 0x18. A diagonal pair leaves order at 0x55, so the
                                // poll is sent again.
                                0x10000 or 0x100 -> {
                                    order = upOrDown + 6
                                }
                                0x1000 or 0x10 -> {
                                    order = upOrDown + 7
                                }
                                0x10000 or 0x1000 -> {
                                    order = upOrDown + 8
                                }
                                0x100 or 0x10 -> {
                                    order = upOrDown + 9
                                }
                            }
                            sendingOrder = order
                        }
                    }
                }
            }
            "81" -> {//自动运行中
                // "81" keeps the screen on and locks the direction and toggle buttons until an
                // "80" arrives.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                sendingOrder = 0xEE
                isAutoOrder = false
                isAutoRunning = true
                findViewById<LongPressImageButton>(R.id.auto).setImageResource(R.drawable.auto_running_selector)
                findViewById<View>(R.id.frontLeft).isEnabled = false
                findViewById<View>(R.id.frontRight).isEnabled = false
                findViewById<View>(R.id.behindLeft).isEnabled = false
                findViewById<View>(R.id.behindRight).isEnabled = false
                findViewById<View>(R.id.downBtn).isEnabled = false
                findViewById<View>(R.id.upBtn).isEnabled = false
            }
            "80" -> {//不在自动运行
                if (isBBing) {
                    vibrator.vibrate(1000)
                    isBBing = false
                }
                // "80" also ends any blinking started by the warning statuses.
                findViewById<ImageView>(R.id.voltage).stopBlink()
                findViewById<ImageView>(R.id.connectStatus).stopBlink()
                if (isAutoRunning) {
                    isAutoRunning = false
                    findViewById<LongPressImageButton>(R.id.auto).setImageResource(R.drawable.auto_selector)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                findViewById<View>(R.id.frontLeft).isEnabled = true
                findViewById<View>(R.id.frontRight).isEnabled = true
                findViewById<View>(R.id.behindLeft).isEnabled = true
                findViewById<View>(R.id.behindRight).isEnabled = true
                findViewById<View>(R.id.downBtn).isEnabled = true
                findViewById<View>(R.id.upBtn).isEnabled = true
            }
            "8A" -> {
                sendingOrder = 0x55
            }
            "01", "11" -> {
                // These statuses equal the auto commands in hex; they clear the auto request and
                // return to 0xEE.
                sendingOrder = 0xEE
                isAutoOrder = false
            }
            in (arrayOf("02","03","04","05","06","07","08","09","12","13","14","15","16","17","18","19")) -> {
                // These equal the move commands in hex; the loop keeps writing a move until its
                // matching reply sets 0xEE.
                sendingOrder = 0xEE
            }
            "84" -> {//低电压
                // Each warning status swaps the voltage icon, clears its text and makes it blink.
                findViewById<ImageView>(R.id.voltage).setImageResource(R.drawable.btn_low)
                findViewById<TextView>(R.id.voltageText).text= ""
                findViewById<ImageView>(R.id.voltage).blink()
            }
            "85" -> {//高电压
                findViewById<ImageView>(R.id.voltage).setImageResource(R.drawable.btn_high)
                findViewById<TextView>(R.id.voltageText).text= ""
                findViewById<ImageView>(R.id.voltage).blink()
            }
            "86" -> {//过载
                findViewById<ImageView>(R.id.voltage).setImageResource(R.drawable.overload)
                findViewById<TextView>(R.id.voltageText).text= ""
                findViewById<ImageView>(R.id.voltage).blink()
            }
            else -> {
                try {
                    // Any other status is read as a hex voltage. From 47 to 128 it is shown as
                    // (value + 50) / 10 volts; for example, "64" is 100 and shows 15.0V.
                    // Out-of-range or non-hex values leave the display unchanged.
                    val voltage = Integer.parseInt(status, 16)
                    if (47 <= voltage && voltage <= 128) {
                        findViewById<ImageView>(R.id.voltage).setImageResource(R.drawable.voltage)
                        findViewById<TextView>(R.id.voltageText).text= ((voltage + 50) / 10.0f).toString()+"V"
                    }
                } catch (e: Exception) {
                }

            }
        }
    }

    private lateinit var commboOrder: SparseIntArray

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        setContentView(R.layout.activity_steady_control)
        commboOrder = SparseIntArray()
        commboOrder.put(R.id.frontLeft , 0x10000)
        commboOrder.put(R.id.frontRight , 0x1000)
        commboOrder.put(R.id.behindLeft , 0x100)
        commboOrder.put(R.id.behindRight , 0x10)
        findViewById<ImageView>(R.id.help).setOnClickListener {
            showHelp()
        }
        IMEI = getDeviceToken()
        deviceAddress = intent.getStringExtra(KEY_DEVICE_ADDRESS)
        device = BLEController.rxBleClient.getBleDevice(deviceAddress)
        // Uses the same key, KEY_BOX_TOKEN plus the device address, that onNotificationReceived
        // writes and removes.
        boxToken = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_BOX_TOKEN + deviceAddress, null) ?: IMEI
        findViewById<ImageButton>(R.id.frontLeft).setOnTouchListener(steadyOnTouchListener)
        findViewById<ImageButton>(R.id.frontRight).setOnTouchListener(steadyOnTouchListener)
        findViewById<ImageButton>(R.id.behindLeft).setOnTouchListener(steadyOnTouchListener)
        findViewById<ImageButton>(R.id.behindRight).setOnTouchListener(steadyOnTouchListener)
        // Checking one toggle unchecks the other, so getUpOrDown never sees both checked, though
        // both may be unchecked.
        findViewById<ToggleButton>(R.id.upBtn).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<ToggleButton>(R.id.downBtn).isChecked = false
            }
        }
        findViewById<ToggleButton>(R.id.downBtn).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                findViewById<ToggleButton>(R.id.upBtn).isChecked = false
            }
        }
        // A long press only arms the auto request: it sets the 0x55 poll, and the "55" reply turns
        // it into the auto command.
        findViewById<LongPressImageButton>(R.id.auto).setOnLongClickListener {
            if (getUpOrDown() != 0x20) {
                sendingOrder = 0x55
                isAutoOrder = true
            } else {
                toast("Please check the UP(↑) or DOWN(↓) button first")
            }
            true
        }
        // Every 500 ms, makes the connection icon blink if no valid reply came in the last 2 s,
        // and stops it otherwise. It runs until the activity is destroyed, including while it is
        // paused.
        doAsync {
            while (!isDestroyed){
                Thread.sleep(500)
                if (System.currentTimeMillis() - lastResponseTimeMills > 2000) {
                    uiThread { findViewById<ImageView>(R.id.connectStatus).blink() }
                } else {
                    uiThread { findViewById<ImageView>(R.id.connectStatus).stopBlink() }
                }
            }

        }
        // Every 2 s, checks user activity: after 3 minutes without any the activity finishes, and
        // after 2 minutes it shows one warning and vibrates.
        doAsync {
            while (!isDestroyed){
                Thread.sleep(2000)
                if ((System.currentTimeMillis() - lastOperateTimeMills) > 1000 * 60 * 3) {
                    uiThread {
                        Toast.makeText(this@SteadyController, "No operation for 3 minutes, exit", Toast.LENGTH_LONG).show()
                        finish()
                    }
                } else if (!isNotified && System.currentTimeMillis() - lastOperateTimeMills > 1000 * 60 * 2) {
                    uiThread {
                        isNotified = true
                        Toast.makeText(this@SteadyController, "No operation for 2 minutes,will exit in 1 minute", Toast.LENGTH_LONG).show()
                        vibrator.vibrate(1000)
                    }
                }
            }


        }
        initConnectObservable { startSendOrder() }
    }

    /**
     * Builds "AA", "0101", boxToken, the command as two upper-case hex digits, the CRC8 of "0101"
     * plus boxToken with the command, and "FF"; for example, order 0x14 puts "14" right after the
     * token.
     */
    internal fun buildCompletelyOrder(order: Int): String {
        val s = String.format("%02x", order)
        return "AA" + "0101" + boxToken + s.toUpperCase() + CRC8Util.computeCRC8("0101" + boxToken, order) + "FF"
    }

    /**
     * Creates the connection only when none exists, then runs lam. ConnectionSharingAdapter lets
     * the notification and write streams share one connection, which ends on the next
     * disconnectTriggerSubject emission.
     */
    internal fun initConnectObservable(lam: (() -> Unit)?) {
        if (connectionObservable == null) {
            connectionObservable = device.establishConnection(false)
                    .takeUntil(disconnectTriggerSubject)
                    .compose(ConnectionSharingAdapter())

        }
        lam?.invoke()
    }

    override fun onPause() {
        // sendingOrder stays 0xAA across the pause, so after a resume the loop writes 0xAA until a
        // reply changes it.
        sendingOrder = 0xAA
        super.onPause()
        isPaused = true
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Ends the interval and the connection through takeUntil before cs is unsubscribed.
        disconnectTriggerSubject.onNext(null)
        cs.unsubscribe()
        findViewById<ImageButton>(R.id.frontLeft).isSelected = false
        findViewById<ImageButton>(R.id.frontRight).isSelected = false
        findViewById<ImageButton>(R.id.behindLeft).isSelected = false
        findViewById<ImageButton>(R.id.behindRight).isSelected = false
        this.touchedViews.clear()
        connectionObservable = null
    }

    /**
     * The first back press shows a hint, and a second press within 2 s finishes the activity;
     * every key returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - lastTimePressBack) > 2000) {
                Toast.makeText(this, R.string.exit_touch_again, Toast.LENGTH_SHORT).show()
            } else {
                finish()
            }
            lastTimePressBack = System.currentTimeMillis()
        }
        return false
    }
}
