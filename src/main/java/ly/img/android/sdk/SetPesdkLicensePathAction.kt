/*
 * Action that enables the product and overwrites its license path with the given value, which may
 * be null.
 */
package ly.img.android.sdk

import org.gradle.api.Action

/**
 * @suppress
 */
internal class SetPesdkLicensePathAction(private val path: String?) : Action<IMGLYProductInfo> {
    override fun execute(pesdk: IMGLYProductInfo) {
        pesdk.isEnabled = true
        pesdk.licensePath = path
    }
}
