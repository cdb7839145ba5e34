// Stand-in for Xodus-DNQ (kotlinx.dnq.link): delete policies and the link delegates used for properties declared outside the Xd classes.
package kotlinx.dnq.link

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdToManyLink
import kotlinx.dnq.XdToOneLink
import kotlinx.dnq.query.XdQuery
import kotlin.reflect.KProperty1

/**
 * What removing an entity does to a link: onDelete acts on the link's target when its source is removed (CASCADE
 * removes it), onTargetDelete on the source when the target is removed (CLEAR unlinks, CASCADE removes, FAIL refuses).
 */
enum class OnDeletePolicy { CLEAR, CASCADE, FAIL }

class XdManyToManyLink<R : XdEntity, T : XdEntity>(
        entityType: XdEntityType<T>, oppositeField: KProperty1<T, XdQuery<R>>, dbPropertyName: String?, dbOppositePropertyName: String?,
        onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy, required: Boolean
) : XdToManyLink<R, T>(dbPropertyName, required, oppositeField, dbOppositePropertyName, true, false, onDelete, onTargetDelete)

class XdOneToOneRequiredLink<R : XdEntity, T : XdEntity>(
        entityType: XdEntityType<T>, oppositeField: KProperty1<T, R?>, dbPropertyName: String?, dbOppositePropertyName: String?,
        onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdToOneLink<R, T, T>(dbPropertyName, true, oppositeField, dbOppositePropertyName, false, false, onDelete, onTargetDelete)

/** The child's end of a link from a parent to many children. */
class XdManyChildrenToParentLink<R : XdEntity, T : XdEntity>(entityType: XdEntityType<T>, oppositeField: KProperty1<T, XdQuery<R>>, dbPropertyName: String?) :
        XdToOneLink<R, T, T>(dbPropertyName, true, oppositeField, null, true, false, null, null)

class XdParentToManyChildrenLink<R : XdEntity, T : XdEntity>(entityType: XdEntityType<T>, oppositeField: KProperty1<T, R?>, dbPropertyName: String?, required: Boolean) :
        XdToManyLink<R, T>(dbPropertyName, required, oppositeField, null, false, true, null, null)

class XdParentToOneOptionalChildLink<R : XdEntity, T : XdEntity>(entityType: XdEntityType<T>, oppositeField: KProperty1<T, R?>, dbPropertyName: String?) :
        XdToOneLink<R, T, T?>(dbPropertyName, false, oppositeField, null, false, true, null, null)

class XdParentToOneRequiredChildLink<R : XdEntity, T : XdEntity>(entityType: XdEntityType<T>, oppositeField: KProperty1<T, R?>, dbPropertyName: String?) :
        XdToOneLink<R, T, T>(dbPropertyName, true, oppositeField, null, false, true, null, null)

fun <R : XdEntity, T : XdEntity> xdLink0_1(entityType: XdEntityType<T>, onDeletePolicy: OnDeletePolicy) =
        kotlinx.dnq.xdLink0_1<R, T>(entityType, onTargetDelete = onDeletePolicy)

fun <R : XdEntity, T : XdEntity> xdChildren0_N(oppositeLink: KProperty1<in T, *>) = kotlinx.dnq.xdChildren0_N<R, T>(oppositeLink)
