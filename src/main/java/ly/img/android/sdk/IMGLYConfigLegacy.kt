/*
 * Legacy configuration in which the modules block also ends configuration: modules applies its
 * action and then calls configure(). Both validateNotEvaluated and modules throw a
 * GradleScriptException whenever isEvaluated is true. So with this syntax, any setting or second
 * modules block placed after the first modules block fails the build script.
 */
package ly.img.android.sdk

import org.gradle.api.Action
import org.gradle.api.GradleScriptException
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

@Deprecated("Please use the new syntax for the plugin configuration.")
/**
 * @suppress
 */
open class IMGLYConfigLegacy(
    projectRef: Project,
    instantiator: Instantiator
) : IMGLYConfig(projectRef, instantiator) {
    override fun validateNotEvaluated() {
        if (isEvaluated) {
            val message = "It is not allowed to change the imglyConfig, after the modules are set. " +
                    "Please move the `modules` block at the end of your imglyConfig configuration."
            // The same message is used twice, once for the script exception and once for its
            // IllegalStateException cause.
            throw GradleScriptException(
                message,
                IllegalStateException(message)
            )
        }
    }

    /**
     * Please use the new syntax for the plugin configuration.
     * @suppress*/
    @Deprecated("Please use the new syntax for the plugin configuration.")
    override fun modules(
        flavour: String,
        action: Action<IMGLYModules>
    ) {
        // The check runs before anything is applied, so a rejected second block leaves the
        // existing configuration unchanged.
        if (isEvaluated) {
            val message = "It is not allowed to have more than one `module` block, using the legacy syntax." +
                    "Please have a look at our guides to see how the new syntax works." +
                    "If you need to include different modules for different flavours using the old syntax, " +
                    "you can still use the `flavour` parameter of the `include(module: String, flavour: String)` command."
            throw GradleScriptException(
                message,
                IllegalStateException(message)
            )
        }
        super.modules(flavour, action)
        // Called only after the block's action has been applied, so the settings from that block
        // are part of the finished configuration.
        configure()
    }
}
