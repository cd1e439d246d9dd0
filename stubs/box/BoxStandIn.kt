/*
 * Stand-in for one Bluetooth LE control box (a device, which is not rebuilt), played through
 * Robolectric's Bluetooth shadows so that the app's real RxAndroidBle calls reach it: it
 * advertises under a name, accepts the connection, exposes characteristic FFE1 with
 * notifications, records every frame the app writes (as hex, in order) and sends the status
 * frames its driver gives it. It answers nothing by itself.
 */
package box

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanRecord
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import java.util.Collections
import java.util.UUID

class BoxStandIn(val mac: String, private val name: String?) {

    private val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private val device = adapter.getRemoteDevice(mac)
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null

    /** Every frame the app wrote, in order, as upper-case hex. */
    val written: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    val connected: Boolean get() = gatt?.let { shadowOf(it).isConnected } ?: false

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(ShadowBluetoothDevice.BluetoothGattConnectionInterceptor { accept(it) })
    }

    /** Advertises once: to every running scan, and to scans started later. */
    fun advertise() {
        val nameBytes = name?.toByteArray() ?: ByteArray(0)
        val record = byteArrayOf(2, 0x01, 0x06) +
                (if (name == null) ByteArray(0) else byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes)
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        scanner.scanCallbacks.toList().forEach { it.onScanResult(1, result) }
    }

    /** Sends one status frame (hex) as a notification on FFE1. */
    fun send(frame: String) {
        val characteristic = BluetoothGattCharacteristic(FFE1, PROPERTIES, PERMISSIONS)
        characteristic.value = frame.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        appCallback!!.onCharacteristicChanged(gatt, characteristic)
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow: ShadowBluetoothGatt = shadowOf(gatt)
        val characteristic = BluetoothGattCharacteristic(FFE1, PROPERTIES, PERMISSIONS)
        characteristic.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        val callback = shadow.gattCallback
        shadow.setGattCallback(Recorder(callback))
        this.gatt = gatt
        this.appCallback = callback
        shadow.notifyConnection(mac)
    }

    /** Hands every callback on, recording each written frame first. */
    private inner class Recorder(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            written.add(characteristic.value.joinToString("") { String.format("%02X", it) })
            app.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = app.onCharacteristicRead(gatt, characteristic, status)
        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorRead(gatt, descriptor, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(gatt, status)
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
    }

    companion object {
        val FFE1: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val SERVICE: UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private const val PROPERTIES = BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private const val PERMISSIONS = BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    }
}
