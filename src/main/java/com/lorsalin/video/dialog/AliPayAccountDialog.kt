/*
 * Builds the Alipay account dialog on CardDialog's card. Callers fill it with setAccount and
 * setName, read it back with accountText and nameText, and attach the confirm and modify handlers.
 */
package com.lorsalin.video.dialog

import android.content.Context

/**
 * The Alipay account and real name: editable (input) or read-only with a modify button (confirm).
 * The confirm and modify clicks hand the dialog to their listeners, which close it.
 */
class AliPayAccountDialog(context: Context, editable: Boolean) : CardDialog(context) {

    init {
        b.close.put("✕")
        b.content.put(null)
        // An empty string, not null, is what makes the inputs visible.
        b.input.put("")
        b.input.hint = "请输入支付宝账号"
        b.input2.put("")
        b.input2.hint = "请输入真实姓名"
        b.input.isEnabled = editable
        b.input2.isEnabled = editable
        // When the dialog is editable, the left button stays hidden, so a modify listener set then
        // has no visible button.
        if (!editable) b.negative.put("修改")
        b.positive.put("确认")
    }

    fun setAccount(account: String) = b.input.setText(account)

    fun setName(name: String) = b.input2.setText(name)

    fun accountText(): String = b.input.text.toString()

    fun nameText(): String = b.input2.text.toString()

    fun setOnConfirmClick(listener: (AliPayAccountDialog) -> Unit) {
        // This replaces the default dismiss, so the dialog stays open unless the listener closes
        // it.
        b.positive.setOnClickListener { listener(this) }
    }

    fun setOnModifyClick(listener: (AliPayAccountDialog) -> Unit) {
        b.negative.setOnClickListener { listener(this) }
    }
}
