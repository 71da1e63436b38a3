/*
 * Registers the IMGLY configuration extensions on a Gradle project. After evaluation it settles on
 * the single one the build script filled in, and fails the build when incompatible kinds are used
 * together. The chosen config is then validated: when the KSP plugin is missing, the Kotlin stdlib
 * version found in the dependencies selects the error text. That text fails the build unless
 * useKspProcessor is set, in which case it is only logged. An optional license check closes the
 * run.
 */
package ly.img.android.sdk

import javax.inject.Inject
import ly.img.android.pesdk.PESDKConfig
import ly.img.android.vesdk.VESDKConfig
import org.gradle.api.Action
import org.gradle.api.GradleScriptException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

@Suppress("unused", "unchecked")
@SuppressWarnings("NullAssignment")
open class IMGLYPlugin
@Inject constructor(protected var instantiator: @JvmSuppressWildcards() Instantiator) :
  Plugin<Project> {
  protected lateinit var config: IMGLYConfig

  override fun apply(project: Project) {
    val extensions = project.extensions
    config = extensions
        .create(
            "IMGLY",
            IMGLYConfiguration::class.java,
            project,
            instantiator
        ).config
    // The legacy, pesdk and vesdk extensions are registered next to IMGLY so that scripts using
    // those names are still read.
    val legacyConfig: IMGLYConfigLegacy = extensions.create(
        "imglyConfig",
        IMGLYConfigLegacy::class.java,
        project,
        instantiator
    )

    val pesdkConfig: IMGLYConfig = extensions.create(
        "pesdkConfig",
        PESDKConfig::class.java,
        project,
        instantiator
    )

    val vesdkConfig: IMGLYConfig = extensions.create(
        "vesdkConfig",
        VESDKConfig::class.java,
        project,
        instantiator
    )

    // Runs after evaluation so the extension state is read only once the build script has set it.
    project.afterEvaluate {
      if (pesdkConfig.isReady && vesdkConfig.isReady) {
        throw GradleScriptException(
            "Please use imglyConfig, instead of using pesdkConfig and vesdkConfig together. $pesdkConfig, $vesdkConfig",
            IllegalArgumentException()
        )
      }
      if (pesdkConfig.isReady && config.isReady) {
        throw GradleScriptException(
            "Please don't use imglyConfig together with pesdkConfig",
            IllegalArgumentException()
        )
      }
      if (vesdkConfig.isReady && config.isReady) {
        throw GradleScriptException(
            "Please don't use imglyConfig together with vesdkConfig",
            IllegalArgumentException()
        )
      }

      // The fallback order is pesdk, then vesdk, then legacy; if none is ready, the IMGLY config
      // stays in place.
      if (!config.isReady) {
        if (pesdkConfig.isReady) {
          config = pesdkConfig
        } else if (vesdkConfig.isReady) {
          config = vesdkConfig
        } else if (legacyConfig.isReady) {
          config = legacyConfig
        }
      }

      if (!config.isEvaluated) {
        println(
            "IMGLY plugin is applied to \"${project.name}\" module, " +
                "but the configuration is not finalized yet. " +
                "This looks like a misconfiguration of your project."
        )
      } else {

        var message: String? = null
        try {
          if (config.missingPlugin(IMGLYConfig.KSP_PLUGIN_GROUP)) {
            var kotlinVersion: String? = null

            // Every kotlin-stdlib dependency across all configurations is checked. The last one
            // seen sets kotlinVersion, and any version at or above 1.9.0 sets the KSP error.
            project.configurations.forEach { configuration ->
              configuration.dependencies.forEach { dependency ->
                if (dependency.group == "org.jetbrains.kotlin"
                    && dependency.name == "kotlin-stdlib"
                ) {
                  kotlinVersion = "${dependency.version}"
                  if (IMGLYConfig.convertToVersionNumber(kotlinVersion!!)
                      >= IMGLYConfig.convertToVersionNumber("1.9.0")
                  ) {
                    message = IMGLYConst.kspEssentialError(project, kotlinVersion!!)
                  }
                }
              }
            }

            // The generic error is used only when no version-specific message was set.
            if (message == null && config.missingPlugin(IMGLYConfig.KSP_PLUGIN_GROUP)) {
              message = IMGLYConst.noAnnotationProcessorPluginFoundError(project, kotlinVersion)
            }
          }
        } catch (ex: Exception) {
          // Failures while inspecting the dependencies are ignored.
        }
        message?.let {
          // When useKspProcessor is null, the message fails the build; otherwise it is only logged
          // as a warning.
          if (config.useKspProcessor == null) {
            throw GradleScriptException(
                it, IllegalArgumentException(it)
            )
          }
          project.logger.warn(it)
        }

        if (config.showLicenseHint) {
          IMGLYLicenseCheck().checkLicense(config.projectRef, config)
        }
      }
    }
  }
}
