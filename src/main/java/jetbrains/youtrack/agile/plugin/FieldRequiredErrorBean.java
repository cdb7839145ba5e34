/*
 * JAXB bean that turns a FieldRequiredException into an XML error element holding the message, the
 * required field and, when given, the command that failed.
 */
package jetbrains.youtrack.agile.plugin;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.workflow.exceptions.FieldRequiredException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

@XmlRootElement(name = "error")
public class FieldRequiredErrorBean {

  @XmlElement(name = "message")
  public String message;

  @XmlElement(name = "field")
  public String field;

  @XmlElement(name = "originalCommand")
  public String originalCommand;


  /**
   * JAXB needs a no-argument constructor to create the bean.
   */
  public FieldRequiredErrorBean() {
  }

  public FieldRequiredErrorBean(final FieldRequiredException e) {
    message = e.getMessage();
    // The extended field name is read inside a transaction run by _Txn, while the message is read
    // outside it.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        field = e.getExtendedFieldName();
      }
    });
  }

  /**
   * Only this constructor sets originalCommand; the single-argument one leaves it null.
   */
  public FieldRequiredErrorBean(FieldRequiredException e, String originalCommand) {
    this(e);
    this.originalCommand = originalCommand;
  }
}
