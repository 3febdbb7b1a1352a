// Stand-in for the RxPermissions library, which no registry here serves: asks the platform for
// the permissions through a headless fragment and emits whether all were granted.
package com.tbruyelle.rxpermissions

import android.app.Activity
import android.app.Fragment
import android.content.pm.PackageManager.PERMISSION_GRANTED
import rx.Observable
import rx.subjects.PublishSubject

class RxPermissions(private val activity: Activity) {
    fun request(vararg permissions: String): Observable<Boolean> {
        if (permissions.all { activity.checkSelfPermission(it) == PERMISSION_GRANTED }) {
            return Observable.just(true)
        }
        val fragment = RequestFragment()
        activity.fragmentManager.beginTransaction().add(fragment, TAG).commitNow()
        fragment.requestPermissions(permissions, 1)
        return fragment.result
    }

    class RequestFragment : Fragment() {
        val result: PublishSubject<Boolean> = PublishSubject.create()

        override fun onRequestPermissionsResult(code: Int, permissions: Array<String>, grants: IntArray) {
            result.onNext(grants.isNotEmpty() && grants.all { it == PERMISSION_GRANTED })
            result.onCompleted()
            fragmentManager.beginTransaction().remove(this).commit()
        }
    }

    companion object {
        const val TAG = "RxPermissions"
    }
}
