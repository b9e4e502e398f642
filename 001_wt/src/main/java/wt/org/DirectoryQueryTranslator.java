package wt.org;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Translates an SQL-like where expression into an LDAP search filter. A term on obid, object or dn
 * instead turns the result into a base search and sets dn, service and baseSearch. Parse state
 * lives in instance fields, so one instance translates one expression at a time.
 */
public class DirectoryQueryTranslator implements Externalizable {
    private static final String RESOURCE      = "wt.org.orgResource";
    private static final String CLASSNAME     = DirectoryQueryTranslator.class.getName();
    private static final Logger logger        = LogR.getLogger(CLASSNAME);
    
    private String expression;
    private HashMap attributeMap;
    private String dn;
    private String service;
    private boolean baseSearch;
    private int whereCursor;
    private ArrayList<String> whereTokens;
    
    private static boolean VERBOSE;
    
    static final long serialVersionUID = 1;
    /**
     * This value, not serialVersionUID, is the first long on the stream. readVersion uses it to
     * pick the reader, and any value other than this or OLD_FORMAT_VERSION_UID is rejected.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = 5203680811617122135L;
    
    static {
        // When wt.org.verboseQuery is set, the class logger is forced to DEBUG so every translate
        // call logs its tokens and its filter. Any failure here aborts class initialization.
        try {
            WTProperties p = WTProperties.getLocalProperties();
            VERBOSE = p.getProperty("wt.org.verboseQuery", false);
            if (VERBOSE) {
                if (!logger.isDebugEnabled())
                    logger.setLevel(Level.DEBUG);
            }
        }
        catch (Throwable t) {
            logger.error("", t);
            throw new ExceptionInInitializerError(t);
        }
    }
    
    public void writeExternal(ObjectOutput output) throws IOException {
       // The stream holds the version long, then attributeMap, then expression, and the readers
       // rely on that order. For PDSObjectOutput only the version is written.
       output.writeLong(EXTERNALIZATION_VERSION_UID);
       if( !( output instanceof PDSObjectOutput ) ) {
           output.writeObject(attributeMap);
           output.writeObject(expression);
       }
    }
    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        readVersion( this, input, input.readLong(), false, false );
    }
    protected boolean readVersion(DirectoryQueryTranslator thisObject, final ObjectInput input, final long classVersionID, final boolean omitSuperClass, boolean doSetup) throws IOException, ClassNotFoundException {  
    boolean _exStaTmp = true;
    // Older streams go through readOldVersion. When they came from PDS storage, a rewrite is
    // requested so the blob is stored again in the current layout.
    if( classVersionID == EXTERNALIZATION_VERSION_UID ) return readVersion957977401221134810L( input, classVersionID, doSetup );
    _exStaTmp = readOldVersion( input, classVersionID, omitSuperClass, doSetup );
    if( input instanceof PDSObjectInput ) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return _exStaTmp;
 }
 
    private boolean readOldVersion( ObjectInput input, final long classVersionID, final boolean omitSuperClass, boolean doSetup ) throws IOException, ClassNotFoundException {
     boolean _exStaTmp = true;
        // The old layout holds the same two objects in the same order. It reads them for any input
        // type, whereas the current reader skips them for PDS input.
        if( classVersionID == OLD_FORMAT_VERSION_UID ) {
        attributeMap = (HashMap)input.readObject();
        expression = (String)input.readObject();
        return _exStaTmp;
        }    else
              throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                                         + classVersionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
    
 

 

 /*
 *  The expression SQL expression
 */
public String getExpression() {
    return expression;
}

/*
 * The expression SQL expression
 */
public void setExpression(String exp) {
    expression = exp;
}


/*
 * The mapping between WTAttribute names to LDAP attributes names
 */
public HashMap getAttributeMap() {
    return attributeMap;
}

/*
 * The mapping between WTAttribute names to LDAP attributes names
 */
public void setAttributeMap( HashMap map) {
    attributeMap = map;
}

/*
 * Constructor: use with care.
 */
public DirectoryQueryTranslator() {    
}

/**
 * Initialize from the SQL expression and attribute map.
 * Once initialized, translate() can be called repeatedly
 * for evaluation.
 */       
public DirectoryQueryTranslator(String exp, HashMap amap) throws WTException {
    setExpression(exp);
    setAttributeMap(amap);
}
/**
 * Translate the SQL like expression to an LDAP search filter.
 * Returns null if expression is null.
 */

public String translate() throws WTException{
    if (logger.isDebugEnabled())
        logger.debug("DirectoryQueryTranslator: translate " + expression);

    // These are cleared before the null check so the getters never report a dn, service or base
    // search left over from an earlier expression.
    dn = null;
    baseSearch = false;
    service = null;
    
    if (expression == null)
        return null;   
    
    // break into tokens, save along with operator and keywords
    // like spaces and parens.
    StringTokenizer st = new StringTokenizer( expression, " \t\n\\()'<=>!&|", true);
    whereTokens = new ArrayList<String>(8);
    
    // Dumping the tokens exhausts the tokenizer, so it is rebuilt here. Both delimiter strings
    // must stay identical.
    if (logger.isDebugEnabled()) {
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            logger.debug("tokens[" + token + "]");
        }
        st = new StringTokenizer(expression, " \t\n\\()'<=>!&|", true);
    }
    
