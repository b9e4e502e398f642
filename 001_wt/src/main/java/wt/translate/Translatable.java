package wt.translate;

import wt.fc.Persistable;

/**
 * An object whose text is authored in one language and can be translated.
 */
public interface Translatable extends Persistable {

	/**
	 * Holds the authoring language of this object.
	 */
	public TranslationInfo getTranslationInfo();
}
