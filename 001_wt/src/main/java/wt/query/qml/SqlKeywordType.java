/*
 * Enumerated type whose members all come from _SqlKeywordType; only a protected constructor is
 * declared.
 */
package wt.query.qml;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

@GenAsEnumeratedType
public class SqlKeywordType extends _SqlKeywordType {
    protected SqlKeywordType(){ super(); }
}
