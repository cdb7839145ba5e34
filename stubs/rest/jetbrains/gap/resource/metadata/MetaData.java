// Stand-in for the YouTrack tracker's REST framework: metadata of a delegated property (stored name, sub-resource factory).
package jetbrains.gap.resource.metadata;

public class MetaData<P, V> {
  public String name;
  public Object resourceFactory;

  public MetaData(String name, Object resourceFactory) {
    this.name = name;
    this.resourceFactory = resourceFactory;
  }
}
