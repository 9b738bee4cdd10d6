package com.lorsalin.video.dialog

import android.content.Context
import com.lorsalin.video.R

/** The sign-in rules. */
class SignRuleDialog(context: Context) : RuleDialog(context, context.getString(R.string.sign_rule))