    // scan the expression, adding one "token" to the list per loop
    int extractRightParen = 0;
    int extractAnd = 0;
    int extractOr = 0;
    
    // Every delimiter comes back as its own one-character token, e.g. "a<='x'" gives a, <, =, ',
    // x, '. This loop drops whitespace, rejoins quoted literals and merges two-character
    // operators.
    while(st.hasMoreTokens()) {
        String token = st.nextToken();
        // remove spaces
        if( token.equals(" ") || token.equals("\t") || token.equals("\n") )
            continue;
        // compress any string literals.  When going through StringTokenizer
        // the string expressed as "'foo'" is broken down into "'" "foo" "'".
        // We need to compress it back to the form so we can do string matching
        // later.
        if (token.equals("'")) {
            // The literal keeps both quotes and any whitespace inside it, so 'a b' arrives as ',
            // a, space, b, ' and leaves as the single token 'a b'.
            extractRightParen = 0;
            StringBuffer sb = new StringBuffer("'");    // prefix quote
            while(st.hasMoreTokens()) {
                // A backslash is dropped and the token after it is taken as is, so \' puts a quote
                // in the literal without ending it. A backslash must not be the last token, or
                // nextToken throws NoSuchElementException.
                String token2 = st.nextToken();
                
                // deal with escapes by removing the '\' -- just include the next token
                if (token2.equals("\\")) {
                    // consume next token and put it on the string
                    sb.append(st.nextToken());
                    continue;
                }
                
                // append this even if it is quote at the end, since 
                // we want the string to contain 2 or more quotes, and
                // not the delimiting quotes
                sb.append(token2);  
                // A quote ends the literal only when it is followed directly by ')', '|', '&',
                // whitespace or the end of input. Any other token is taken into the literal and
                // scanning continues.
                if (!token2.equals("'")) {
                    continue;
                }
                
                // bail if there it is the last token
                if (!st.hasMoreTokens())
                    break;
                
                // A quote char was found, is it followed by ')', '|' or '&'?
                token2 = st.nextToken();

                // whitespace after the quote also ends the literal
                if (token2.equals(" ") || token2.equals("\t") || token2.equals("\n"))
                    break;

                // The separator consumed by this look-ahead is recorded in a flag and put back
                // after the literal below.
                if (token2.equals(")")) {
                    // yes, done
                    extractRightParen = 1;
                    break;
                }
                
                if (token2.equals("|")) {
                    // yes, done
                    extractOr = 1;
                    break;
                }
                
                if (token2.equals("&")) {
                    // yes, done
                    extractAnd = 1;
                    break;
                }
                sb.append(token2);  // add it to the string                
            }
            whereTokens.add(sb.toString());
            // Separators swallowed by the look-ahead are re-added after the literal. While
            // extractRightParen is set, '|' and '&' are emitted as ")", the operator, "(".
            if (extractRightParen != 0) {
                whereTokens.add(")");
            }
            if (extractOr != 0) {
                // need to close conditions next
                if (extractRightParen != 0)
                    // must close existing ( 
                    whereTokens.add(")");
                whereTokens.add("|");
                if (extractRightParen != 0)
                    // reopen it again
                    whereTokens.add("(");
             
                extractOr = 0;
            }
            if (extractAnd != 0) {
                // need to close conditions next
                if (extractRightParen != 0)
                    // must close existing ( 
                    whereTokens.add(")");
                whereTokens.add("&");
                if (extractRightParen != 0)
                    // reopen it again
                    whereTokens.add("(");
             
                extractAnd = 0;
            }  
        }
        else if (token.equals("!")) {            
            // this could be the != or exclamation suffixed to attribute name
            if (!st.hasMoreTokens()) {
                // error, ! must be relational op or suffixed to attr name            
                throw new OrganizationServicesException( null, RESOURCE, "29", new Object[] { expression });
            }
            // "!=" becomes one token. Otherwise "!" stands alone as a negation prefix for
            // translateTerm.
            String t1 = st.nextToken();    // read "=" if relational op
            if (t1.equals("="))  {  // handle != as operator and consume one token
                whereTokens.add("!=");
            }
            else {
                whereTokens.add("!"); // this "!" suffixed to attribute names

                // The token read ahead is added as is, without quote handling. A quoted value
                // directly after a single-character operator is therefore not rejoined; whitespace
                // in between lets the main loop rejoin it.
                if (!t1.equals(" ") && !t1.equals("\t") && !t1.equals("\n")) {
                    whereTokens.add( t1 );
                }
            }
        }
        else if (token.equals("<")) {
            if (!st.hasMoreTokens()) {
                // error, < must be relational op
                throw new OrganizationServicesException( null, RESOURCE, "29", new Object[] { expression });
            }
            String t1 = st.nextToken();   // read "=" or ">" if relational op
            if (t1.equals("=")) { // handle <=
                whereTokens.add("<=");
            }
            else if (t1.equals(">")) { // handle <>
                // "<>" is accepted as a synonym for "!=".
                whereTokens.add("!=");
            }
            else {
                whereTokens.add("<");
                // Same look-ahead rule as for '!'.
                if (!t1.equals(" ") && !t1.equals("\t") && !t1.equals("\n")) {
                    whereTokens.add( t1 );
                }
            }   
        }
        else if (token.equals(">")) {
            if (!st.hasMoreTokens()) {
                // error, > must be relational op
                throw new OrganizationServicesException( null, RESOURCE, "29", new Object[] { expression });
            }
            String t1 = st.nextToken();   // read "=" if relational op
            if (t1.equals("=")) {        // handle >=
                whereTokens.add(">=");
            }
            else {
                whereTokens.add(">");
                if (!t1.equals(" ") && !t1.equals("\t") && !t1.equals("\n")) {
                    whereTokens.add( t1 );
                }
            }   
        }
        else // it is a legal token
            whereTokens.add(token);
    }
    // Parsing starts at the first token. translateWhereClause and translateTerm both advance this
    // shared cursor.
    whereCursor = 0;
    
