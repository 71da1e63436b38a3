package ly.img.android.sdk

import com.android.build.gradle.internal.SdkLocator
import com.google.devtools.ksp.gradle.KspExtension
import java.io.File
import java.io.PrintStream
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.artifacts.ProjectDependency
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.logging.sink.OutputEventListenerManager
import org.gradle.internal.logging.sink.OutputEventRenderer
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.gradle.testfixtures.ProjectBuilder
import org.slf4j.LoggerFactory

/**
 * The host runner: it does the Gradle command's part for one module directory, as no Gradle
 * command is on this machine. The module's parent directory is the root project and every sibling
 * directory a project of the same build; only the module's own build.gradle is applied, then the
 * after-evaluate phase runs, then the actions of every generateIMGLYConfigClass* task.
 */
fun main(args: Array<String>) {
    // Any throwable, errors included, becomes exit status 1 with the messages of its whole cause
    // chain.
    val status = try {
        runModule(File(args[0]), System.out)
        0
    } catch (ex: Throwable) {
        println("BUILD FAILED: ${failureMessage(ex)}")
        1
    }
    // Flushed before the exit so that the last printed lines reach the stream.
    System.out.flush()
    // Gradle leaves non-daemon threads behind.
    exitProcess(status)
}

/**
 * Runs the module's build with all that it prints sent to [out], then writes to [out] what it
 * declared: the dependencies of each configuration, the ksp arguments and the generated files.
 */
fun runModule(moduleDir: File, out: PrintStream): Project {
    val systemOut = System.out
    // Swapped for the whole run and restored in finally, even when the build throws, so everything
    // the build prints lands in out.
    System.setOut(out)
    try {
        val dir = moduleDir.absoluteFile.normalize()
        // Set before any project is built, so the Android plugin's SDK lookup uses the module
        // directory.
        SdkLocator.sdkTestDirectory = dir
        // A fixed folder under the temp dir, so repeated runs share the same Gradle user home.
        val userHome = File(System.getProperty("java.io.tmpdir"), "imgly-gradle-user-home")
        val root = ProjectBuilder.builder().withProjectDir(dir.parentFile).withName(dir.parentFile.name)
            .withGradleUserHomeDir(userHome).build()
        // Sorted, so sibling projects are created in a stable order, and hidden folders are
        // skipped. listFiles gives null when the parent cannot be listed, and the !! then throws.
        val projects = dir.parentFile.listFiles()!!.filter { it.isDirectory && !it.isHidden }.sorted().associateWith {
            ProjectBuilder.builder().withParent(root).withProjectDir(it).withName(it.name).build()
        }
        // Gradle's console, on this run's output, receives the styled text output as well as the log.
        val console = (LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext).outputEventListener
        (console as OutputEventRenderer).attachSystemOutAndErr()
        (root as ProjectInternal).services.get(OutputEventListenerManager::class.java).setListener(console)
        // Because dir was normalized, it equals the listed sibling, so getValue finds it.
        val project = projects.getValue(dir)
        // Only this script is applied, so the sibling projects stay empty.
        project.apply(mapOf("from" to "build.gradle"))
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        // The task actions are run directly, without a task graph, so no task dependencies run.
        val generated = project.tasks.filter { it.name.startsWith("generateIMGLYConfigClass") }.flatMap { task ->
            // Gradle creates the output directories before the actions run.
            task.outputs.files.forEach { it.mkdirs() }
            task.actions.forEach { it.execute(task) }
            // Collects every file under the output directories once the actions have run.
            task.outputs.files.asFileTree.files
        }
        out.print(report(project, generated))
        return project
    } finally {
        System.setOut(systemOut)
    }
}

/**
 * Only configurations that have dependencies are listed. Project dependencies print as their path,
 * others as group:name:version, e.g. "ly.img.android.sdk:core:10.9.0".
 */
private fun report(project: Project, generated: List<File>) = buildString {
    project.configurations.filter { it.dependencies.isNotEmpty() }.forEach { configuration ->
        appendLine("${configuration.name}:")
        configuration.dependencies.forEach {
            appendLine("  " + if (it is ProjectDependency) it.dependencyProject.path else "${it.group}:${it.name}:${it.version}")
        }
    }
    // Prints nothing when ksp is not applied.
    project.extensions.findByType(KspExtension::class.java)?.arguments?.forEach { (key, value) ->
        appendLine("ksp arg $key=$value")
    }
    generated.forEach { appendLine("generated ${it.path}:\n${it.readText()}") }
}

/**
 * The messages of the failure and its causes, without repeats.
 */
fun failureMessage(ex: Throwable): String =
    generateSequence(ex) { it.cause }.mapNotNull { it.message }.distinct().joinToString("\n")
