package ly.img.android.sdk

/**
 * The `modules { }` block: the SDK modules to include, per flavour.
 */
open class IMGLYModules {
    /**
     * The flavour that [include] without a flavour adds to; "" is the default one.
     */
    var flavour: String = ""
    private val flavourIncludes = HashMap<String, MutableList<String>>()

    /**
     * Uses the flavour as it is at call time, so changing flavour affects only later includes.
     */
    fun include(module: String) = include(module, flavour)

    /**
     * Includes the module only for the given flavour.
     */
    fun include(module: String, flavour: String) {
        // Duplicates are kept, so a module included twice is listed twice for its flavour.
        flavourIncludes.getOrPut(flavour) { arrayListOf() }.add(module)
    }

    /**
     * The included modules by flavour; the own flavour is always present, even without modules.
     */
    fun getFlavourIncludes(): Map<String, List<String>> =
        HashMap<String, List<String>>(flavourIncludes).also { it.putIfAbsent(flavour, listOf()) }
}
