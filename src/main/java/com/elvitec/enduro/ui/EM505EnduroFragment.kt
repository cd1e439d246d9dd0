/*
 * Drives a BLE-connected device from a touch control screen: touches and long presses set one
 * shared order code, sendingOrder, which a 280 ms ticker hands to SendOrderTrigger, and each
 * device notification is checked and parsed to update the UI and pick the next order. One shared
 * connection observable, ended by disconnectTriggerSubject, feeds both the notification chain and
 * the sender. All subscriptions are collected in cs, which onPause unsubscribes before dropping
 * the connection. sendingOrder is written by touch handlers, by response handling and by two
 * background pollers that turn an idle 0xCC into 0x34 or 0x33. onViewCreated must run first,
 * because it sets the device, boxToken and the button bit table that the rest reads.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE") // printStackTrace under -Xuse-old-class-files-reading (see pom.xml)

package com.elvitec.enduro.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.preference.PreferenceManager
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter
import com.elvitec.balanceview.BalanceView
import com.elvitec.enduro.BLEController
import com.elvitec.enduro.BigCompassView
import com.elvitec.enduro.CHARACTERISTIC_UUID
import com.elvitec.enduro.CRC8Util
import com.elvitec.enduro.CompassHelper
import com.elvitec.enduro.KEY_BOX_TOKEN
import com.elvitec.enduro.LongPressImageButton
import com.elvitec.enduro.R
import com.elvitec.enduro.addTo
import com.elvitec.enduro.blink
import com.elvitec.enduro.checkRCR8
import com.elvitec.enduro.getDeviceToken
import com.elvitec.enduro.logE
import com.elvitec.enduro.showHelp
import com.elvitec.enduro.stopBlink
import com.elvitec.enduro.toHexString
import com.elvitec.enduro.widget.CompassView

import java.util.UUID
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.doAsync

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

class EM505EnduroFragment : Fragment() {

    /**
     * Characteristic whose notifications startSendOrder subscribes to; every device response
     * arrives through it.
     */
    internal val characteristicUUID = UUID.fromString(CHARACTERISTIC_UUID)

    /**
     * Resolved from deviceAddress in onViewCreated, so it must not be read before that callback.
     */
    lateinit var device: RxBleDevice
    private lateinit var deviceAddress: String
    /**
     * Token placed in every outgoing frame; it comes from preferences stored per device address,
     * with IMEI as fallback, and a "91" or "BB" response can replace it.
     */
    private var boxToken: String? = null
    private lateinit var IMEI: String

    /**
     * Holds every running Rx subscription; it is replaced in startSendOrder once unsubscribed,
     * because an unsubscribed CompositeSubscription immediately unsubscribes anything added to it
     * later.
     */
    private var cs = CompositeSubscription()

    /**
     * A single onNext ends the connection, the notification chain and all three interval tickers
     * together, since each of them uses takeUntil on this subject.
     */
    private val disconnectTriggerSubject = PublishSubject.create<Void>()

    /**
     * Null until initConnectObservable builds it and set back to null in onPause, so the next call
     * builds a new connection instead of reusing the ended one.
     */
    private var connectionObservable: Observable<RxBleConnection>? = null

    private lateinit var parentActivity: AppCompatActivity

    internal lateinit var vibrator: Vibrator

    /**
     * Set on the first "A7" response so the 2 s vibration fires once per run rather than on every
     * repeated "A7".
     */
    private var isA7ing = false

    /**
     * True between an "A1" response and the "99", "90" or "A5" that ends it; while true, "90" and
     * direction echoes are handled differently.
     */
    internal var isFLing = false

    /**
     * Set by a "BB" response so that the next full "90" reset gives a one-second vibration and
     * clears it.
     */
    private var isBBing = false

    internal var isPause = false

    private var isSupportBalance = false

    /**
     * Direction buttons currently held, in press order, with no duplicates; buildSendingOrder
     * reads only its size and the first two ids.
     */
    private val touchedViews: MutableList<View> = mutableListOf()
    /**
     * Maps each direction button id to its own hex digit, so two held buttons OR into a distinct
     * value: upright 0x10000 with downleft 0x100 gives 0x10100.
     */
    private val commboOrder = SparseIntArray()
    private var touchedSize = 0

    /**
     * The order code that goes out next; 0xCC is the resting value that the pollers watch for.
     */
    internal var sendingOrder = 0xCC

    /**
     * Order held back while 0xAA is sent first; an "AA" response promotes it into sendingOrder,
     * and -1 means nothing is waiting.
     */
    private var nextOrder = -1

    /**
     * Last direction code echoed by the device ("20" to "2B"); it decides whether a new diagonal
     * or combined order must go through 0xAA first.
     */
    private var lastOrder = ""

    private val enduroOnTouchListener = EnduroOnTouchListener()

    /**
     * Refreshed after each tick that sends an order other than 0xCC, 0x33 or 0x34.
     */
    internal var lastOperateTimeMills = System.currentTimeMillis()

    /**
     * Last motor end position reported ("2C" or "2D"); it picks the running image for "92", keeps
     * the pollers from switching orders, and is cleared by a full "90".
     */
    private var lastEngageOrDisEngage: String? = null

    internal var lastStartClick: Long = 0

    private var pauseDialog: AlertDialog? = null

    internal var isNotified = false

    /**
     * Refreshed by every response that passes the length and CRC checks.
     */
    internal var lastResponseTimeMills: Long = 0

    /**
     * True until an "A7" response arrives during a run; while it and isFLing are both true, "90"
     * only enables buttons and direction echoes reset the order to 0xCC.
     */
    internal var isBeforeA7 = true

    private lateinit var compassHelper: CompassHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The address is supplied by getInstance under "ADDRESS"; an instance made any other way
        // leaves deviceAddress unset and onViewCreated fails on it.
        arguments?.apply {
            deviceAddress = getString("ADDRESS")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Stored for preferences and the vibrator service; the cast throws if the host is not an
        // AppCompatActivity.
        parentActivity = activity as AppCompatActivity
        return inflater.inflate(R.layout.fragment_em505_enduro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both compass views are driven by one helper, which onResume and onPause start and stop.
        compassHelper = CompassHelper(requireActivity(), *arrayOf(
                requireView().findViewById<CompassView>(R.id.zhinanzhen_img),
                requireView().findViewById<BigCompassView>(R.id.img_compass)
        ))
        requireView().findViewById<ImageView>(R.id.switchButton).setOnClickListener(SwitchClickListener)

        vibrator = parentActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        IMEI = requireActivity().getDeviceToken()
        isSupportBalance = true

        device = BLEController.rxBleClient.getBleDevice(deviceAddress)

        // Keyed by address, so each paired device keeps its own token; with none stored the IMEI
        // is sent until a "BB" response saves one.
        boxToken = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getString("$KEY_BOX_TOKEN$deviceAddress", null)
                ?: IMEI

        if (isSupportBalance) {
            requireView().findViewById<BalanceView>(R.id.balanceBtn).visibility = View.VISIBLE
        } else {
            requireView().findViewById<BalanceView>(R.id.balanceBtn).visibility = View.GONE
        }
        requireView().findViewById<ConstraintLayout>(R.id.dianji_ll).visibility = View.VISIBLE

        // One bit group per direction button, so two pressed buttons can be combined with "or"
        commboOrder.put(R.id.upBtn, 0x1000000)
        commboOrder.put(R.id.upleftBtn, 0x100000)
        commboOrder.put(R.id.uprightBtn, 0x10000)
        commboOrder.put(R.id.downBtn, 0x1000)
        commboOrder.put(R.id.downleftBtn, 0x100)
        commboOrder.put(R.id.downrightBtn, 0x10)

        // Builds the connection observable, then subscribes the notification and sender chains;
        // the connection is only opened by those subscriptions.
        initConnectObservable { startSendOrder() }

        requireView().findViewById<ImageButton>(R.id.upBtn).setOnTouchListener(enduroOnTouchListener)
        requireView().findViewById<ImageButton>(R.id.upleftBtn).setOnTouchListener(enduroOnTouchListener)
        requireView().findViewById<ImageButton>(R.id.uprightBtn).setOnTouchListener(enduroOnTouchListener)
        requireView().findViewById<ImageButton>(R.id.downBtn).setOnTouchListener(enduroOnTouchListener)
        requireView().findViewById<ImageButton>(R.id.downleftBtn).setOnTouchListener(enduroOnTouchListener)
        requireView().findViewById<ImageButton>(R.id.downrightBtn).setOnTouchListener(enduroOnTouchListener)

        // Long presses only change sendingOrder; the next tick of the 280 ms sender carries the
        // new code out.
        requireView().findViewById<LongPressImageButton>(R.id.songkaiBtn).setOnLongClickListener {
            sendingOrder = 0x2D
            return@setOnLongClickListener true
        }

        requireView().findViewById<LongPressImageButton>(R.id.jiajinBtn).setOnLongClickListener {
            sendingOrder = 0x2C
            return@setOnLongClickListener true
        }
        requireView().findViewById<ImageView>(R.id.help).setOnClickListener {
            showHelp()
        }

        requireView().findViewById<LongPressImageButton>(R.id.flButton).setOnLongClickListener {
            sendingOrder = 0x36
            return@setOnLongClickListener true
        }

        // Shared by the small compass and the large layout, so tapping either one toggles the
        // large compass.
        val clickListener = { _: View ->
            if (requireView().findViewById<LinearLayout>(R.id.layout_compass_big).visibility == View.GONE) {
                requireView().findViewById<LinearLayout>(R.id.layout_compass_big).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_compass_big).visibility = View.GONE
            }
        }

        requireView().findViewById<CompassView>(R.id.zhinanzhen_img).setOnClickListener(clickListener)
        requireView().findViewById<LinearLayout>(R.id.layout_compass_big).setOnClickListener(clickListener)

        requireView().findViewById<BalanceView>(R.id.balanceBtn).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.signal_ll).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.balanceLayout).visibility = View.VISIBLE
            // Opening the balance panel also sets sendingOrder to 0x34 straight away, without
            // waiting for the balance poller.
            sendingOrder = 0x34
        }

        requireView().findViewById<ImageView>(R.id.closeBalanceBtn).setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.topLayout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.signal_ll).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.balanceLayout).visibility = View.GONE
        }

        // Anko doAsync runs each of these on a background thread, apart from the main-thread Rx
        // handlers.
        doAsync(SignalWatchdog(this))

        doAsync(IdleWatchdog(this))
    }

    override fun onResume() {
        super.onResume()
        compassHelper.onResume()
        // isPause is set in onPause, so the dialog appears only when the fragment comes back from
        // a pause.
        if (isPause && pauseDialog?.isShowing != true) {
            // After returning from pause, this non-cancelable dialog must be dismissed with its
            // start button before the controls can be used again. One still showing from an
            // earlier pause stays the only one.
            pauseDialog = AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create().apply {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
                // window is only non-null once show() has run, which is why the background and
                // content are set after it.
                window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val view = LayoutInflater.from(activity).inflate(R.layout.pause_dialog, null)
                view.findViewById<View>(R.id.startButton).setOnClickListener(OnResumeClickListener(this@EM505EnduroFragment, this))
                setContentView(view)
            }
        }
    }

    override fun onPause() {
        // Set before the connection is torn down, so the last value that could still be sent is
        // 0xAA rather than a held direction.
        sendingOrder = 0xAA
        super.onPause()
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        compassHelper.onPause()
        isPause = true
        requireView().findViewById<ImageButton>(R.id.upBtn).isSelected = false
        requireView().findViewById<ImageButton>(R.id.upleftBtn).isSelected = false
        requireView().findViewById<ImageButton>(R.id.uprightBtn).isSelected = false
        requireView().findViewById<ImageButton>(R.id.downBtn).isSelected = false
        requireView().findViewById<ImageButton>(R.id.downleftBtn).isSelected = false
        requireView().findViewById<ImageButton>(R.id.downrightBtn).isSelected = false
        // Buttons are deselected and the held list emptied, because the matching ACTION_UP events
        // may never arrive after the pause.
        enduroOnTouchListener.clearAllButton()
        // Disconnect first, then unsubscribe and null the observable, so the next
        // initConnectObservable builds a fresh connection instead of reusing one that has already
        // ended.
        triggerDisconnect()
        cs.unsubscribe()
        connectionObservable = null
    }

    private fun triggerDisconnect() {
        disconnectTriggerSubject.onNext(null)
    }

    /**
     * Reuses an existing connection observable and only builds one when it is null;
     * ConnectionSharingAdapter lets the notification chain and SendOrderTrigger share one physical
     * connection instead of each opening its own.
     */
    internal fun initConnectObservable(lam: (() -> Unit)?) {
        if (connectionObservable == null)
            connectionObservable = device.establishConnection(false)
                    .takeUntil(disconnectTriggerSubject)
                    .compose(ConnectionSharingAdapter())
        lam?.invoke()
    }

    companion object {
        /**
         * Creates the fragment with the device address in its arguments, where onCreate reads it
         * back.
         */
        fun getInstance(address: String): EM505EnduroFragment {
            val fragment = EM505EnduroFragment()
            val bundle = Bundle()
            bundle.putString("ADDRESS", address)
            fragment.arguments = bundle
            return fragment

        }
    }


    @SuppressLint("ApplySharedPref")
    private fun handleNotify(resp: String) {
        // Any response that is not 18 characters long is dropped before the CRC check.
        if (resp.length != 18) return
        // The CRC is checked over everything after the first two characters; a response that fails
        // is ignored and does not refresh lastResponseTimeMills.
        if (!resp.substring(2, resp.length).checkRCR8()) return
        lastResponseTimeMills = System.currentTimeMillis()
        val order = resp.substring(12, 14)
        logE("Notify:>" + order + " \r\n")
        when (order.toUpperCase()) {
            "99" -> {
                if (isFLing)
                    isFLing = false
                sendingOrder = 0xAA
            }
            "91" -> {
                boxToken = IMEI
                // commit() writes synchronously, so the stored token is gone before 0xBB goes out;
                // the lint warning for that is suppressed on the method.
                PreferenceManager.getDefaultSharedPreferences(parentActivity).edit().remove("$KEY_BOX_TOKEN$deviceAddress").commit()
                sendingOrder = 0xBB
            }
            "BB" -> {
                val token = resp.substring(6, 12)
                val storedToken = PreferenceManager.getDefaultSharedPreferences(parentActivity).getString("$KEY_BOX_TOKEN$deviceAddress", null)

                // Only the first token reported is kept; when one is already stored, the response
                // token is neither saved nor put into boxToken.
                if (storedToken == null) {
                    PreferenceManager.getDefaultSharedPreferences(parentActivity).edit().putString("$KEY_BOX_TOKEN$deviceAddress", token).commit()
                    boxToken = token
                }

                sendingOrder = 0xCC
                isBBing = true
            }
            "90" -> {
                enableButton(true)
                // During a run before "A7" arrives, a "90" only re-enables the buttons and keeps
                // every other piece of run state.
                if (isFLing && isBeforeA7) return
                requireView().findViewById<ImageView>(R.id.switchButton).isEnabled = true
                isA7ing = false

                isBeforeA7 = true
                if (isFLing) {
                    vibrator.vibrate(2000)
                    isFLing = false
                    requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

                }

                if (isBBing) {
                    vibrator.vibrate(1000)
                    isBBing = false
                }
                if (lastEngageOrDisEngage != null) {
                    lastEngageOrDisEngage = null
                }

                requireView().findViewById<ImageButton>(R.id.upBtn).isEnabled = true
                requireView().findViewById<ImageButton>(R.id.upleftBtn).isEnabled = true
                requireView().findViewById<ImageButton>(R.id.uprightBtn).isEnabled = true
                requireView().findViewById<ImageButton>(R.id.downBtn).isEnabled = true
                requireView().findViewById<ImageButton>(R.id.downleftBtn).isEnabled = true
                requireView().findViewById<ImageButton>(R.id.downrightBtn).isEnabled = true
                requireView().findViewById<LongPressImageButton>(R.id.jiajinBtn).isEnabled = true
                requireView().findViewById<LongPressImageButton>(R.id.songkaiBtn).isEnabled = true

                requireView().findViewById<LongPressImageButton>(R.id.flButton).setImageResource(R.drawable.fl_mode_selector)
                requireView().findViewById<BalanceView>(R.id.balanceBtn).stopBlink()
                requireView().findViewById<LongPressImageButton>(R.id.flButton).stopBlink()
                requireView().findViewById<LongPressImageButton>(R.id.jiajinBtn).stopBlink()
                requireView().findViewById<LongPressImageButton>(R.id.songkaiBtn).stopBlink()
                requireView().findViewById<ImageView>(R.id.xinhao_img).stopBlink()
                requireView().findViewById<ImageView>(R.id.voltage).stopBlink()
                requireView().findViewById<LongPressImageButton>(R.id.jiajinBtn).setBackgroundResource(R.drawable.dianji_jiajin_btn_selector)
                requireView().findViewById<LongPressImageButton>(R.id.songkaiBtn).setBackgroundResource(R.drawable.dianji_songkai_btn_selector)
            }
            "A5" -> {
                isFLing = false
                sendingOrder = 0xCC

                requireView().findViewById<LongPressImageButton>(R.id.flButton).blink()
            }
            "A1" -> {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

                requireView().findViewById<BalanceView>(R.id.balanceBtn).stopBlink()
                requireView().findViewById<ImageView>(R.id.switchButton).isEnabled = false
                isFLing = true
                isA7ing = false
                sendingOrder = 0xCC

                requireView().findViewById<LongPressImageButton>(R.id.flButton).setImageResource(R.drawable.fl_red)

                requireView().findViewById<LongPressImageButton>(R.id.jiajinBtn).isEnabled = false
                requireView().findViewById<LongPressImageButton>(R.id.songkaiBtn).isEnabled = false

            }
            "A7" -> {
                isBeforeA7 = false
                requireView().findViewById<ImageButton>(R.id.upBtn).isSelected = false
                requireView().findViewById<ImageButton>(R.id.upBtn).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.upleftBtn).isSelected = false
                requireView().findViewById<ImageButton>(R.id.upleftBtn).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.uprightBtn).isSelected = false
                requireView().findViewById<ImageButton>(R.id.uprightBtn).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.downBtn).isSelected = false
                requireView().findViewById<ImageButton>(R.id.downBtn).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.downleftBtn).isSelected = false
                requireView().findViewById<ImageButton>(R.id.downleftBtn).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.downrightBtn).isSelected = false
                requireView().findViewById<ImageButton>(R.id.downrightBtn).isEnabled = false

                if (!isA7ing) {
                    vibrator.vibrate(2000)
                }
                isA7ing = true
            }
            "A6" -> {
                requireView().findViewById<BalanceView>(R.id.balanceBtn).blink()
            }
            in requireView().findViewById<BalanceView>(R.id.balanceView).orderMap.keys -> {
                requireView().findViewById<BalanceView>(R.id.balanceView).setOrder(order)
                requireView().findViewById<BalanceView>(R.id.balanceBtn).setOrder(order)
                sendingOrder = 0xCC
            }
            "9A" -> {
                sendingOrder = 0xAA
            }
            "AA" -> {
                // Finishes a two-step switch: when lastOrder was "2A" and upleft is pressed, 0xAA
                // goes out first, then this "AA" echo sends the held 0x22 and clears nextOrder.
                if (nextOrder != -1) {
                    sendingOrder = nextOrder
                    nextOrder = -1
                } else {
                    sendingOrder = 0xCC
                }
            }
            "96" -> {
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
            "92" -> {
                enableButton(false)
                // equals on a nullable String returns false for null, so with no motor position
                // reported neither branch changes the buttons.
                if (lastEngageOrDisEngage.equals("2C")) {

                    requireView().findViewById<LongPressImageButton>(R.id.songkaiBtn).setBackgroundResource(R.drawable.dianji_songkai_btn_selector)
                    requireView().findViewById<LongPressImageButton>(R.id.jiajinBtn).setBackgroundResource(R.drawable.jiajin_running)
                    requireView().findViewById<LongPressImageButton>(R.id.jiajinBtn).blink()
                    requireView().findViewById<LongPressImageButton>(R.id.songkaiBtn).stopBlink()

                } else if (lastEngageOrDisEngage.equals("2D")) {

                    requireView().findViewById<LongPressImageButton>(R.id.jiajinBtn).setBackgroundResource(R.drawable.dianji_jiajin_btn_selector)
                    requireView().findViewById<LongPressImageButton>(R.id.songkaiBtn).setBackgroundResource(R.drawable.songkai_running)
                    requireView().findViewById<LongPressImageButton>(R.id.songkaiBtn).blink()
                    requireView().findViewById<LongPressImageButton>(R.id.jiajinBtn).stopBlink()

                }
            }
            "93" -> {
                // An "AA" is only forced when zero or more than two buttons are held, the same
                // rule buildSendingOrder applies.
                if (touchedViews.size <= 0 || touchedViews.size > 2) {
                    sendingOrder = 0xAA
                }
            }
            "2C" -> { // 步进电机到达加劲位置
                lastEngageOrDisEngage = "2C"
                sendingOrder = 0xCC
            }
            "2D" -> { // 步进电机到达松开位置
                lastEngageOrDisEngage = "2D"
                sendingOrder = 0xCC
            }
            "20", "21", "22", "23", "24", "25", "26", "27", "28", "29" -> {
                lastOrder = order
                // Outside an active run before "A7", a direction echo leaves sendingOrder as it
                // is, so the held direction keeps being sent.
                if (isFLing && isBeforeA7) {
                    sendingOrder = 0xCC
                }
            }
            "2A", "2B" -> {
                lastOrder = order
                sendingOrder = 0xCC
            }
            else -> {
                // Any other code is read as a hex voltage value; a non-hex code throws, is
                // ignored, and still resets the order to 0xCC.
                try {
                    val short = order.toInt(16)
                    // Values below 47 or above 128 leave sendingOrder untouched; value 52 (0x34)
                    // resets it but does not change the voltage display.
                    if ((47 > short) || (short > 128)) return
                    if (short != 52) {
                        requireView().findViewById<ImageView>(R.id.voltage).setImageResource(R.drawable.voltage)
                        // For example "78" is 120, shown as (120 + 50) / 10 = "17.0V".
                        requireView().findViewById<TextView>(R.id.voltageText).text = "${(short + 50) / 10f}V"
                    }
                } catch (e: Exception) {
                }
                sendingOrder = 0xCC
            }
        }
    }

    /**
     * The FL button is switched with the six direction buttons, but the engage and release buttons
     * are not.
     */
    private fun enableButton(enable: Boolean) {
        requireView().findViewById<ImageButton>(R.id.upBtn).isEnabled = enable
        requireView().findViewById<ImageButton>(R.id.upleftBtn).isEnabled = enable
        requireView().findViewById<ImageButton>(R.id.uprightBtn).isEnabled = enable
        requireView().findViewById<ImageButton>(R.id.downBtn).isEnabled = enable
        requireView().findViewById<ImageButton>(R.id.downleftBtn).isEnabled = enable
        requireView().findViewById<ImageButton>(R.id.downrightBtn).isEnabled = enable
        requireView().findViewById<LongPressImageButton>(R.id.flButton).isEnabled = enable
    }

    internal fun startSendOrder() {
        // After onPause, cs is already unsubscribed, so a new one is needed before any
        // subscription can be added here.
        if (cs.isUnsubscribed) cs = CompositeSubscription()

        connectionObservable?.run {
            // Notifications are set up on the shared connection, turned into hex strings and
            // handled on the main thread, so handleNotify can touch views directly.
            val notifySub = this
                    .flatMap { it.setupNotification(characteristicUUID) }
                    .takeUntil(disconnectTriggerSubject)
                    .flatMap { notificationObservable -> notificationObservable }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ handleNotify(it.toHexString()) }, Throwable::printStackTrace)
            notifySub.addTo(cs)

            // The current order is written to the device every 280 ms
            val senderSub = Observable.interval(280, TimeUnit.MILLISECONDS)
                    .takeUntil(disconnectTriggerSubject)
                    .subscribeOn(Schedulers.computation())
                    .flatMap(SendOrderTrigger(this, this@EM505EnduroFragment))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Only a real operating order counts as activity; the idle code and the
                        // two poller codes do not refresh the timer.
                        if (!intArrayOf(0xCC, 0x33, 0x34).contains(sendingOrder)) {
                            lastOperateTimeMills = System.currentTimeMillis()
                            isNotified = false
                        }
                    }, Throwable::printStackTrace)

            senderSub.addTo(cs)

            // Starts after 500 ms and checks every 800 ms; an idle 0xCC becomes 0x34 only when no
            // motor end position is recorded and the last echo was not "2A" or "2B".
            if (isSupportBalance) {
                val senderSub = Observable.interval(500, 800, TimeUnit.MILLISECONDS)
                        .takeUntil(disconnectTriggerSubject)
                        .subscribeOn(Schedulers.computation())
                        .subscribe({
                            if (sendingOrder == 0xCC && !arrayOf("2C", "2D").contains(lastEngageOrDisEngage) && !arrayOf("2A", "2B").contains(lastOrder) && (sendingOrder != 0x2C && sendingOrder != 0x2D && sendingOrder != 0x36))
                                sendingOrder = 0x34
                        }, Throwable::printStackTrace)

                senderSub.addTo(cs)
            }

            // Starts after 4400 ms and checks every 1444 ms, turning an idle 0xCC into 0x33 under
            // the same conditions as the balance poller, so the two can overwrite each other's
            // choice.
            val senderSub2 = Observable.interval(4400, 1444, TimeUnit.MILLISECONDS)
                    .takeUntil(disconnectTriggerSubject)
                    .subscribeOn(Schedulers.computation())
                    .subscribe({
                        if (sendingOrder == 0xCC && !arrayOf("2C", "2D", "36").contains(lastEngageOrDisEngage) && !arrayOf("2A", "2B").contains(lastOrder) && (sendingOrder != 0x2C && sendingOrder != 0x2D && sendingOrder != 0x36))
                            sendingOrder = 0x33
                    }, Throwable::printStackTrace)

            senderSub2.addTo(cs)
        }
    }

    /**
     * Frame layout is "5503", "01", the token, the order as two uppercase hex digits, a CRC8 over
     * "0301" plus the token and the order, then "EE"; with token "ABCDEF" and order 0x2C it starts
     * "550301ABCDEF2C".
     */
    internal fun buildCompletelyOrder(order: Int) = "5503" + "01" + boxToken + String.format("%02x", order).toUpperCase() + (CRC8Util.computeCRC8("0301" + boxToken, order)) + "EE"

    /**
     * Works out sendingOrder from the held buttons on every press, release and slide-off: one
     * button gives a direction, two give a combined code through commboOrder, and any other count
     * gives 0xAA.
     */
    private fun buildSendingOrder() {
        touchedSize = touchedViews.size
        if (touchedSize == 0 || touchedSize > 2) {
            // Clearing nextOrder keeps an "AA" echo from sending a diagonal that is no longer
            // held.
            sendingOrder = 0xAA
            nextOrder = -1
            return
        }
        if (touchedSize == 1) {
            when (touchedViews[0].id) {
                // Up and down map straight to an order; only the diagonals can be deferred through
                // nextOrder.
                R.id.upBtn -> sendingOrder = 0x20
                R.id.upleftBtn -> {
                    nextOrder = 0x22
                    // Changing from a combined "2A" or "2B" movement to a single diagonal sends
                    // 0xAA first and holds the diagonal in nextOrder until the "AA" echo.
                    if ("2A".equals(lastOrder, true) || "2B".equals(lastOrder, true)) {
                        sendingOrder = 0xAA
                        lastOrder = ""
                        return
                    } else {
                        sendingOrder = 0x22
                    }
                }
                R.id.uprightBtn -> {
                    nextOrder = 0x21
                    if ("2A".equals(lastOrder, true) || "2B".equals(lastOrder, true)) {
                        sendingOrder = 0xAA
                        lastOrder = ""
                        return
                    } else {
                        sendingOrder = 0x21
                    }
                }
                R.id.downBtn -> sendingOrder = 0x25
                R.id.downleftBtn -> {
                    nextOrder = 0x27
                    if ("2A".equals(lastOrder, true) || "2B".equals(lastOrder, true)) {
                        sendingOrder = 0xAA
                        lastOrder = ""
                        return
                    } else {
                        sendingOrder = 0x27
                    }
                }
                R.id.downrightBtn -> {
                    nextOrder = 0x26
                    if ("2A".equals(lastOrder, true) || "2B".equals(lastOrder, true)) {
                        sendingOrder = 0xAA
                        lastOrder = ""
                        return
                    } else {
                        sendingOrder = 0x26
                    }
                }
            }
            return
        }
        if (touchedSize == 2) {
            // Each button owns one hex digit, so OR gives a value per unordered pair; for example
            // downleft 0x100 with downright 0x10 is 0x110, which sends 0x25.
            val res = commboOrder[touchedViews[0].id] or commboOrder[touchedViews[1].id]
            when (res) {
                0x110 -> sendingOrder = 0x25
                0x1010 -> sendingOrder = 0x28
                0x1100 -> sendingOrder = 0x29
                0x10100 -> {
                    nextOrder = 0x2A
                    // The reverse case: moving from a single diagonal echo ("21", "22", "26",
                    // "27") to a combined order also goes through 0xAA first, using nextOrder.
                    if ("21".equals(lastOrder, true) || "22".equals(lastOrder, true) || "26".equals(lastOrder, true) || "27".equals(lastOrder, true)) {
                        sendingOrder = 0xAA
                        lastOrder = ""
                        return
                    } else {
                        sendingOrder = 0x2A
                    }
                }
                0x100010 -> {
                    nextOrder = 0x2B
                    if ("21".equals(lastOrder, true) || "22".equals(lastOrder, true) || "26".equals(lastOrder, true) || "27".equals(lastOrder, true)) {
                        sendingOrder = 0xAA
                        lastOrder = ""
                        return
                    } else {
                        sendingOrder = 0x2B
                    }
                }
                0x110000 -> sendingOrder = 0x20
                0x1010000 -> sendingOrder = 0x23
                0x1100000 -> sendingOrder = 0x24
                else -> sendingOrder = 0xAA
            }
        }
    }

    /**
     * One instance serves all six direction buttons and keeps touchedViews in step with what is
     * physically held.
     */
    inner class EnduroOnTouchListener : View.OnTouchListener {
        fun clearAllButton() {
            touchedViews.clear()
        }

        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The contains check keeps a repeated ACTION_DOWN from listing the same button
                    // twice and being counted as a two-button combination.
                    if (!touchedViews.contains(view)) touchedViews.add(view)
                    view.isSelected = true
                    buildSendingOrder()
                    // Voltage, help and compass are disabled while a direction is held, and the
                    // release path re-enables them.
                    requireView().findViewById<ImageView>(R.id.voltage).isEnabled = false
                    requireView().findViewById<ImageView>(R.id.help).isEnabled = false
                    requireView().findViewById<CompassView>(R.id.zhinanzhen_img).isEnabled = false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (touchedViews.contains(view)) touchedViews.remove(view)
                    view.isSelected = false
                    buildSendingOrder()
                    requireView().findViewById<ImageView>(R.id.help).isEnabled = true
                    requireView().findViewById<ImageView>(R.id.voltage).isEnabled = true
                    requireView().findViewById<CompassView>(R.id.zhinanzhen_img).isEnabled = true
                }
                MotionEvent.ACTION_MOVE -> {
                    val x = motionEvent.x
                    val y = motionEvent.y

                    // Moving the finger off the button releases it
                    if (x < 0.0f || x > view.measuredWidth.toFloat() || y < 0.0f || y > view.measuredHeight.toFloat()) {
                        if (touchedViews.contains(view)) touchedViews.remove(view)
                        view.isSelected = false
                        // Sliding off releases the direction but leaves voltage, help and compass
                        // disabled until the button's ACTION_UP arrives.
                        buildSendingOrder()
                    }
                }
            }
            // Returning true consumes every event, so the button keeps receiving the MOVE and UP
            // events that release it.
            return true
        }
    }


}
