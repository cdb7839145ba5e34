// Stand-in for the YouTrack tracker's REST framework: the body of an old REST error answer.
package jetbrains.mps.webr.rpc.rest.provider.exception;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "error")
public class ErrorBean {
  @XmlElement(name = "statusCode")
  public int statusCode;
  @XmlElement(name = "message")
  public String message;

  public ErrorBean() {
  }

  public ErrorBean(int statusCode, String message) {
    this.statusCode = statusCode;
    this.message = message;
  }
}
