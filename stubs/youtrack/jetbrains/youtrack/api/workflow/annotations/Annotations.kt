// Stand-in for the YouTrack tracker: marks of the members the workflow (JavaScript) API exposes.
package jetbrains.youtrack.api.workflow.annotations

/** A member of the workflow API, in the named scopes. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMethod(val scopes: Array<String>)

/** Not exposed to JavaScript workflows. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiJsIgnore

/** Documentation of a workflow API member. */
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiDoc(val value: String)
