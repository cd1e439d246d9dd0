/*
 * Treats location as available when either the GPS or the network provider is enabled; it checks
 * neither permissions nor whether a fix exists.
 */
package com.elvitec.enduro

import android.content.Context
import android.location.LocationManager

object GPSUtil {

    fun isOpen(context: Context): Boolean {
        val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // 通过GPS卫星定位
        var gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // 通过WLAN或移动网络确定的位置
        var network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        return gps || network
    }
}
