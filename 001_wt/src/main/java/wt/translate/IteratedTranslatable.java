package wt.translate;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

/**
 * An iteration whose authoring language is kept on its translatable master.
 */
public interface IteratedTranslatable extends Persistable {

	public String getAuthoringLanguage();

	/**
	 * Throws WTPropertyVetoException when the new language is refused.
	 */
	public void setAuthoringLanguage(String authoringLanguage) throws WTPropertyVetoException;
}
