/*
 * Enumerated type whose members all come from _SqlFunctionType; only a protected constructor is
 * declared.
 */
package wt.query.qml;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

@GenAsEnumeratedType
public class SqlFunctionType extends _SqlFunctionType {
    protected SqlFunctionType(){ super(); }
}
