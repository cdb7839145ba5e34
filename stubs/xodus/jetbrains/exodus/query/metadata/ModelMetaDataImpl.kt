// Stand-in for Xodus (jetbrains.exodus.query.metadata): associations declared at run time, kept in the store's model metadata.
package jetbrains.exodus.query.metadata

import com.jetbrains.teamsys.dnq.database.FieldMeta
import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import kotlinx.dnq.link.OnDeletePolicy

enum class AssociationType { Undirected }

enum class AssociationEndCardinality { _0_n }

class ModelMetaDataImpl(private val store: TransientEntityStoreImpl) {
    fun hasAssociation(sourceType: String, targetType: String, name: String): Boolean = store.dbName(sourceType, name) != null

    /**
     * Declares a link [sourceName] from [sourceType] to [targetType] and its opposite end [targetName]. The flags of
     * each end say whether removing the entity at that end removes (cascade) or unlinks (clear) the other end, and
     * whether removing the other end removes or unlinks this one.
     */
    fun addAssociation(
            sourceType: String, targetType: String, type: AssociationType,
            sourceName: String, sourceCardinality: AssociationEndCardinality,
            sourceCascadeDelete: Boolean, sourceClearOnDelete: Boolean, sourceTargetCascadeDelete: Boolean, sourceTargetClearOnDelete: Boolean,
            targetName: String, targetCardinality: AssociationEndCardinality,
            targetCascadeDelete: Boolean, targetClearOnDelete: Boolean, targetTargetCascadeDelete: Boolean, targetTargetClearOnDelete: Boolean
    ) {
        store.registerField(sourceType, sourceName, sourceName, end(sourceCascadeDelete, sourceClearOnDelete, sourceTargetCascadeDelete, sourceTargetClearOnDelete, targetName))
        store.registerField(targetType, targetName, targetName, end(targetCascadeDelete, targetClearOnDelete, targetTargetCascadeDelete, targetTargetClearOnDelete, sourceName))
    }

    fun removeAssociation(sourceType: String, name: String) {
        require(store.unregisterField(sourceType, name)) { "No association $sourceType.$name" }
    }

    private fun end(cascade: Boolean, clear: Boolean, targetCascade: Boolean, targetClear: Boolean, opposite: String) = FieldMeta(
            required = false, link = true,
            onDelete = if (cascade) OnDeletePolicy.CASCADE else if (clear) OnDeletePolicy.CLEAR else null,
            onTargetDelete = if (targetCascade) OnDeletePolicy.CASCADE else if (targetClear) OnDeletePolicy.CLEAR else null,
            opposite = { opposite })
}
