package wt.translate;

import java.beans.PropertyChangeEvent;

import wt.fc.fcResource;
import wt.introspection.PropertyDisplayName;
import wt.util.WTPropertyVetoException;

/**
 * Translation info of an object already stored: its language is set once, when it is built, and
 * any later change is vetoed.
 */
public class ImmutableTranslationInfo extends TranslationInfo {
	static final long serialVersionUID = 1L;

	private final boolean built;

	public ImmutableTranslationInfo(String authoringLanguage) throws WTPropertyVetoException {
		// Calls the parent setter, which the override below would veto once built is true.
		super.setAuthoringLanguage(authoringLanguage);
		built = true;
	}

	@Override
	public void setAuthoringLanguage(String authoringLanguage) throws WTPropertyVetoException {
		// False only while the constructor runs; every later call is vetoed, with the old and new
		// languages in the event.
		if (built) {
			throw new WTPropertyVetoException(fcResource.class.getName(), "36",
					new Object[] { new PropertyDisplayName(CLASSNAME, AUTHORING_LANGUAGE) },
					new PropertyChangeEvent(this, AUTHORING_LANGUAGE, getAuthoringLanguage(), authoringLanguage));
		}
		super.setAuthoringLanguage(authoringLanguage);
	}
}
