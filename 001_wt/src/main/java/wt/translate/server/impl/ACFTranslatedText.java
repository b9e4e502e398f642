/*
 * Computes the value of a server-calculated translated-text attribute by finding the attribute it
 * translates and looking up current translation dictionary entries for it. The constructor and
 * valueOf both call populate_sourceTextATI, which sets the locale, sourceTextATI, and, when a
 * dictionary and target locale exist, the translation and masterText identifiers over a
 * query-based association. getArguments exposes those identifiers so the container fetches them,
 * and calculate then returns the translation. calculate falls back to the source value when no
 * translation resolves. For multi-valued sources it matches each source value to an entry by its
 * master text.
 */
package wt.translate.server.impl;

import com.ptc.core.meta.common.AssociationIdentifier;
import com.ptc.core.meta.common.AttributeDefinitionReadViewInterface;
import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.IllegalFormatException;
import com.ptc.core.meta.common.TranslationDictionaryServiceInterface;
import com.ptc.core.meta.common.TypeDefinitionServiceInterface;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifierHelper;
import com.ptc.core.meta.common.impl.QueryBasedAssociationTypeIdentifier;
import com.ptc.core.meta.common.impl.ServerCalculatedAttributeTypeIdentifier;
import com.ptc.core.meta.container.common.AbstractAttributeContainerFunction;
import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.container.common.AttributeContainerFunction;
import com.ptc.core.meta.container.common.AttributeContainerFunctionUtility;
import com.ptc.core.meta.container.common.InvalidFunctionArgumentException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.services.ServiceFactory;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.translate.LanguageSetLocales;
import wt.translate.TranslatableHelper;
import wt.util.ClassCache;
import wt.util.WTException;

/**
 * Stateful function: fields are filled by populate_sourceTextATI and read by calculate,
 * getArguments, toString, equals and hashCode.
 */
public final class ACFTranslatedText extends AbstractAttributeContainerFunction {
	private static final String CLASSNAME = ACFTranslatedText.class.getName();

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * Identifier of the attribute being translated, found by stripping TRANSLATED_TEXT_PREFIX from
	 * the calculated attribute's name.
	 */
	private AttributeTypeIdentifier sourceTextATI;
	private ServerCalculatedAttributeTypeIdentifier translatedTextATI;
	private Locale locale;

	/**
	 * Dictionary id meaning no dictionary; isValidTDObjId rejects it.
	 */
	private static final Long NO_OBJ_ID = new Long(0);

	private static IdentifierFactory identifierFactory = (IdentifierFactory) DefaultServiceProvider.getService(IdentifierFactory.class,
			"logical");

	public static final String TRANSLATED_TEXT_PREFIX = "TRANSLATION_";
	/**
	 * MethodContext key whose Locale, when present, takes precedence over the target-language
	 * locale.
	 */
	public static final String PREFERRED_TARGET_LOCALE = "PREFERRED_TARGET_LOCALE";
	/**
	 * Both stay null unless a dictionary id and a target locale were found, and getArguments
	 * depends on that.
	 */
	private AttributeTypeIdentifier translation;
	private AttributeTypeIdentifier masterText;
	private static final String TRANSLATION_DICTIONARY_ENTRY_CLASS_NAME = "com.ptc.core.td.server.dictionary.TranslationDictionaryEntry";
	private static final Class TRANSLATION_DICTIONARY_ENTRY_CLASS;
	private static final TypeIdentifier DATA_TYPE;
	private static final String ATTR_TARGETLANGUAGE = "targetLanguage";
	private static final String ATTR_MASTERTEXT = "masterText";
	private static final String ATTR_TRANSLATEDTEXT = "translatedText";
	private static final String ATTR_EFFECTIVEEND = "effectiveEnd";
	private static final String ATTR_SRCLANGUAGE = "sourceLanguage";
	private static final String ATTR_AUTHLANGUAGE = "translationInfo.authoringLanguage";
	private static final String ATTR_DICTIONARYREF_ID = "dictionaryReference.key.id";
	private static final TranslationDictionaryServiceInterface TRANSLATION_DICTIONARY_SERVICE;
	private static final TypeDefinitionServiceInterface TYPE_DEFINITION_SERVICE;
	/**
	 * Stays 0 on a fresh instance when the attribute definition names no dictionary.
	 */
	private long translationDictionaryId;

