/*
 * Builds a tips dialog from a layout, with a rounded background, that only its confirm button can
 * close. show() widens the window to the screen width after showing it.
 */
package com.talnetor.examinationtreasure.common

import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.talnetor.examinationtreasure.MyApplication
import com.talnetor.examinationtreasure.wangluo.R

class TipsDialog(context: Context,viewGroup:ViewGroup) {
    private val dialog: AlertDialog
    init {
        val contentView=LayoutInflater.from(context).inflate(R.layout.dialog_tips,viewGroup,false)
        dialog=AlertDialog.Builder(context).setView(contentView).create()
        // The dialog cannot be cancelled, so the back key and outside taps do not close it. The
        // dialog_confirm click is the only path that dismisses it.
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_round_white_bg)
        contentView.findViewById<View>(R.id.dialog_confirm).setOnClickListener { dialog.dismiss() }
    }

    fun show(){
        dialog.show()
        // The width is set after show(), and the attributes are reassigned so that the window
        // applies the change.
        dialog.window?.apply {
            val params=attributes
            params.width=MyApplication.sScreenWidth
            attributes = params
        }
    }
}
