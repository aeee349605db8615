/*
 * Sets up a page with the main layout and its toolbar as action bar, then takes the ActionHandler
 * that the starting intent carried under ActionHandler.EXTRA, or null when it carried none.
 */
package com.lanmetra.thechurchapp

import android.os.Bundle
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.s_K3Z84X.R

open class FragmentHostActivity : BaseActivity() {

    /**
     * The handler that opened this page, handed on in the intent
     */
    var actionHandler: ActionHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.main_toolbar))
        actionHandler = intent.getSerializableExtra(ActionHandler.EXTRA) as ActionHandler?
    }
}