    // check for trivial empty expression
    if( whereTokens.size() == 2 &&  ((String)whereTokens.get(0)).equals( "(" ) ) {
        // Only the exact token list "(", ")" takes this path. Returning "" tells the caller to
        // apply no filter, unlike null, which means there was no expression.
        if( ((String)whereTokens.get(1)).equals( ")" ) ) {
            // the empty string implies no filtering should be implemented
            return "";
        }
    }
    
    if (logger.isDebugEnabled()) {
        logger.debug("----whereToken Contents");
        for (int i = 0; i < whereTokens.size(); i++) {
            logger.debug("------Token:" + whereTokens.get(i));
        }
    }
    
    // translate the SQL expression
    String searchExp = translateWhereClause();

    // check for extra tokens
    if (whereCursor < whereTokens.size()) { 
        // error, there are more token we do not understand
        throw new OrganizationServicesException( null, RESOURCE, "29",
                                                                                    new Object[] { expression });
    }

    // Reaching here means every token was consumed. translateWhereClause stops at an unmatched
    // ')', and the check above rejects it.
    if (logger.isDebugEnabled()) 
        logger.debug("DirectoryQueryTranslator: search filter: " + searchExp);
    
    return searchExp;
}

/**
 * Valid only after translate. It is true when a dn, object or obid term was found, and getDn and
 * getService then name the entry to read.
 */
