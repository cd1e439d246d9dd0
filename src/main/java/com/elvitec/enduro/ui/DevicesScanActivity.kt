/*
 * Lists nearby Bluetooth LE devices found by a scan and opens the controller screen that matches
 * each device's saved type. The activity holds at most one scan subscription in subscribe. It is
 * non-null while a scan runs, and the scan's doOnUnsubscribe hook sets it back to null, so the
 * scan button uses it to choose between starting and stopping. Scan results arrive on the main
 * thread in DeviceAdapter, which keeps a list without duplicates. Each row's type label comes from
 * the default shared preferences under KEY_DEVICE_TYPE plus the MAC address, the same key the item
 * click uses to pick a screen.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE") // printStackTrace under -Xuse-old-class-files-reading (see pom.xml)

package com.elvitec.enduro.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.scan.ScanSettings
import com.tbruyelle.rxpermissions.RxPermissions
import com.elvitec.enduro.BLEController
import com.elvitec.enduro.DEVICE_TYPE_AUTO_STEADY
import com.elvitec.enduro.DEVICE_TYPE_EM505
import com.elvitec.enduro.DEVICE_TYPE_ENDURO
import com.elvitec.enduro.DEVICE_TYPE_UNKNOWN
import com.elvitec.enduro.GPSUtil
import com.elvitec.enduro.KEY_DEVICE_ADDRESS
import com.elvitec.enduro.KEY_DEVICE_TYPE
import com.elvitec.enduro.R
import com.elvitec.enduro.showHelp

import kotlinx.android.synthetic.main.activity_enduro_device_scan.*
import kotlinx.android.synthetic.main.listitem_device.view.*

import org.jetbrains.anko.startActivity

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class DevicesScanActivity : AppCompatActivity() {

    /**
     * Null when no scan is running; the scan button toggles it, the unsubscribe hook in
     * scanDevices clears it, and it is ended in onDestroy and before a device is opened.
     */
    private var subscribe: Subscription? = null
    private val adapter: DeviceAdapter = DeviceAdapter()
    /**
     * Null on hardware without Bluetooth, which onCreate checks before any other use.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    @SuppressLint("ApplySharedPref")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enduro_device_scan)

        deviceRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        deviceRecyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        deviceRecyclerView.adapter = adapter

        // Returns before the button listeners and the item click handler are attached, so in this
        // case the list stays empty and nothing responds to taps.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Device Not support BLE", Toast.LENGTH_LONG).show()
            return
        }

        // Only warns; the scan below still starts whether or not location is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val isOpen = GPSUtil.isOpen(this)
            if (!isOpen) {
                Toast.makeText(this, getString(R.string.pleaseTurnOnGPS), Toast.LENGTH_LONG).show()
            }
        }

        // When Bluetooth is off, scanning waits until onActivityResult reports that the user
        // enabled it.
        if (!bluetoothAdapter.isEnabled) {
            // Prompt user to turn on Bluetooth
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
        } else {
            subscribe = scanDevices()
        }

        scan.setOnClickListener {
            // With no running scan, old rows are cleared and a fresh scan starts; otherwise this
            // press stops the current scan.
            if (subscribe == null) {

                adapter.clearDevices()
                if (bluetoothAdapter.isEnabled) {
                    subscribe = scanDevices()
                } else {
                    // Prompt user to turn on Bluetooth
                    val requestBluetoothOn = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(requestBluetoothOn, REQUEST_ENABLE_BT)
                }
            } else {
                // Unsubscribing fires doOnUnsubscribe, which resets the button and sets subscribe
                // to null.
                subscribe?.unsubscribe()
            }
        }

        findViewById<Button>(R.id.clearButton).setOnClickListener {
            val preference = PreferenceManager.getDefaultSharedPreferences(this)
            // Clears every key in the default preferences, not only device types, so every device
            // shows as unknown again; commit writes synchronously.
            preference.edit().clear().commit()
            adapter.clearDevices()
        }

        findViewById<ImageView>(R.id.help).setOnClickListener {
            showHelp()
        }


        // Stops scanning, then picks a screen by the stored type; for example, a device saved as
        // DEVICE_TYPE_EM505 opens EM505Controller with its MAC address. A stored value that
        // matches no branch opens nothing.
        adapter.onItemClick = { bleDevice ->
            subscribe?.unsubscribe()
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)

            when (preferences.getInt(KEY_DEVICE_TYPE + bleDevice.macAddress, DEVICE_TYPE_UNKNOWN)) {
                DEVICE_TYPE_UNKNOWN -> startActivity<DeviceTypeActivity>(KEY_DEVICE_ADDRESS to bleDevice.macAddress)
                DEVICE_TYPE_ENDURO -> startActivity<EnduroController>(KEY_DEVICE_ADDRESS to bleDevice.macAddress)
                DEVICE_TYPE_AUTO_STEADY -> startActivity<SteadyController>(KEY_DEVICE_ADDRESS to bleDevice.macAddress)
                DEVICE_TYPE_EM505 -> startActivity<EM505Controller>(KEY_DEVICE_ADDRESS to bleDevice.macAddress)
            }
        }

    }


    private fun scanDevices(): Subscription {

        // Asks for the location and phone-state permissions, then switches to the BLE scan stream;
        // observeOn makes the UI hooks and handlers below run on the main thread.
        return RxPermissions(this)
            .request(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
            )
            .flatMap {
                BLEController.rxBleClient.scanBleDevices(
                    ScanSettings.Builder().build()
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                scan.isSelected = true
                scan.text = getString(R.string.stop_search)
            }
            .doOnUnsubscribe {
                scan.isSelected = false
                scan.text = getString(R.string.start_search)
                subscribe = null
            }
            .subscribe({
                scan.isSelected = true
                val device = it.bleDevice
                // Devices without a name are not listed, and addDevice drops repeats.
                if (!device.name.isNullOrBlank()) {
                    adapter.addDevice(device)
                }
            }, {
                it.printStackTrace()
                scan.isSelected = false

            })
    }

    override fun onDestroy() {
        super.onDestroy()
        subscribe?.unsubscribe()
    }

    /**
     * Request code that ties the enable-Bluetooth prompt to onActivityResult; as an instance
     * property it is set at construction, before onCreate reads it.
     */
    private val REQUEST_ENABLE_BT = 1001

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A scan starts only if the user accepted; if they cancel, the button stays idle until
            // pressed again.
            REQUEST_ENABLE_BT -> if (resultCode == Activity.RESULT_OK) {
                subscribe = scanDevices()
            }
        }
    }

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class DeviceAdapter : RecyclerView.Adapter<DeviceViewHolder>() {

        /**
         * Set by the activity; each bound row forwards its click with its own device.
         */
        var onItemClick: ((RxBleDevice) -> Unit)? = null

        var devices: MutableList<RxBleDevice> = mutableListOf()

        fun addDevice(device: RxBleDevice) {
            // contains relies on RxBleDevice equality; a new device goes at the end, so with two
            // rows already shown it is inserted and announced at position 2.
            if (!devices.contains(device)) {
                devices.add(device)
                notifyItemInserted(devices.size - 1)
            }
        }


        fun clearDevices() {
            devices.clear()
            // Refreshes the whole list, since every position has been removed.
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val bleDevice = devices[position]
            holder.itemView.device_address.text = bleDevice.macAddress
            holder.itemView.device_name.text = bleDevice.name


            holder.itemView.setOnClickListener {
                onItemClick?.invoke(bleDevice)
            }

            // The type is read fresh on every bind, so a type saved elsewhere appears once the row
            // is bound again.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            when (preferences.getInt(KEY_DEVICE_TYPE + bleDevice.macAddress, DEVICE_TYPE_UNKNOWN)) {
                DEVICE_TYPE_UNKNOWN -> holder.itemView.device_type.text = context.getString(R.string.unknown_device_type)
                DEVICE_TYPE_ENDURO -> holder.itemView.device_type.text = context.getString(R.string.enduro)
                DEVICE_TYPE_AUTO_STEADY -> holder.itemView.device_type.text = context.getString(R.string.steady)
                DEVICE_TYPE_EM505 -> holder.itemView.device_type.text = "EM505"
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            // Stored for onBindViewHolder, which relies on a holder being created, and this field
            // being set, before any bind.
            context = parent.context
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.listitem_device, parent, false)
            return DeviceViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return devices.size
        }

        lateinit var context: Context

    }

}
