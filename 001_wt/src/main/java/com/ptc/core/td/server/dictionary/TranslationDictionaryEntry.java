package com.ptc.core.td.server.dictionary;

import java.sql.Timestamp;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;

import wt.fc.ObjectReference;
import wt.fc.WTObject;

/**
 * One entry of a translation dictionary: the translation of a master text from its source language
 * into a target language (language tags). An entry is in effect while effectiveEnd is null.
 */
@GenAsPersistable(superClass = WTObject.class, versions = 7261893406518207431L, properties = {
    @GeneratedProperty(name = "dictionaryReference", type = ObjectReference.class),
    @GeneratedProperty(name = "masterText", type = String.class),
    @GeneratedProperty(name = "sourceLanguage", type = String.class),
    @GeneratedProperty(name = "targetLanguage", type = String.class),
    @GeneratedProperty(name = "translatedText", type = String.class),
    @GeneratedProperty(name = "effectiveEnd", type = Timestamp.class) })
public class TranslationDictionaryEntry extends _TranslationDictionaryEntry {
    // The persistent properties are declared in the annotation. Their fields, accessors and
    // externalization live in the generated base, whose version constant equals the annotation's
    // versions value.
    static final long serialVersionUID = 1;
}
