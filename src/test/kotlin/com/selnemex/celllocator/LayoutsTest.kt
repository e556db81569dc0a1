/*
 * Inflates both view-binding layouts on Robolectric, so a layout that fails to inflate fails here.
 */
package com.selnemex.celllocator

import android.view.LayoutInflater
import com.selnemex.celllocator.databinding.ActivityMainBinding
import com.selnemex.celllocator.databinding.DialogSettingsBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    @Test
    fun bothLayoutsInflateThroughTheirBindings() {
        val ctx = RuntimeEnvironment.getApplication()
        Configuration.getInstance().userAgentValue = "CellLocator-test"
        val inflater = LayoutInflater.from(ctx)
        // Reading one bound view from each binding proves that binding exists; a renamed id would
        // not compile.
        assertNotNull(ActivityMainBinding.inflate(inflater).navCompass)
        assertNotNull(DialogSettingsBinding.inflate(inflater).spikeGateSwitch)
    }
}
