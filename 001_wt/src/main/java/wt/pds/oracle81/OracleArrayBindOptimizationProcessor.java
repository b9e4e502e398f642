package wt.pds.oracle81;

import wt.dataservice.DSProperties;
import wt.fc.TableOfDate;
import wt.fc.TableOfNumber;
import wt.fc.TableOfVarchar2;
import wt.introspection.WTIntrospector;
import wt.pds.ArrayBindOptimizationProcessor;
import wt.pds.QueryContext;
import wt.pds.StatementParameterFactory;
import wt.pom.DBProperties;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Oracle implementation of the array bind optimization processor interface.
 * This implementation is designed to exploit the table of basic Oracle data types
 * and create the pl/sql collections associated with those types.
 */
public class OracleArrayBindOptimizationProcessor implements ArrayBindOptimizationProcessor
{
    //Various static variables for array types
    private static final StatementParameterFactory FACTORY = StatementParameterFactory.getInstance();
    private static final String VARCHAR2_TABLE_TYPE;
    private static final String NUMBER_TABLE_TYPE;
    private static final String DATE_TABLE_TYPE;


    //Get the array type names for the different kinds of arrays supported
    static
    {
        try{
            VARCHAR2_TABLE_TYPE = (String)WTIntrospector.getClassInfo(TableOfVarchar2.class).getValue(
                    "ObjectName" );
            NUMBER_TABLE_TYPE = (String)WTIntrospector.getClassInfo(TableOfNumber.class).getValue(
                    "ObjectName" );
            DATE_TABLE_TYPE = (String)WTIntrospector.getClassInfo(TableOfDate.class).getValue(
                    "ObjectName" );
        }
        catch (WTException e){
            // A lookup failure here leaves the class unusable, so every later use fails with
            // NoClassDefFoundError rather than binding against a null type name.
            throw new ExceptionInInitializerError( e );
        }
    }

    public String getExpression( Object[] objects, Type type, QueryContext queryContext )
        throws WTException
    {
        // Any type other than TIMESTAMP, STRING or NUMBER maps to null, which would be written
        // into the cast as the literal "null".
        String arrayType = getType( type );
        //Determine the card hint
        int arrayCardinalityHintValue = DBProperties.getArrayCardinalityHintValue( objects.length, arrayType );


        StringBuilder builder = new StringBuilder();
        // The alias wtot must match the name inside the CARDINALITY hint, or the optimizer ignores
        // the hint. The single "?" is the whole collection, bound by getBindParameter with the
        // same type.
        builder.append("SELECT /*+ CARDINALITY(wtot ").
                append(arrayCardinalityHintValue).append(") */ * ").
                append("FROM TABLE(cast(").
                append('?').append(" as ").
                append(DSProperties.DB_SCHEMA_USER.toUpperCase()).append(".").append(arrayType).append(")) wtot");
        //Only restrict the selection to non-null values when no null or empty value is bound.
        builder.append(" WHERE (ROWNUM > 0)");
        boolean nullValueFound = false;
        for(int i = 0;i < objects.length;i++){
            // An empty string counts as null because Oracle stores an empty VARCHAR2 as NULL, so
            // filtering NULLs would also drop bound empty strings.
            if(objects[i] == null || objects[i].equals("")){
                nullValueFound = true;
                break;
            }
        }
        if(!nullValueFound){
            builder.append(" AND (column_value IS NOT NULL)");
        }

        return builder.toString();
    }

    public Object getBindParameter( Object[] objects, Type type)
        throws WTException
    {
        Object bindParameter = null;
        try
        {
            // The name passed must be the same collection type used in getExpression, so both go
            // through getType.
            bindParameter = FACTORY.newArrayStatementParameter(getType( type ), objects );
        }
        catch ( WTPropertyVetoException e )
        {
            // The veto exception is wrapped so callers only deal with WTException.
            throw new WTException( e );
        }
        return bindParameter;
    }

    /**
     * This method gets the name of the Oracle collection type that should be associated with the java type.
     * @param type the java type of the bound values
     * @return The name of the Oracle type that will be used to map the java type when populating the cardinality
     * hint.
     */
    private String getType( Type type)
    {
        String retType = null;

        if( type == Type.TIMESTAMP )
        {
            retType = DATE_TABLE_TYPE;
        }
        else if( type == Type.STRING )
        {
            retType = VARCHAR2_TABLE_TYPE;
        }
        else if( type == Type.NUMBER )
        {
            retType = NUMBER_TABLE_TYPE;
        }
        return retType;
    }
}