	static {
		// Any failure to load the entry class becomes ExceptionInInitializerError, so later uses
		// of this class fail too.
		try {
			TRANSLATION_DICTIONARY_ENTRY_CLASS = ClassCache.getClass(TRANSLATION_DICTIONARY_ENTRY_CLASS_NAME);
			DATA_TYPE = TypeIdentifierHelper.getTypeIdentifier(TRANSLATION_DICTIONARY_ENTRY_CLASS.getName());
			TRANSLATION_DICTIONARY_SERVICE = ServiceFactory.getService(TranslationDictionaryServiceInterface.class);
			TYPE_DEFINITION_SERVICE = ServiceFactory.getService(TypeDefinitionServiceInterface.class);
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}

	}

	/**
	 * Leaves every field null; valueOf is the path that fills them for an instance built this way.
	 */
	public ACFTranslatedText() {

	}

	/**
	 * <p>
	 * Constructs an instance {@code ACFTranslatedText} for the given server calculated attribute.
	 * </p>
	 *
	 * @param translatedTextATI
	 *                 the attribute type identifier of the translated text attribute to calculate
	 * @param locale
	 *                 the locale to use when translating values of the source text
	 * @throws InvalidFunctionArgumentException
	 *                 if {@code translatedTextATI} is null
	 */
	public ACFTranslatedText(final ServerCalculatedAttributeTypeIdentifier translatedTextATI, final Locale locale)
			throws InvalidFunctionArgumentException {
		if (translatedTextATI == null) {
			throw new InvalidFunctionArgumentException();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Creating SCAFTranslatableAttribute instance for " + translatedTextATI + "\tLocale : " + locale);
		}

		this.translatedTextATI = translatedTextATI;
		this.locale = locale;
		// populate_sourceTextATI may replace the locale passed in, with the preferred or
		// target-language locale.
		populate_sourceTextATI();
	}

