/*
 * Builds the board column configuration of an agile entity as a JAXB-mapped object. The
 * one-argument constructor reads the entity's state prototype as the column field. It maps each
 * linked column-settings entity to a Column holding its name and WIP-limit entity. The no-argument
 * constructor leaves both fields null for JAXB, and values are set only at construction.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.CustomFieldPrototypeRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;

@XmlRootElement(name = "columnSettings")
@XmlType(name = "ColumnSettings")
public class ColumnSettings {
  @XmlElement(name = "field")
  private CustomFieldPrototypeRef field;
  /**
   * Serialized as a visibleValues element that wraps one column element per entry.
   */
  @XmlElementWrapper(name = "visibleValues")
  @XmlElement(name = "column")
  private List<Column> column;

  public ColumnSettings() {
  }

  public ColumnSettings(Entity agile) {
    {
      this.field = evalField(agile);
      // The selected sequence is copied into a new ArrayList so the field holds a concrete List of
      // Column objects.
      this.column = ListSequence.fromListWithValues(new ArrayList<Column>(), evalColumn(agile));
    }
  }

  public CustomFieldPrototypeRef getField() {
    return this.field;
  }

  public List<Column> getColumn() {
    return this.column;
  }

  private CustomFieldPrototypeRef evalField(final Entity agile) {
    return new CustomFieldPrototypeRef(AssociationSemantics.<Entity>getToOne(agile, "statePrototype"));
  }

  private Iterable<Column> evalColumn(final Entity agile) {
    return Sequence.fromIterable(AssociationSemantics.<Entity>getToMany(agile, "columnSettings")).select(new ISelector<Entity, Column>() {
      public Column select(Entity it) {
        // The column name is obtained through the AgileColumn persistent class. The WIP limit is
        // passed on as the raw linked entity.
        return new Column(((AgileColumnImpl) DnqUtils.getPersistentClassInstance(it, "AgileColumn")).getName(it), AssociationSemantics.<Entity>getToOne(it, "wipLimit"));
      }
    });
  }
}
