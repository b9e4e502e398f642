/*
 * Holds the shared value set for SqlFunctionType and the static methods that look values up in it.
 * _valueSet builds the set lazily under a class lock. getLocaleSet keeps a separate set per Locale
 * in localeSets and fills each entry the first time that locale is requested. initializeLocaleSet
 * is the single builder for both, passing the reflected newSqlFunctionType factory and the
 * CLASS_RESOURCE bundle name to the inherited instantiateSet.
 */
package wt.query.qml;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _SqlFunctionType extends EnumeratedType {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.query.qml.qmlResource";
    /**
     * Instantiating SqlFunctionType here gives the concrete subclass name, not the name of this
     * abstract base.
     */
    static final String CLASSNAME = new SqlFunctionType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.query.qml.SqlFunctionTypeRB";
    static Hashtable localeSets = null;

    /**
     * Declared volatile because _valueSet reads it outside the lock; without it another thread
     * could observe a partly published array.
     */
    private static volatile EnumeratedType[] valueSet = null;

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {

            synchronized (_SqlFunctionType.class) {
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet((Locale) null);
                    }
                } catch (Throwable _t) {
                    throw new ExceptionInInitializerError(_t);
                }
            }
        }
        return valueSet;
    }

    public static SqlFunctionType newSqlFunctionType(int _externalID) throws IllegalAccessException {
        // An instance is created only after the inherited validateFriendship check on _externalID
        // returns.
        validateFriendship(_externalID);
        return new SqlFunctionType();
    }

    /**
     * Retrieves the SqlFunctionType instance, whose <CODE>String</CODE>
     * representation matches the passed in <CODE>String</CODE>.
     *
     * @param stringRep the <CODE>String</CODE> representation of a SqlFunctionType
     *                  instance.
     * @return SqlFunctionType instance that is associated with the
     * passed <CODE>String</CODE> representation.
     * @throws wt.util.WTInvalidParameterException When SqlFunctionType instance of
     *                                             the passed <CODE>String</CODE> can not be found.
     * @see wt.fc.EnumeratedType
     */
    public static SqlFunctionType toSqlFunctionType(String stringRep) throws WTInvalidParameterException {
        return (SqlFunctionType) toEnumeratedType(stringRep, _valueSet());
    }

    public static SqlFunctionType getSqlFunctionTypeDefault() {
        return (SqlFunctionType) defaultEnumeratedType(_valueSet());
    }

    public static SqlFunctionType[] getSqlFunctionTypeSet() {
        SqlFunctionType[] retArray = new SqlFunctionType[_valueSet().length];
        // The copy is safe to read from valueSet because _valueSet() ran first in the length
        // expression. Callers get their own array, so writing into it leaves the shared set
        // intact.
        System.arraycopy(valueSet, 0, retArray, 0, valueSet.length);
        return retArray;
    }

    public EnumeratedType[] getValueSet() {
        return wt.query.qml._SqlFunctionType.getSqlFunctionTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return wt.query.qml._SqlFunctionType._valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale _locale) {

        EnumeratedType[] _localeSet = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            _localeSet = (EnumeratedType[]) (EnumeratedType[]) localeSets.get(_locale);

        if (_localeSet == null) {
            try {
                _localeSet = initializeLocaleSet(_locale);
            } catch (Throwable _t) {
            }
            localeSets.put(_locale, _localeSet);
        }

        return (EnumeratedType[]) _localeSet;
    }

    static EnumeratedType[] initializeLocaleSet(Locale _locale) throws Throwable {

        // getMethod resolves newSqlFunctionType(int) by name and Integer.TYPE; renaming that
        // method or changing its parameter makes every set build fail on first use.
        return instantiateSet(SqlFunctionType.class.getMethod("newSqlFunctionType",
                new Class[]{Integer.TYPE}), CLASS_RESOURCE, _locale);
    }

}
