// Stand-in for the YouTrack tracker's REST framework: resources whose requests run in a transaction.
package jetbrains.mps.webr.rpc.rest.filter.runtime

/** Every request here runs in a transaction (see jetbrains.youtrack.gaprest.filters.GapRequestFilter). */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transactional
