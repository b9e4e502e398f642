package wt.translate;

import java.util.List;
import java.util.Locale;

import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * The language set of the site: the languages that texts are translated from (source) and to
 * (target).
 */
@RemoteInterface
public interface LanguageSetService {

  /**
   * In the standard service, tags that do not validate are left out, so the list may be empty.
   */
  List<Locale> getSelectedSourceLanguages() throws WTException;

  List<Locale> getSelectedTargetLanguages() throws WTException;
}
