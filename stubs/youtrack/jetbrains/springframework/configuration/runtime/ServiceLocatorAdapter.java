// Stand-in for the YouTrack tracker: a bean that is told when the ServiceLocator's context is ready.
package jetbrains.springframework.configuration.runtime;

public abstract class ServiceLocatorAdapter {
  public void onAfterInit() {
  }
}
