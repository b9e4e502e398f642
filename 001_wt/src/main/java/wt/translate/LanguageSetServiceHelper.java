package wt.translate;

import wt.services.ServiceFactory;

/**
 * Entry point to the language set service.
 */
public final class LanguageSetServiceHelper {

  /**
   * Looked up once when the class loads; getService always returns this instance.
   */
  private static final LanguageSetService service = ServiceFactory.getService(LanguageSetService.class);

  private LanguageSetServiceHelper() {
  }

  public static LanguageSetService getService() {
    return service;
  }
}
