/*
 * Small helpers the plugin uses on Project, String and TaskContainer.
 */
package ly.img.android.sdk

import java.util.Locale
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskContainer

/**
 * Matches by group prefix; a dependency with a null group never matches. getByName throws if no
 * classpath configuration exists.
 */
internal fun Project.hasInClasspath(name: String): Boolean {
    return buildscript.configurations.getByName("classpath").dependencies.any {
        it.group?.startsWith(name) ?: false
    }
}

internal fun Project.hasPlugin(name: String): Boolean {
    // Checks by plugin id first, then against the "class <name>" text of each applied plugin's
    // class.
    return pluginManager.hasPlugin(name) || plugins.any {
        it.javaClass.toString().startsWith("class $name")
    }
}

/**
 * Needs at least one character, since substring(0, 1) throws on an empty string.
 */
internal fun String.capitalizeIt(): String {
    return StringBuilder()
        .append(this.substring(0, 1).toUpperCase(Locale.US))
        .append(this.substring(1))
        .toString()
}

/**
 * Returns null both when no task has this name and when the task is not a T.
 */
internal inline fun <reified T : Task> TaskContainer.find(name: String): T? = this.findByName(name) as? T
