// Replacement for the toast adapters of a library that no registry here serves: one interface
// over the platform's Toast and the app's CustomToast.
package com.netease.intelligent.base.widget.toast

import android.view.View
import android.widget.Toast
import tech.obdelix.widget.toast.CustomToast

interface ToastInterface {
    fun setView(view: View)
    fun show()
    fun cancel()
}

class ToastAdapter(private val toast: Toast) : ToastInterface {
    override fun setView(view: View) {
        toast.view = view
    }

    override fun show() = toast.show()
    override fun cancel() = toast.cancel()
}

class CustomToastAdapter(private val toast: CustomToast) : ToastInterface {
    override fun setView(view: View) = toast.setView(view)
    override fun show() = toast.show()
    override fun cancel() = toast.cancel()
}
