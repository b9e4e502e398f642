package wt.pds.subStringIndex;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.query.ColumnExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.ExternalTableExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.RelationalExpression;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.TableColumn;
import wt.util.CaseKind;
import wt.util.WTException;

/**
 * The class handles the search for a specified substring pattern.
 * A substring pattern is processed into a number of substring tokens.
 * The class provides a method to append substring token for generating a SQL statement.<br>
 * In substring pattern, '%' means an atring of zero or more characters.
 * '_' means an arbitrary single character.
 * Substring pattern is separated into substring tokens by '_' or '%'.<br>
 * 
 * For example: SQL LIKE clause expression, '%abc%', 'a%b', 'a_%b' and 'ab\_abc\_\_',
 * can be broken into below substring tokens:
 * <ul>
 *   <li>'%abc%' is broken into 'abc' and zero or more characters to the end.</li>
 *   <li>'a%b' is broken into 'a', and a string of zero or more characters, and 'b'</li>
 *   <li>'a_%b' is broken into 'a', a character, and a string of zero or more characters, and 'b'</li>
 *   <li>'ab\_abc\_\_' is a single token 'ab_abc__'</li>
 * </ul><br>
 * If a substring length is greater than specified index length, it is broken into multiple sub substring tokens.
 * For example, if index length is 4, substring 'abcdefghij' is broken into 'abcd', 'efgh' and 'ij'.
 * @see SubStringIndexInfo
 * @see SubStringIndexInfo#getIndexLength()
 * 
 */
public class QueryHelper {

	public static final String LOGGER_NAME = "wt.pds.subStringIndex.query";
	private static final Logger LOGGER = LogR.getLogger( LOGGER_NAME );

	/*
	 * The prefix for FROM alias in generated SQL.
	 */
	private static final String ALIAS_PREFIX = "A";

	/**
	 * Appends Query Specification for the specified substring pattern.
	 * @param info		SubStringIndexInfo
	 * @param pattern	Search substring pattern
	 * @param selectFlag	true - select id column.
	 * @param allowOtherJoin	true - allow an additional join
	 * @param caseSensitive	true - case sensitive search
	 * @param spec			QuerySpec to append criteria
	 * @return	true if other criteria are needed
	 * @throws WTException	if an error occurs.
	 */
	public static boolean appendSubStringCriteria( SubStringIndexInfo info, String pattern, boolean selectFlag, boolean allowOtherJoin,
			boolean caseSensitive, QuerySpec spec ) throws WTException {
		boolean caseConvert = false;
		boolean needOtherCriteria = false;
		final String indexTableName = info.getIndexTableName();
		final int indexLength = info.getIndexLength();

		ArrayList matchInfoList = new ArrayList();
		ArrayList subStringList = new ArrayList();

		String stringPattern = pattern;

		if(caseSensitive) {
			//check if case conversion is necessary.
			if(!info.isCaseSensitive()) {
				stringPattern = CaseKind.LOWER.toString().equals( info.getStringCase() ) ? pattern.toLowerCase() : pattern.toUpperCase();
				caseConvert = true;
			}
		}
		else {
			//convert substring pattern to UPPER case or LOWER case according to configuration.
			if( CaseKind.LOWER.toString().equals( info.getStringCase() ) ) {
				stringPattern = pattern.toLowerCase();
			}
			else {
				stringPattern = pattern.toUpperCase();
			}
		}
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug( "appendSubStringCriteria(): caseSensitive=" + caseSensitive + " effectivePattern=" + stringPattern + " caseMismatch=" + caseConvert + " joinLimit=" + info.getJoinLimit() );
		}

		parsePattern( stringPattern, matchInfoList, subStringList );

		int where1Count = spec.getFromClause().getCount() ;

		// parsePattern always adds at least one MatchInfo, and the list has one more entry than
		// the token list when the pattern ends in '%' or '_', so the last entry describes what
		// trails the final token.
		MatchInfo lastMatchInfo = (MatchInfo)matchInfoList.get( matchInfoList.size()-1 );

