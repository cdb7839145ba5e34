// Stand-in for the YouTrack tracker: the static look-up of Spring beans by name, over the application context of the application.
package jetbrains.springframework.configuration.runtime;

import org.springframework.context.ApplicationContext;

public final class ServiceLocator {
  private static volatile ApplicationContext context;

  private ServiceLocator() {
  }

  /** Sets the context beans are looked up in (the host's configuration does it as the context starts). */
  public static void setApplicationContext(ApplicationContext applicationContext) {
    context = applicationContext;
  }

  /** Tells each {@link ServiceLocatorAdapter} bean that the context is ready. */
  public static void fireAfterInit() {
    for (ServiceLocatorAdapter listener : context.getBeansOfType(ServiceLocatorAdapter.class).values()) {
      listener.onAfterInit();
    }
  }

  /** The beans of a type (the host finds plug-in extensions and the handlers it tells about its changes so). */
  public static <T> java.util.Collection<T> getBeans(Class<T> type) {
    return context.getBeansOfType(type).values();
  }

  public static Object getBean(String name) {
    if (context == null) {
      throw new IllegalStateException("ServiceLocator: no application context set, can't find bean " + name);
    }
    return context.getBean(name);
  }
}
