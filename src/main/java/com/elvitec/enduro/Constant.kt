/*
 * Shared string keys, the BLE characteristic UUID, and integer codes for device types and device
 * systems.
 */
package com.elvitec.enduro

const val KEY_DEVICE_ADDRESS = "Device_Address"
const val KEY_DEVICE_TYPE = "Device_Type"
const val KEY_BALANCE_SUPPORT = "Device_Balance_Support"

const val KEY_BOX_TOKEN = "BOX_TOKEN"

const val CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb"


/**
 * DEVICE_TYPE_ENDURO and DEVICE_TYPE_AUTO_STEADY also choose which tab the help dialog in Ext.kt
 * preselects.
 */
const val DEVICE_TYPE_ENDURO = 0
const val DEVICE_TYPE_AUTO_STEADY = 1
const val DEVICE_TYPE_EM505 = 2
const val DEVICE_TYPE_UNKNOWN = -1; // 未知

const val DEVICE_SYSTEM_AUTO = 1//自动档
const val DEVICE_SYSTEM_MANUAL = 2//手动档

const val KEY_DEVICE_SYSTEM = "Device_System" // 设备系统

const val KEY_IS_ENDURO = "IsEnduro"