public boolean isBaseSearch() {
    return baseSearch;
}

public String getService() {
    return service;
}

public String getDn() {
    return dn;
}

private boolean readVersion957977401221134810L( ObjectInput input, final long classVersionID, boolean doSetup ) throws IOException, ClassNotFoundException {
    // Mirror of writeExternal. PDS input carries only the version, so both fields keep their
    // current values.
    if( !( input instanceof PDSObjectInput ) ) {
    attributeMap = (HashMap)input.readObject();
    expression = (String)input.readObject();
    }
    return true;
}
/////////////////////////////////////  Internal //////////////////////////////////////

// translate: WhereClause + Term { AndOrOp WhereClause + Term }           
private String translateWhereClause() throws WTException {

    // parse and translate left side
    ArrayList list = new ArrayList(16);

    // '&' binds tighter than '|'. Each '&' folds the next term into the last list entry, each '|'
    // starts a new entry, and the entries are ORed at the end. E.g. a='x' | b='y' & c='z' gives
    // (|(a=x)(&(b=y)(c=z))) when escaping leaves the values unchanged.
    String q = translateTerm();
    
    if (isBaseSearch() && list.size() > 0) {
        throw new OrganizationServicesException(null, RESOURCE, "29", new Object[] { expression });
    }
    
    list.add(q);
    while(whereCursor < whereTokens.size()) {
        // An operator is consumed before each further term. A ')' here ends a nested clause and is
        // put back for translateTerm to match.
        String op = (String)whereTokens.get(whereCursor++);
        
        if (op.equals(")")) {
            // End of sub expression, return the result so far
            whereCursor--;  // undo consumption of token.
            break;
        }

        // parse and translate right side
        String r = translateTerm();
        
        // A dn, object or obid term must stand alone. Once either side has set baseSearch, any
        // second term in the clause is rejected.
        if (isBaseSearch() && list.size() > 0) {
            throw new OrganizationServicesException(null, RESOURCE, "29", new Object[] { expression });
        }
        
        if (op.equalsIgnoreCase("&") ) {        
            // Combine l & r by moving actual string print of WTFilterExpression
            // value to the left side of expression and then appending additional conditions.
            
            int ix = list.size() - 1;
            String last = (String)list.get(ix);
            list.remove(ix);
            //   
            // Combine l & r
            // move actual string print of WTFilterExpression to the left side of the 
            // operator and then appending additional conditions.
            //
            if (last.startsWith("(&")) {
                // An existing AND is reopened instead of nested, so (&(a=x)(b=y)) & (c=z) becomes
                // (&(a=x)(b=y)(c=z)).
                q = last.substring(0, last.length()-1) + r + ")";
            } 
            else 
                q = "(&" + last + r + ")";
            
            list.add(q);
        }
        else if (op.equalsIgnoreCase("|")) {
            // Combine l | r, multiple terms concat together
            list.add(r);
        }
        else {
            // Two terms joined by anything other than '&' or '|' are rejected.
            throw new OrganizationServicesException( null, RESOURCE, "29", new Object[] { expression });
        }
    }
    
    // Combine hits if there is more than one component.
    StringBuffer sb;
    int s = list.size();
    // The list always holds at least the first term, and a single term is returned without an OR
    // wrapper.
    if (s < 2) {
        return (String) list.get(s-1);  // just return the one term
    }
     
    sb = new StringBuffer(128);
    int ix = 0;
    for (int i=0; i<s; i++) {
        sb.append( list.get(i) );
    }
    
    if (s > 1) {
        StringBuffer result = new StringBuffer();
        result.append("(|");
        result.append(sb.toString());
        result.append(")");
        return result.toString();
    } 
    return sb.toString();
}

