/*
 * Once service locator initialization finishes, registers a CustomFieldsNameChecker with the
 * legacy events multiplexer for CustomFieldPrototype entity events.
 */
package jetbrains.youtrack.agile.common.persistence;

import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.eventsCompat.EventsMultiplexerLegacy;

public class AgileListenersServiceLocatorListener extends ServiceLocatorAdapter {
  public AgileListenersServiceLocatorListener() {
  }

  public void onAfterInit() {
    EventsMultiplexerLegacy.getInstance().addListener("CustomFieldPrototype", new CustomFieldsNameChecker());
  }
}