		// A trailing pure '%' puts no limit on the value's length, so no length check is needed;
		// any other trailing shape needs an extra join that checks LENGTH(value).
		if( lastMatchInfo.minimum == 0 && lastMatchInfo.unlimited ) {
			lastMatchInfo = null;
		}
		else if(!allowOtherJoin) {	//other joins are not allowed
			needOtherCriteria = true;
			lastMatchInfo = null;
		}

		AppendInfo appendInfo = null;

		String current_from_alias = null;
		int currentMinPosition = 0;	//first substring token's position is 0.
		int joinCount = 0;

		boolean joinLimitExceeded = false;

		final int subStringCount = subStringList.size();

		for( int i=0; i < subStringCount; i++ ) {
			final String subString = (String)subStringList.get( i );
			final MatchInfo matchInfo = (MatchInfo)matchInfoList.get( i );

			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug( "appendSubStringCriteria(): matchInfo=" + matchInfo + " subString=" + subString + " joinCount=" + joinCount );
			}

			// Only the final token gets lastMatchInfo, so the length check is added once, after
			// the last token's position is known.
			appendInfo = append( matchInfo, subString, indexTableName, indexLength, currentMinPosition, current_from_alias, null,
					-1, ( i+1 < subStringCount ? null : lastMatchInfo ), joinCount, info.getJoinLimit(), spec );

			current_from_alias = appendInfo.lastFromAlias;

			joinCount = appendInfo.totalJoinCount;
			if( joinCount > info.getJoinLimit() ) {
				joinLimitExceeded = true;
				break;
			}

