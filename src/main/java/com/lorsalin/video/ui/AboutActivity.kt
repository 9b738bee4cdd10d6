/*
 * Screen showing the app's name and installed version, with a back button that finishes it.
 */
package com.lorsalin.video.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.databinding.ActivityAboutBinding

/** The app's icon, name and installed version. */
class AboutActivity : BaseActivity() {

    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, AboutActivity::class.java))
    }

    /**
     * Inflated on first use in onCreate, once the activity has its layoutInflater.
     */
    private val mBinding by lazy { ActivityAboutBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        mBinding.bar.title.text = "关于我们"
        mBinding.bar.back.setOnClickListener { finish() }
        // Reads versionName of this app's own package and prefixes it with "V".
        mBinding.version.text = "V" + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
