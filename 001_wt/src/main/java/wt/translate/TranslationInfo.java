/*
 * Carries the authoring language as a generated String property held in the generated superclass;
 * ImmutableTranslationInfo builds on it to veto later changes.
 */
package wt.translate;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

/**
 * The authoring language of a translatable object.
 */
@GenAsObjectMappable(properties = { @GeneratedProperty(name = "authoringLanguage", type = String.class) })
public class TranslationInfo extends _TranslationInfo {
	static final long serialVersionUID = 1L;
}