			// Each token's chunks are stored in steps of indexLength, so the next token starts at
			// least past the final chunk; for indexLength 4, 'abcdefghij' leaves 10 % 4 = 2, and
			// 'abcd' leaves 0, which means a full chunk of 4.
			currentMinPosition = subString.length() % indexLength;	//next substring token's minimum position;
			if( currentMinPosition == 0 ) {
				currentMinPosition = indexLength;
			}
		}

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug( "appendSubStringCriteria(): pattern=" + pattern + " joinLimitExceeded=" + joinLimitExceeded + " caseMismatch=" + caseConvert );
		}
		// When the join limit cuts the chain short, or the index holds one case but the search
		// must match exact case, the chunks alone can over-match, so the full value is compared
		// with LIKE on the original pattern.
		if( joinLimitExceeded || caseConvert) {
			if( allowOtherJoin ) {
				//1. append external table 'table'.
				int where2Count = spec.appendFrom( new ExternalTableExpression( indexTableName ) );
				// 2. set alias
				String this_from_alias = ALIAS_PREFIX + where2Count;
				CompositeWhereExpression joinWhere = new CompositeWhereExpression( LogicalOperator.AND );

				//3. append WHERE clause for id, pos, value
				// 3.1 id
				TableColumn thisID = new TableColumn( this_from_alias, "id" );
				// current_from_alias is the last table joined by append, which may be null if no
				// token was processed at all.
				if( current_from_alias != null ) {
					TableColumn lastID = new TableColumn( current_from_alias, "id" );
					joinWhere.append( new SearchCondition( thisID, "=", lastID ) );
				}

				//3.2 pos
				TableColumn posCol = new TableColumn( this_from_alias, "pos" );
				// Only the row at pos 0 is compared with LIKE, so one row per id holds the value
				// from its first character.
				joinWhere.append( new SearchCondition( posCol, "=", new ConstantExpression( Integer.valueOf( 0 ) ) ) );

				//3.3 value
				final TableColumn valueCol = new TableColumn( this_from_alias, "value" );
				ConstantExpression whereCon = new ConstantExpression( caseSensitive ? pattern : pattern.toUpperCase() );
				whereCon.setUseEscape(true);
				joinWhere.append( new SearchCondition( caseSensitive ? (ColumnExpression)valueCol : SQLFunction.newSQLFunction( "UPPER", valueCol ), "LIKE", whereCon ) );

				// connect with AND
				if( spec.getConditionCount()>0 ) {
					spec.appendAnd();
				}
				spec.appendWhere( joinWhere, joinWhere.getFromIndicies() );
			}
			else {
				needOtherCriteria = true;
			}
		}

		if( selectFlag ) {
			//Add SELECT clause
			spec.appendSelect( new TableColumn( ALIAS_PREFIX + where1Count, "id" ), false );
		}

		return needOtherCriteria;
	}

	/*
	 * Parse the specified substring pattern.
	 * The method will return 2 lists:
	 * <ul>
	 *   <li>substring token list. Token string is separated by '_' or '%'.</li>
	 *   <li>match information list. Match information has 2 properties: </li>
	 *   <ul>
	 *     <li>minimum - the minimum length the substring token can match.</li>
	 *     <li>unlimited - the substring can match mutible character or not.</li>
	 *   </ul>
	 * </ul>
	 */
	private static void parsePattern( String pattern, List matchInfoList, List substringList ) {
		boolean first = true;
		int minimum = 0;
		boolean unlimited = false;
		boolean escapeFlag = false;

		StringBuilder buffer = new StringBuilder();

		final int length = pattern.length();
		for( int i=0; i<length; i++ ) {
			final char c = pattern.charAt( i );

			// While first is set, leading '%' and '_' only build up the MatchInfo for the next
			// token; '_' adds one to the minimum and '%' makes it unlimited.
			if( first ) {
				if( c == '%' ) {	//unlimited pattern
					unlimited = true;
					continue;
				}
				else if( c == '_' ) {
					minimum += 1;
					continue;
				}

				first = false;

				// This MatchInfo belongs to the token that starts with c, so matchInfoList gets an
				// entry before substringList gets the token.
				matchInfoList.add( new MatchInfo( minimum, unlimited ) );

				minimum = 0;
				unlimited = false;

				//fall through
			}

			if( escapeFlag ) {	//previous is escape char '\'.
				//only '%', '_' and '\' can be escaped.
				if( c != '%' && c != '_' && c != '\\' ) {
					buffer.append( '\\' );
				}

				//append escaped char
				buffer.append( c );

				escapeFlag = false;
				continue;
			}

			if( c == '%' || c == '_' ) {
				// The token may be empty, as in 'a%%b' or 'a_%b', where consecutive wildcards add
				// an empty token between them.
				substringList.add( buffer.toString() );
				//reset
				buffer = new StringBuilder();
				first = true;

				if( c == '%' ) {
					unlimited = true;
				}
				else {
					minimum += 1;	// '_'
				}
			}
			else if( c != '\\' ) {
				buffer.append( c );
			}
			else {	//escape char found.
				escapeFlag = true;
			}
		}

		//check match information for last substring token
		if( first ) {
			//'_' or '%' found
			matchInfoList.add( new MatchInfo( minimum, unlimited ) );
		}
		else {
			//Check body
			if( escapeFlag ) {	//last char is '\', which was not escaped.
				// A dangling backslash at the end is kept as a literal character.
				buffer.append( '\\' );
			}

			substringList.add( buffer.toString() );
			// A pattern that ends in a plain character must end where the last token ends: minimum
			// 0 and not unlimited.
			matchInfoList.add( new MatchInfo( 0, false ) );
		}

		if( LOGGER.isDebugEnabled() ) {
			LOGGER.debug( "parsePattern(): pattern=" +pattern + " matches=" + matchInfoList + " subStrings=" + substringList );
		}
	}

	/*
	 * Generate SQL SELECT statement fragment for the specified condition, search substring token, and the position.
	 */
	private static AppendInfo append( MatchInfo matchInfo, String subString, String indexTableName, int indexLength,
			int currentMinPosition, String join_with_from_alias, ColumnExpression joinCol, int whereIndex,
			MatchInfo lastMatchInfo, int joinCount, int joinLimit, QuerySpec spec ) throws QueryException {
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug( "append(): subString=" + subString + " matches=" + matchInfo + " currentMinPosition=" + currentMinPosition + " join=" +
					joinCol + " lastMatch" + lastMatchInfo );
		}
		final int length = subString.length();
		// Ceiling division: length 10 with indexLength 4 gives 3 chunks; an empty token gives 0
		// chunks, so it adds no table.
		final int indexCount = ( length / indexLength) + ( length % indexLength == 0 ? 0 : 1 );

		//subString is broken into multiple tokens, which will be joined.
		ColumnExpression joinWith = null;
		int currentIndex = 0;
		int distance = 0;
		CompositeWhereExpression joinWhere = new CompositeWhereExpression( LogicalOperator.AND );
		String this_from_alias = join_with_from_alias;

		// joinCount is incremented before each table; if it passes joinLimit the loop stops early
		// and the caller sees the exceeded count.
		for( ; currentIndex < indexCount && ( ++joinCount <= joinLimit ); currentIndex++ ) {
			//append external table 'table'.
			int where_count = spec.appendFrom( new ExternalTableExpression( indexTableName ) );
			// set alias
			this_from_alias = ALIAS_PREFIX + where_count;

			if( currentIndex==0 ) {	//first table in generated SELECT statement.
				//add Join condition, VALUE, and pos criteria.
				if( joinCol != null ) {
					joinWhere.append( new SearchCondition( joinCol, "=", new TableColumn( this_from_alias, "id" ) ), new int[] { whereIndex } );
				}
				else if( join_with_from_alias != null ) {
					//Other cooditions was processed.
					joinWhere.append( new SearchCondition( new TableColumn( join_with_from_alias, "id" ), "=", new TableColumn( this_from_alias, "id" ) ) );
				}
				
				///add VALUE and pos criteria
				joinWith = new TableColumn( this_from_alias, "id" );

				//STRINGINFO(pos) = previous token or 0 (minimum)
				ColumnExpression posCol = new TableColumn( this_from_alias, "pos" );
				
				final int value = currentMinPosition + matchInfo.minimum;
				RelationalExpression start_pos = null;
				if( join_with_from_alias == null ) {	//first token
					// A first token that may start anywhere (leading '%' and no '_') needs no pos
					// condition, since pos >= 0 always holds.
					if( value > 0 || !matchInfo.unlimited) {
						//0 is omitted.
						start_pos = new ConstantExpression( Integer.valueOf( value ) );
					}
				}
				else {
					ColumnExpression previous_pos = new TableColumn( join_with_from_alias, "pos" );
					if( value == 0 ) {
						start_pos = previous_pos;
					}
					else {
						// For a pattern like 'ab_cd' with indexLength 4, the next token starts at
						// previous pos plus 2 from 'ab' plus 1 for '_', so pos >= or = previous
						// pos + 3.
						start_pos = SQLFunction.newSQLFunction( "ADD", previous_pos, new ConstantExpression( Integer.valueOf( value ) ) );
					}
				}
				//(pos = ? ) or  (pos >= ? )
				if( start_pos != null ) {
					joinWhere.append( new SearchCondition( posCol, matchInfo.unlimited ? ">=" : "=", start_pos ) );
				}

				//set current pos_col
				joinCol = posCol;
			}
			else {	//currentIndex > 0
				//id = (join_with)
				TableColumn thisID = new TableColumn( this_from_alias, "id" );
				joinWhere.append( new SearchCondition( thisID, "=", joinWith ) );
				joinWith = thisID;

				//pos = (previous_pos + indexLength)
				ColumnExpression posCol = new TableColumn( this_from_alias, "pos" );
				// Later chunks of one token must be adjacent, so each one sits exactly indexLength
				// after the one before it.
				joinWhere.append( new SearchCondition( posCol, "=", SQLFunction.newSQLFunction( "ADD", joinCol, new ConstantExpression( Integer.valueOf( indexLength ) ) ) ) );
				joinCol = posCol;
			}

			//string token for this table, pos
			String strToken = null;
			if( indexCount==1 ) {
				strToken = subString;
			}
			else {	//break subString token
				int offset = currentIndex*indexLength;
				int maximum = offset + indexLength;

				if( maximum < subString.length() ) {
					strToken = subString.substring( offset, offset + indexLength );
				}
				else {	//last one
					strToken = subString.substring( offset );
				}
			}
			distance = strToken.length();

			//4. add ssN = token condition
			String valueColName = "ss" + distance;
			TableColumn valueCol = new TableColumn( this_from_alias, valueColName );
			joinWhere.append( new SearchCondition( valueCol, "=", new ConstantExpression( getSubStringConstant( strToken, distance ) ) ) );
		}

		//search table(s)
		if( lastMatchInfo != null && joinCount <= joinLimit ) {
			//append external table 'table'.
			int where_count = spec.appendFrom( new ExternalTableExpression( indexTableName ) );
			// set alias
			this_from_alias = ALIAS_PREFIX + where_count;

			//id = (join with id)
			TableColumn thisID = new TableColumn( this_from_alias, "id" );
			joinWhere.append( new SearchCondition( thisID, "=", joinWith ) );
			joinWith = thisID;

			//pos = 0
			ColumnExpression posCol = new TableColumn( this_from_alias, "pos" );
			joinWhere.append( new SearchCondition( posCol, "=", new ConstantExpression( Integer.valueOf( 0 ) ) ) );

			//LENGTH(value) compared with the last token's pos plus its length and the trailing minimum
			final int minLength = lastMatchInfo.minimum + distance;
			ColumnExpression valueCol = new TableColumn( this_from_alias, "value" );
			ColumnExpression next_pos = SQLFunction.newSQLFunction( "ADD", joinCol, new ConstantExpression( Integer.valueOf( minLength ) ) );
			joinWhere.append( new SearchCondition( SQLFunction.newSQLFunction( "LENGTH", valueCol ),
					lastMatchInfo.unlimited ? ">=" : "=",
							next_pos ) );
		}	//end search table(s) criteria(s).

		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("append(): where=" + joinWhere );
		}
		if( joinWhere.getComponentCount()>0 ) {
			// AND is added only when the spec already has conditions, so the first clause is not
			// preceded by a bare AND.
			if( spec.getConditionCount()>0 ) {
				spec.appendAnd();	//Add AND if necessary.
			}

			spec.appendWhere( joinWhere, joinWhere.getFromIndicies() );
		}// end append where-clause.

		return new AppendInfo( this_from_alias, joinCount );
	}

	/*
	 * Returns value for padding trailing spaces into the specified value for adapting database character set.
	 */
	private static String getSubStringConstant( String value, int maximum ) throws QueryException {
		String result = value;

		//only for multibyte database character sets.
		if( PersistenceHelper.DB_MAX_BYTES_PER_CHAR > 1 && null != PersistenceHelper.DB_ENCODING ) {
			try {
				// The constant is padded until its byte length fills maximum times the bytes per
				// character; for a 4-character chunk with 3 bytes per character and 4 encoded
				// bytes, 8 spaces are added.
				int length = (maximum * PersistenceHelper.DB_MAX_BYTES_PER_CHAR) - value.getBytes( PersistenceHelper.DB_ENCODING ).length;
				if(LOGGER.isTraceEnabled()) {
					LOGGER.trace( "getSubStringConstant() appending spaces: count=" +length );
				}
				StringBuilder buffer = new StringBuilder( value );
				while( length-- > 0 ) {
					buffer.append( ' ' );
				}

				result = buffer.toString();
			}
			catch( UnsupportedEncodingException e ) {
				throw new QueryException( e );
			}
		}

		return result;
	}

	/*
	 * Helper class hold match information.
	 */
	private static class MatchInfo {
		private int minimum = 0;
		private boolean unlimited = false;

		MatchInfo( int minimum, boolean unlimited ) {
			this.minimum = minimum;
			this.unlimited = unlimited;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append( "{min=" ).append( minimum );
			builder.append( ",unlimited=" ).append( unlimited ).append( "}" );
			return builder.toString();
		}
	}

	/*
	 * Helper class hold AppendInfo processed for the Query Specification.
	 */
	private static class AppendInfo {
		private String lastFromAlias;
		private int totalJoinCount;

		AppendInfo( String lastFromAlias, int totalJoinCount ) {
			this.lastFromAlias = lastFromAlias;
			this.totalJoinCount = totalJoinCount;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append( "{lastFromAlias=" ).append( lastFromAlias );
			builder.append( ",totalJoinCount=" ).append( totalJoinCount ).append( "}" );
			return builder.toString();
		}
	}
}
