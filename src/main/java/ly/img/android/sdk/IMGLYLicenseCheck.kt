/*
 * Checks the license setup of each enabled product and prints one failure-styled warning for the
 * first problem found. The public checkLicense makes one output provider and passes it to the
 * private check, first for PESDK and then for VESDK. The private check tests, in order, for an
 * empty path, a file missing from the main assets, and a license of another product, and returns
 * without printing if none applies.
 */
package ly.img.android.sdk

import ly.img.android.sdk.license.Product
import org.gradle.api.Project
import org.gradle.internal.logging.text.StyledTextOutput

/**
 * Warns, once for each enabled product, when its license file is not set, not found in the main
 * assets, or holds another product's license.
 */
internal class IMGLYLicenseCheck {
    fun checkLicense(project: Project, config: IMGLYConfig) {
        // The provider is invoked only once a message is chosen, so a product whose license passes
        // prints nothing.
        val output = LicenseCheckStyledTextOutput(project)
        if (config.hasPESDK()) checkLicense(output, config, Product.PESDK, config.getPesdkLicensePath())
        if (config.hasVESDK()) checkLicense(output, config, Product.VESDK, config.getVesdkLicensePath())
    }

    private fun checkLicense(output: () -> StyledTextOutput, config: IMGLYConfig, product: Product, path: String?) {
        // For example, the value pesdk becomes PESDK in the message text.
        val name = product.value.uppercase()
        val message = when {
            path.isNullOrEmpty() -> "IMGLY: no license path is set for $name, please set `licensePath` in the ${product.value} block."
            config.findAsset(path) == null -> "IMGLY: the $name license file \"$path\" is not found in the assets folders of the main source set."
            // The order matters: the file is read as a license only after the path is known to be
            // non-empty and found among the assets. For example, a PESDK block that points at a
            // VESDK license file ends here.
            config.getLicense(product, path).product != product -> "IMGLY: the license file \"$path\" holds no $name license."
            else -> return
        }
        output().withStyle(StyledTextOutput.Style.Failure).println(message)
    }
}
