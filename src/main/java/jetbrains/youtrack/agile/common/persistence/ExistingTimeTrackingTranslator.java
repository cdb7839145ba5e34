/*
 * Locale-change translator that sets localized names on the time-tracking estimation and spent
 * time custom field prototypes. It finds each prototype by comparing its stored name with the
 * default-locale text of the matching key and also requires AgileImpl.isEstimationField to accept
 * it. On a match it stores that key's text in the target locale as "localizedName", or null when
 * the target is the default locale. fromLocale is not used. getOrdinal returns the fixed value 50.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Locale;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.api.l10n.BaseTranslator;
import jetbrains.youtrack.api.l10n.ITranslator;
import jetbrains.youtrack.api.l10n.LocalizationService;

public class ExistingTimeTrackingTranslator extends BaseTranslator implements ITranslator {
  @Override
  public void toLocale(Locale fromLocale, Locale locale) {
    ((LocalizationService) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing time tracking fields.");
    // Match keys always come from the default locale, whatever the source or target locale is.
    final String estimationsName = getInLocale("youtrack.timetracking.estimation", LocaleUtil.DEFAULT_LOCALE);
    final String spentTimeName = getInLocale("youtrack.timetracking.spent_time", LocaleUtil.DEFAULT_LOCALE);

    // Every CustomFieldPrototype is scanned. A prototype matching both names would be processed
    // twice, with the second assignment winning.
    for (Entity prototype : Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype"))) {
      if ((PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)).equals(estimationsName) && AgileImpl.isEstimationField(prototype)) {
        // For the default locale no localized name is kept, and null clears any previous value.
        final String localizedName = ((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale(locale) ?
            null :
            getInLocale("youtrack.timetracking.estimation", locale);
        PrimitiveAssociationSemantics.set(prototype, "localizedName", localizedName, String.class);
      }
      if ((PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)).equals(spentTimeName) && AgileImpl.isEstimationField(prototype)) {
        final String localizedName = ((LocalizationService) ServiceLocator.getBean("localizationController")).isDefaultLocale(locale) ?
            null :
            getInLocale("youtrack.timetracking.spent_time", locale);
        PrimitiveAssociationSemantics.set(prototype, "localizedName", localizedName, String.class);
      }
    }
  }

  @Override
  public int getOrdinal() {
    // Fixed ordinal value of 50 for this translator.
    return 50;
  }
}