	private void populate_sourceTextATI() {
		// For example "TRANSLATION_name" gives "name"; a name shorter than the prefix makes
		// substring throw.
		final String srcAttrName = this.translatedTextATI.getAttributeName().substring(TRANSLATED_TEXT_PREFIX.length());
		final TypeIdentifier ti = this.translatedTextATI.getContext();
		
		final Locale preferredLocale = (Locale) MethodContext.getContext().get(PREFERRED_TARGET_LOCALE);
		if (preferredLocale != null) {
			this.locale = preferredLocale;
		} else {
			try {
				this.locale = LanguageSetLocales.getTargetLanguageLocale();
			} catch (WTException e) {
				logger.error("Error in getting Browser prepered locale ", e);
			}
		}

		try {
			String tdName = null;
			final AttributeDefinitionReadViewInterface definitionView = TYPE_DEFINITION_SERVICE.getAttributeDefView(translatedTextATI);
			if (definitionView != null) {
				tdName = definitionView.getTranslationDictionary();
			}

			// Without a dictionary name the id keeps its current value, so a fresh instance never
			// builds the query.
			if (tdName != null) {
				this.translationDictionaryId = TRANSLATION_DICTIONARY_SERVICE.getId(tdName);
			}
			if (logger.isDebugEnabled()) {
				logger.debug(" TranslationDictionaryName: " + tdName);
				logger.debug("TranslationDictionary ID value: " + this.translationDictionaryId);
			}
			/*
			 * Obtain the AttributeTypeIdentifier of the source attribute from the identifier factory
			 */
			this.sourceTextATI = (AttributeTypeIdentifier) identifierFactory.get(srcAttrName, ti);

			final Locale targetLocale = LanguageSetLocales.getTargetLanguageLocale(this.locale);
			if (targetLocale != null && isValidTDObjId(this.translationDictionaryId)) {
				final String authLang = TranslatableHelper.getAuthoringLanguage();
				final String dataIdField = srcAttrName;
				// With source attribute "name" this yields "(name=masterText)", matching entries
				// whose master text equals the object's value.
				final StringBuilder whereClauseMasterText = new StringBuilder().append("(").append(dataIdField).append("=")
						.append(ATTR_MASTERTEXT).append(")");
				// For a target locale tagged "de" this yields "('de'=targetLanguage)".
				final StringBuilder whereClauseTargetLanguage = new StringBuilder().append("('")
						.append(targetLocale.toLanguageTag()).append("'").append("=").append(ATTR_TARGETLANGUAGE).append(")");
				
				// Accepts entries whose source language is the object's authoring language, or the
				// session authoring language when the object has none.
				final StringBuilder whereClauseSourceLanguage = new StringBuilder().append("((")
						.append(ATTR_AUTHLANGUAGE).append("=NULL)").append("AND")
						.append("('").append(authLang).append("'=").append(ATTR_SRCLANGUAGE).append(")")
						.append("OR").append("(")
						.append(ATTR_AUTHLANGUAGE).append("=").append(ATTR_SRCLANGUAGE).append("))");
			
					
				final StringBuilder whereClauseDictionary= new StringBuilder().append("(").append(this.translationDictionaryId).append("=")
						.append(ATTR_DICTIONARYREF_ID).append(")");
				
				// All conditions are ANDed inside brackets; the NULL effectiveEnd term keeps only
				// entries still in force.
				final StringBuilder whereClause = new StringBuilder().append("[").append(whereClauseMasterText).append("AND")
						.append(whereClauseSourceLanguage).append("AND")
						.append(whereClauseDictionary).append("AND").append(whereClauseTargetLanguage).append("AND")
						.append("(NULL=").append(ATTR_EFFECTIVEEND).append(")").append("]");
				if (logger.isDebugEnabled()) {
					logger.debug("Constructing QBA to return latest translation using context: " + ti + "\n data_type: " + DATA_TYPE
							+ "\n and role_filter: " + whereClause);
				}
				// The association reaches dictionary entries from the context type, so one object
				// can map to several entries.
				QueryBasedAssociationTypeIdentifier qba = new QueryBasedAssociationTypeIdentifier(whereClause.toString(), DATA_TYPE, ti,
						null);

				this.translation = (AttributeTypeIdentifier) identifierFactory.get(ATTR_TRANSLATEDTEXT, qba);
				this.masterText = (AttributeTypeIdentifier) identifierFactory.get(ATTR_MASTERTEXT, qba);
			}
		} catch (IllegalFormatException e) {
			logger.error("Unable to create source ATI for [" + srcAttrName + ", " + ti + "]", e);
		} catch (WTException e) {
			logger.error("Error in  retrieving TranslationDictionary for " + this.translatedTextATI, e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Source attr name : " + srcAttrName + " \nti : " + ti + "\nsourceTextATI : " + sourceTextATI + "\ntranslation"
					+ translation);
		}
	}

	@Override
	public Object calculate(final AttributeContainer container) throws InvalidFunctionArgumentException {
		// Without an association the translation and source are read from the container itself.
		return calculate(container, (AssociationIdentifier) null);
	}

	/**
	 * Example: 0 and null both give false, any other id gives true.
	 */
	boolean isValidTDObjId(Long aTDObjId) {
		if (aTDObjId != null && !NO_OBJ_ID.equals(aTDObjId)) {
			return true;
		}
		return false;
	}

