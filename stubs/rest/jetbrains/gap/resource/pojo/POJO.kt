// Stand-in for the YouTrack tracker's REST framework: request-body entities and their conversion.
package jetbrains.gap.resource.pojo

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.json.GapJson

/** An entity read from a request body (every gap entity can be one). */
interface POJO

/** The body as an entity of [clazz]: of the class its `$type` names when that is a [clazz], else of [clazz]. */
fun POJO.adapt(clazz: Class<*>): Entity = GapJson.adapt(this as Entity, clazz)

/** The class the body names by its `$type` (its own class when it names none). */
@Suppress("UNCHECKED_CAST")
fun <T : POJO> T.sourceClazz(): Class<out T> = GapJson.sourceClass(this as Entity) as Class<out T>
