/*
 * Owns one IMGLYConfig and controls when it is finalized. predefine applies settings without
 * finalizing them. Both configure overloads call config.configure(), and the one that takes an
 * action applies it first. Every entry point throws IllegalStateException once config.isEvaluated
 * is true, so predefine calls must come before configure.
 */
package ly.img.android.sdk

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.internal.reflect.Instantiator

open class IMGLYConfiguration(projectRef: Project, instantiator: Instantiator) {
    /**
     * Created through the Gradle Instantiator, which receives the project and the instantiator
     * itself as constructor arguments.
     */
    internal val config: IMGLYConfig = instantiator.newInstance(IMGLYConfig::class.java, projectRef, instantiator)
    fun predefine(action: Action<IMGLYConfig>) {
        if (config.isEvaluated) {
            throw IllegalStateException("Configuration is already finalized, by `IMGLY.configure {}`.")
        }
        action.execute(config)
    }

    fun configure(action: Action<IMGLYConfig>) {
        if (config.isEvaluated) {
            throw IllegalStateException(
                "Configuration is already finalized. " +
                        "Use IMGLY.predefine {} to set any configuration, beforehand."
            )
        }

        action.execute(config)
        config.configure()
    }

    fun configure() {
        if (config.isEvaluated) {
            throw IllegalStateException("Configuration is already finalized, by `IMGLY.configure {}`.")
        }
        config.configure()
    }
}