	@Override
	public Object calculate(final AttributeContainer container, final AssociationIdentifier associationID)
			throws InvalidFunctionArgumentException {
		Object result = null;

		if (container == null) {
			throw new InvalidFunctionArgumentException();
		}

		// Non-null only when the query association was set up and the container holds entry
		// values.
		Object translationObj = AttributeContainerFunctionUtility.resolveArgument(container, associationID, translation);
		if (translationObj != null) {
			result = getTranslationValue(container, container.get(sourceTextATI), translationObj);
		} else {
			// With no translation the source value itself is the result, read through the
			// association when one is given.
			if (associationID != null) {
				result = AttributeContainerFunctionUtility.resolveArgument(container, associationID, sourceTextATI);
			} else {
				result = container.get(this.sourceTextATI);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("calculate [" + container.getIdentifier() + " , " + associationID + " = " + result + "]");
		}

		return result;
	}

	/**
	 * A scalar source takes the translation as is. An array source takes it only if it is an array
	 * of the same length; otherwise each element is rebuilt. Example: three source values and two
	 * translations fall through to getMissingAndDuplicateValues.
	 */
	protected Object getTranslationValue(final AttributeContainer container, Object sourceValue, Object translationObj) {
		Object result = null;
		if (sourceValue instanceof Object[]) {
			int length = ((Object[]) sourceValue).length;
			if (translationObj instanceof Object[]) {
				Object[] localTranslation = (Object[]) translationObj;

				if (localTranslation.length == length) {
					result = translationObj;
				}
			}
		} else {
			result = translationObj;
		}
		if (result == null) {
			result = getMissingAndDuplicateValues(container, sourceValue);
		}
		return result;
	}

	/**
	 * Reached only for array sources, so the cast holds; the result has one slot per source value.
	 */
	protected Object getMissingAndDuplicateValues(final AttributeContainer container, Object sourceValue) {
		Object result;
		Object[] srcValues = (Object[]) sourceValue;
		result = new Object[srcValues.length];

		// Both maps are keyed by the entry instance's external form, so a translation and its
		// master text pair up by key.
		Map<String, Object> translationHash = getObjectAndMappedValue(container, translation);
		Map<String, Object> masterTextHash = getObjectAndMappedValue(container, masterText);
		setSourceTextTranslationValues(srcValues, (Object[]) result, translationHash, masterTextHash);

		return result;
	}

	/**
	 * Each source value is replaced by the translation whose master text equals it, else kept.
	 * Example: sources [a, b] with one entry a→x give [x, b].
	 */
	protected void setSourceTextTranslationValues(Object[] srcValues, Object[] result, Map<String, Object> translationHash, Map<String, Object> masterTextHash) {
		Set<String> ids = translationHash.keySet();
		List masterTextList = new ArrayList(srcValues.length);
		Map masterTextHashInverse = new HashMap(srcValues.length);
		for (String id : ids) {
			masterTextList.add(masterTextHash.get(id));
			// If two entries share a master text, the one put later in key-set iteration order
			// wins.
			masterTextHashInverse.put(masterTextHash.get(id), translationHash.get(id));
		}
		for (int index = 0; index < srcValues.length; index++) {
			Object currSource = srcValues[index];
			boolean setSourceValue = true;
			if (masterTextList.contains(currSource)) {
				setSourceValue = false;
				result[index] = masterTextHashInverse.get(currSource);
			} else if (setSourceValue == true) {
				result[index] = currSource;
			}
		}
	}

	/**
	 * Collects every value of the attribute across instances in the container, keyed by instance,
	 * for example one per matching dictionary entry.
	 */
	private Map<String, Object> getObjectAndMappedValue(final AttributeContainer container, AttributeTypeIdentifier attrId) {
		AttributeIdentifier[] translationattrIDs = container.getAttributeIdentifiers(attrId);
		int len = translationattrIDs.length;
		Map<String, Object> result = new HashMap<String, Object>(len);

		for (int index = 0; index < len; index++) {
			String objId = translationattrIDs[index].getInstanceDataExternalForm();
			Object objTranslation = container.get(translationattrIDs[index]);
			result.put(objId, objTranslation);
		}

		return result;
	}

	@Override
	public Object[] getArguments() {
		// The translation and master text identifiers are listed only when the query was built, so
		// the container is asked for them only then.
		if (translation != null) {
			return new Object[] { sourceTextATI, translation, masterText };
		} else {
			return new Object[] { sourceTextATI };
		}
	}
	@Override
	public Object getPrimaryArgument() {
		return sourceTextATI;
	}
	@Override
	public Object[] getArgumentsRecursive() {
		return this.getArguments();
	}

	@Override
	public AttributeContainerFunction cloneWithNewArguments(final HashMap argumentMap) throws InvalidFunctionArgumentException {
		// The clone runs populate_sourceTextATI again, so its locale and query are recomputed, not
		// copied.
		return new ACFTranslatedText(
				(ServerCalculatedAttributeTypeIdentifier) AttributeContainerFunctionUtility.cloneAndMapArgument(argumentMap, translatedTextATI),
				(Locale) AttributeContainerFunctionUtility.cloneAndMapArgument(argumentMap, locale));
	}

	@Override
	public String toString() {
		// Produces "CLASSNAME(ati,tag)", or "CLASSNAME(ati,)" with no locale, which is the form
		// valueOf parses.
		final StringBuilder result = new StringBuilder(CLASSNAME);
		result.append("(").append(AttributeContainerFunctionUtility.getArgumentString(translatedTextATI)).append(",");

		if (locale != null) {
			result.append(AttributeContainerFunctionUtility.getArgumentString(locale.toLanguageTag()));
		}

		result.append(")");
		return result.toString();
	}

	@Override
	public AttributeContainerFunction valueOf(final String externalForm) throws InvalidFunctionArgumentException {
		if (!externalForm.startsWith(CLASSNAME)) {
			throw new InvalidFunctionArgumentException();
		}

		// Strip off the class name and the enclosing parentheses
		final String newExternalForm = externalForm.substring(CLASSNAME.length() + 1, externalForm.length() - 1);

		// Split the translated text ATI argument from the locale argument
		final String firstArgExternalForm = newExternalForm.substring(0, newExternalForm.indexOf(","));
		// The split is at the first comma, so the first argument's external form must not contain
		// one.
		final String secondArgExternalForm = newExternalForm.substring(firstArgExternalForm.length() + 1);

		translatedTextATI = (ServerCalculatedAttributeTypeIdentifier) AttributeContainerFunctionUtility.argValueOf(firstArgExternalForm);

		if ((secondArgExternalForm != null) && (secondArgExternalForm.trim().length() > 0)) {
			final String languageTag = (String) AttributeContainerFunctionUtility.argValueOf(secondArgExternalForm);
			if (languageTag != null) {
				locale = Locale.forLanguageTag(languageTag);
			}
		}

		// Rebuilds sourceTextATI and the query identifiers, and may again replace the parsed
		// locale.
		populate_sourceTextATI();

		return this;
	}

	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals; the dictionary id and query identifiers are not
		// part of identity.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((locale == null) ? 0 : locale.hashCode());
		result = prime * result + ((sourceTextATI == null) ? 0 : sourceTextATI.hashCode());
		result = prime * result + ((translatedTextATI == null) ? 0 : translatedTextATI.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ACFTranslatedText other = (ACFTranslatedText) obj;
		if (locale == null) {
			if (other.locale != null)
				return false;
		} else if (!locale.equals(other.locale))
			return false;
		if (sourceTextATI == null) {
			if (other.sourceTextATI != null)
				return false;
		} else if (!sourceTextATI.equals(other.sourceTextATI))
			return false;
		if (translatedTextATI == null) {
			if (other.translatedTextATI != null)
				return false;
		} else if (!translatedTextATI.equals(other.translatedTextATI))
			return false;
		return true;
	}

}
