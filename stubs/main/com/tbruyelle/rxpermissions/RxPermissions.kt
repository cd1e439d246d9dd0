/*
 * Stand-in for RxPermissions 0.9 (com.tbruyelle.rxpermissions), not served by the registries
 * here: request() checks the permissions and asks the user for the missing ones through a
 * headless fragment, then emits whether all of them are granted.
 */
package com.tbruyelle.rxpermissions

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager
import rx.Observable
import rx.subjects.PublishSubject

@Suppress("DEPRECATION")
class RxPermissions(private val activity: Activity) {

    fun request(vararg permissions: String): Observable<Boolean> {
        val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return Observable.just(true)
        val fragment = RequestFragment()
        activity.fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
        activity.fragmentManager.executePendingTransactions()
        return fragment.results.doOnSubscribe { fragment.requestPermissions(missing.toTypedArray(), REQUEST_CODE) }
    }

    class RequestFragment : Fragment() {
        val results: PublishSubject<Boolean> = PublishSubject.create()

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            results.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            results.onCompleted()
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
        const val REQUEST_CODE = 42
    }
}