// Parse one term of a Where Clause
// UserName = 'Val1' 
private String translateTerm() throws WTException {
    try {
        // Get the left side
        if (whereCursor < whereTokens.size()) {
            String ftoken = (String)whereTokens.get(whereCursor++);
            String v;
            // A parenthesized group is translated recursively and must be closed by ')'. Redundant
            // outer parentheses are then trimmed.
            if( ftoken.equals( "(" ) ) { 
                ftoken = translateWhereClause();

                //  the sub expression must be closed by a right parenthesis
                if( whereCursor < whereTokens.size() 
                    && ((String)whereTokens.get(whereCursor++)).equals( ")" ) ) {
                    // count the number of extra '(' leading the term
                    int numExtraParens = 0;
                    int length = ftoken.length();
                    while( ftoken.charAt(numExtraParens) == '(')
                    {
                        // length ends just past the trailing parentheses to keep. For "(((a=b)))"
                        // there are 3 leading, length drops from 9 to 6, and substring(2, 7) keeps
                        // one pair. This assumes as many ')' close the string as '(' open it.
                        numExtraParens++;
                        length--;    
                    }                   
                    if (numExtraParens < 2) {
                        return ftoken;  // no extra parens
                    }
                    // strip off surplus parens, e.g.  "(((a=b)))"  returns "(a=b)"
                    return ftoken.substring(numExtraParens-1, length+1);   
                }
                else {
                    // an expression in parenthesis with unbalanced parentheses
                   throw new OrganizationServicesException( null, RESOURCE, 
                                                        "29", new Object[] { expression });
                }
            }
            else if( ftoken.equals( ")" ) ) {
                // Incomplete expression
                throw new OrganizationServicesException( null, RESOURCE, 
                                                        "29", new Object[] { expression });
             }
            
            // handle ! prefix
            if( ftoken.equals("!") ) {  
                // The prefix applies only to the next term, which may be a parenthesized group.
                // Its result is wrapped in "(!...)".
                String sub = translateTerm();   // handles balanced parens
                return "(!" + sub + ")";
            }
            
            // Later comparisons use the mapped name. Unmapped names pass through, attributeMap
            // must not be null, and mapping obid, object or dn to another name stops the special
            // cases below from matching.
            ftoken = translateIdentifier( ftoken );    // map user names to LDAP

            String op;
            String value;
            if (whereCursor < whereTokens.size()) {
                // Get the operator
                op = (String)whereTokens.get(whereCursor++);
                // An attribute name directly followed by ')' is returned bare, with no operator or
                // value.
                if( op.equals( ")" ) ) {
                    whereCursor--;
                    return ftoken;
                }
                // Get the value side
                if( whereCursor < whereTokens.size() )
                    value = (String)whereTokens.get( whereCursor++ );
                else 
                    // Incomplete expression
                    throw new OrganizationServicesException( null, RESOURCE, 
                                                        "29", new Object[] { expression });

                // convert value strings to Strings with quotes removed
                if( value.startsWith("'") && value.endsWith("'") ) {
                    // remove beginning and ending quotes
                    if( value.length() < 2 )
                        throw new OrganizationServicesException( null, RESOURCE, 
                                                        "29", new Object[] { expression });                    
                    // Quotes are stripped only when both ends are quotes. A lone quote or an empty
                    // literal '' is rejected.
                    value = value.substring(1, value.length() - 1);
                    if( value.length() < 1 )
                        throw new OrganizationServicesException( null, RESOURCE, 
                                                        "29", new Object[] { expression });

                }
            }
            else {   // always requires attribute op value
                // badly formed expression
                throw new OrganizationServicesException( null, RESOURCE, 
                                                                            "29", new Object[] { expression });
            }

            // The value has the form <dn>:<key>@<domain>, split at the last '@' and then at the
            // last ':'. E.g. ou=a,o=b:7@d reads the entry ou=a,o=b through the adapter returned
            // for domain d.
            if( ftoken.equalsIgnoreCase( "obid" ) ) {
                // find the dn of the LDAP object
                if( !op.equals("=") )
                    throw new OrganizationServicesException( null, RESOURCE, 
                                                            "29", new Object[] { expression });

                // try to find tag suffix in value to indicate the desired ldap service
                int i = value.lastIndexOf( '@' );
                if( i == -1 )
                    throw new OrganizationServicesException( null, RESOURCE, 
                                                            "29", new Object[] { expression } );
                service = DirContext.getJNDIAdapterForDomain( value.substring( i + 1 ).trim() );
                
                String dnStr = value.substring(0, i).trim();

                // trim off the key because for base searches (search scope = zero), 
                // there is no one-level or wholesale search of the naming context.
                i = dnStr.lastIndexOf( ':' );
                if( i == -1 )
                    throw new OrganizationServicesException( null, RESOURCE, 
                                                            "29", new Object[] { expression } );
                dn = dnStr.substring( 0, i ).trim();
                baseSearch =  true;
                return "(objectClass=*)";  // any thing will work as a filter for base search.                                                                    
            }
            
            // These values are used as a dn verbatim and are not filter-escaped. The service is
            // whatever getJNDIAdapterForDN returns for that dn.
            if( ftoken.equalsIgnoreCase( "object" ) || ftoken.equalsIgnoreCase( "dn" ) ) {
                // find the dn of the LDAP object
                if( !op.equals("=") )
                    throw new OrganizationServicesException( null, RESOURCE, 
                                                            "29", new Object[] { expression });
                       
                this.dn = value;
                service = DirContext.getJNDIAdapterForDN(this.dn);
                baseSearch =  true;
                return "(objectClass=*)";  // any thing will work as a filter for base search.                                    
            }
            
            // escape special filter characters in the value
            value = FederationUtilities.escapeFilter(value);
            
            // Form expression query given operator
            if (op.equals("=")) {
                // LDAP filters have no strict '<' or '>', so each comparison is built from '=',
                // '<=', '>=' and '!'.
                v = "(" + ftoken +"=" + value + ")";
            } else if (op.equals("!=")) {
                v = "(!(" + ftoken + "=" + value + "))";
            } else if (op.equals("<")) {
                v = "(!(" + ftoken + ">=" + value + "))";
            } else if (op.equals("<=")) {
                v = "(" + ftoken + "<=" + value + ")";
            } else if (op.equals(">")) {
                v = "(!(" + ftoken + "<=" + value + "))";
            } else if (op.equals(">=")) {
                v = "(" + ftoken + ">=" + value + ")";
            } 
            else {
                throw new OrganizationServicesException( null, RESOURCE, 
                                                        "29", new Object[] { expression });
               
            }
            return v;
        } 
        else {
                // error, no left term
                throw new OrganizationServicesException( null, RESOURCE, 
                                                        "29", new Object[] { expression });
        }
    }
    catch (Exception ex) {
        // WTExceptions pass through unchanged. Anything else, such as a NullPointerException from
        // a missing attributeMap, is wrapped in a WTException.
        if (ex instanceof WTException)
            throw (WTException)ex;
        
        throw new WTException(ex);
    }
}  

/**
 * Translate a WTPrincipal attribute to an ldap attribute name
 */
private String translateIdentifier( String attr )   {
    // Names missing from the map are used unchanged as LDAP attribute names.
    String out = (String) attributeMap.get( attr );
    if( out == null ) out = attr;
    return out;
}
}
