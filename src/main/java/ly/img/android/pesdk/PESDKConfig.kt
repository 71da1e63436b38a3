/*
 * Maps the older pesdk-prefixed and "licence"-spelled configuration calls onto IMGLYConfigLegacy,
 * so old build scripts keep working. Version calls without a flavour forward a null flavour, and
 * license path getters read the entry stored under the empty flavour key. modules turns on pesdk
 * before handing over to the legacy modules logic, because that logic finalizes the configuration.
 */
package ly.img.android.pesdk

import ly.img.android.sdk.IMGLYConfigLegacy
import ly.img.android.sdk.IMGLYModules
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

/**
 * Config container for the pesdk gradle plugin
 * WARNING: This is just a backward compatibility file. this class should not be used anymore.
 * @suppress
 */
@Deprecated(message = "")
open class PESDKConfig(
    projectRef: Project,
    instantiator: Instantiator
) : IMGLYConfigLegacy(projectRef, instantiator) {

    @Suppress("unused")
    fun pesdkVersion(version: String) {
        // A null flavour is passed straight to the parent, which decides where the version is
        // stored.
        super.version(version, null)
    }

    @Suppress("unused")
    fun getPesdkVersion(): String {
        return super.getVersion()
    }

    @Suppress("unused")
    fun setPesdkVersion(version: String) {
        super.setVersion(version, null)
    }

    @Suppress("unused")
    fun getPesdkVersion(flavour: String?): String {
        return super.getVersion(flavour)
    }

    @Suppress("unused")
    fun setPesdkVersion(version: String, flavour: String?) {
        super.setVersion(version, flavour)
    }

    @Suppress("unused")
    fun pesdkVersion(version: String, flavour: String?) {
        super.version(version, flavour)
    }

    @Suppress("unused", "DeprecatedCallableAddReplaceWith")
    @Deprecated(message = "")
    fun licencePath(path: String?) {
        super.pesdkLicensePath(path)
    }

    @Suppress("unused", "DeprecatedCallableAddReplaceWith")
    @Deprecated(message = "")
    fun getLicencePath(): String? {
        // Reads the pesdk entry stored under the empty flavour key, the same key
        // CreateGenCreatorConfig falls back to.
        return super.getPesdkLicensePath("")
    }

    @Suppress("unused", "DeprecatedCallableAddReplaceWith")
    @Deprecated(message = "")
    fun setLicencePath(path: String?) {
        super.setPesdkLicensePath(path)
    }

    @Suppress("unused")
    fun licensePath(path: String?) {
        super.pesdkLicensePath(path)
    }

    @Suppress("unused")
    fun getLicensePath(): String? {
        return super.getPesdkLicensePath("")
    }

    @Suppress("unused")
    fun setLicensePath(path: String?) {
        super.setPesdkLicensePath(path)
    }


    override fun modules(flavour: String, action: Action<IMGLYModules>) {
        // This must run before super.modules, because the legacy modules call ends with
        // configure(). Settings changed after that are rejected.
        super.pesdk("") {
            it.isEnabled = true
        }
        super.modules(flavour, action)
    }

}
