/*
 * Short reference to a sprint for REST output: just the entity id and a link to the full sprint
 * resource, both computed once in the entity constructor.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "sprint")
@XmlType(name = "SprintRef")
public class SprintRef {
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;

  public SprintRef() {
  }

  public SprintRef(Entity sprint) {
    {
      this.id = evalId(sprint);
      this.url = evalUrl(sprint);
    }
  }

  public String getId() {
    return this.id;
  }

  public String getUrl() {
    return this.url;
  }

  private String evalId(final Entity sprint) {
    return sprint.getId().toString();
  }

  /**
   * Builds admin/agile/A/sprint/S under the REST root with no query parameters, where A is the id
   * of the sprint's linked agile and S the sprint's own id; the sprint must have an agile linked,
   * since its id is read directly.
   */
  private String evalUrl(final Entity sprint) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "agile"}).addPathElements(new String[]{AssociationSemantics.<Entity>getToOne(sprint, "agile").getId().toString(), "sprint", sprint.getId().toString()}).addQueryParameters(new QueryParameter[0]).toString();
  }
}
