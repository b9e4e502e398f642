package wt.pds;

import wt.query.WhereClause;

/**
 * The JoinUtil class is a utility class that handles post-processing
 * of every Join query constructed by the Join utility.
 * 
 */

public class JoinUtil
{
    /**
     * Holds no state; every method is static and works only on the WhereClause and buffers passed
     * in.
     */
    public JoinUtil() {}

    /**
      * Removes all the empty WHERE clause items produced by the
      * processing of the WHERE clause in processJoinWhereClause()
	  * 
	  * @param original The raw where clause from the original WhereExpression
      */
    public static void postProcessJoinWhereClause(WhereClause original) {
		// A null clause is left untouched.
		if (original != null) {
			StringBuffer buffer = original.getStructureBuffer();
			// A missing structure buffer counts as empty, which skips both clean-up passes below.
			int bufferLength = buffer == null ? 0 : buffer.length();
			int nWhereClauses = original.getCount();

			// Before doing anything, check if there are logical operators in front
			// of the first WHERE clause. This is the case where the first clause in
			// the join expression was deleted as a result of the JoinCondition.
			if (bufferLength > 0) {
				// A position above zero means logical text comes before the first clause, so that
				// text is handed over as the front segment.
				int whereIndex = original.getWhereIndex(0);
				if (whereIndex > 0) {
					String whereString = original.getLogicalString(0, whereIndex);
					if (whereString.length() > 0) {
						// The front text starts at position 0, so removalIndex is 0. Null offsets
						// make any removal shift later clauses through resetWhereIndex.
						removeExcessPairedParens(original, 0, nWhereClauses, new StringBuffer(whereString), null, null, 0);
					}
				}
					
				// ...and investigate the portion following the last clause...
				int lastWhereIndex = original.getWhereIndex(nWhereClauses-1);
				// The end argument -1 is used to take the text from the last clause onward. Only
				// empty paren pairs are stripped from it.
				if (lastWhereIndex > 0) {
					String whereString = original.getLogicalString(lastWhereIndex, -1);
					if (whereString.length() > 0) {
						StringBuffer frontBuffer = new StringBuffer(whereString);
						// Only the trailing segment is edited here, so no clause position is
						// shifted.
						removeBackExcessPairedParens(original, nWhereClauses-1, original.getCount(), frontBuffer, lastWhereIndex);
					}
				}
			}

			// Process back 'buffer'
			buffer = original.getStructureBuffer();
			if (original.getCount() >= 1 && bufferLength > 0) {
				// Positions are read again because the paren removal above may have shifted them.
				int whereIndex = original.getWhereIndex(0);
				if (whereIndex > 0) {
					// A WHERE clause was deleted, so get the segment in front of the next clause...
                    StringBuffer segment = null;
					StringBuffer front = null;
					// Text before the first clause becomes front; front stays null when that text
					// is empty.
					String segmentString = original.getLogicalString(0, whereIndex);
					if (segmentString.length() > 0) {
						front = new StringBuffer(segmentString);
					}
					// segment holds the text from the first clause to the end.
					segmentString = original.getLogicalString(whereIndex, -1);
					if (segmentString.length() > 0) segment = new StringBuffer(segmentString);

					// Remove excess AND or OR in front of segment
					if (original.getCount() == 1) {
                        // removalIndex is whereIndex, the point where front ends.
                        JoinUtil.removeExcessANDOR(original, 0, 1, front, segment, null,  whereIndex);
                    } else {
                        JoinUtil.removeExcessANDOR(original, 0, original.getCount(), front, null, null,  whereIndex);
                    }
				}
			}
		}
	}

	/**
	 * Cleans the logical text around one clause after a join clause was removed. Shifted positions
	 * are tracked in the caller's indexOffsets array instead of on the WhereClause. Entries from
	 * whereIndex+1 up to nRemainingClauses-1 are lowered by each removal.
	 */
	public static void processJoinWhereClause(WhereClause original, int whereIndex, int nRemainingClauses,
							 	     		  StringBuffer frontBuffer, StringBuffer segment, String segmentString,
										  String whereString, int[] indexOffsets, int removalIndex, 
										  int charsRemainingToRemove, int endIndex) {
		int paren = 0;
		int joinClauseIndex = whereIndex;		// Save the starting join index
		boolean EXIT = false;
		boolean more = false;
        String and = " AND ";
        String or = " OR ";
        String not = "NOT ";
		int andStringLen = and.length();        // Length of the AND string
		int orStringLen = or.length();          // Length of the OR string
		int notStringLen = not.length();        // Length of the NOT string

		// Process logical string found before or after the where clause
		int logStrLen = segmentString == null ? 0 : segmentString.length();
		if (logStrLen > 0) {
			// An exact " AND " (5 chars) or " OR " (4 chars) between clauses is removed whole, and
			// the later offsets drop by that length.
			if (segmentString.equals(" AND ")) {
				// Delete the whole thing-- it's an extra AND.
				// Note: MUST adjust indexOffsets array, if any.
				original.deleteLogicalString(removalIndex, charsRemainingToRemove);
				for (int j = (joinClauseIndex + 1);j < nRemainingClauses;j++)
					indexOffsets[j] = indexOffsets[j] - andStringLen;
			} else if (segmentString.equals(" OR ")) {
				// Delete the whole thing-- it's an extra OR.
				// Note: MUST adjust indexOffsets array, if any.
				original.deleteLogicalString(removalIndex, charsRemainingToRemove);
				for (int j = (joinClauseIndex + 1);j < nRemainingClauses;j++)
					indexOffsets[j] = indexOffsets[j] - orStringLen;
			} else {
				// The buffer probably contains one or more of the 
				// following that need to be deleted:
				//   ( AND
				//   ( OR
				//   (NOT
				//   ( NOT 
				// Note: MUST adjust indexOffsets array, if any.
				while (!EXIT) {
					// Each pass applies every rule once. The loop repeats until a pass removes
					// nothing, because one removal can expose another: dropping "()" can leave "
					// AND " at the end of front.
					more = false;
		
					// Remove extra paren from front and back if necessary
					paren = removeExcessPairedParens(original, whereIndex, nRemainingClauses, frontBuffer, segment,
													 indexOffsets, removalIndex);
					// Helpers return -1 when nothing was removed. Only a positive result counts as
					// progress and is taken off the remaining count.
					if (paren > 0) {
						more = true;
						charsRemainingToRemove -= paren;
					}
		
					// See if some items got removed and if anything of the form ( item ) needs
					// to be fixed where the parens are superfluous
					paren = removeDeletedItemParens(original, whereIndex, nRemainingClauses, frontBuffer, segment,
										   		indexOffsets, charsRemainingToRemove);
					if (paren > 0) {
						charsRemainingToRemove -= paren;
						more = true;
					}
		
					// See if there are logical operators in front of the WHERE clause
					// after item(s) were removed.
					paren = removeDeletedItemFrontLogicalOps(original, whereIndex, nRemainingClauses,
													    	frontBuffer, segment, indexOffsets, charsRemainingToRemove);
					if (paren > 0) {
						charsRemainingToRemove -= paren;
						more = true;
					}

					// See if the first item in a series of items in parens is what got deleted
					if (removeDeletedItemFirstItemInParens(original, whereIndex, nRemainingClauses,
								frontBuffer, segment, indexOffsets, charsRemainingToRemove) > 0) {
						more = true;
					}

					// Check for logical operators trailing the WHERE clause
					// Can't do this on last clause
					if (whereIndex < endIndex) {
						// Trailing operators are checked only while whereIndex is below endIndex.
						if (removeDeletedItemBackLogicalOps(original, whereIndex, nRemainingClauses,
													frontBuffer, segment, indexOffsets, charsRemainingToRemove) > 0)
							more = true;
					}
		
					if (!more) EXIT = true;
				}
			}
		} else {
			// Check for logical operators trailing the WHERE clause.
			// Note: MUST adjust indexOffsets array, if any.
			if (removeDeletedItemBackLogicalOps(original, whereIndex, nRemainingClauses, 
										 frontBuffer, segment, indexOffsets, charsRemainingToRemove) > 0) {
				more = true;
			}
		}
	}

	/**
	 * Same clean-up as processJoinWhereClause, with two differences. Positions are shifted
	 * directly on the WhereClause through null offsets. The first-item-in-parens rule runs before
	 * the paren rule.
	 */
	public static void processOriginalWhereClause(WhereClause original, int whereIndex, int nRemainingClauses,
  	                        StringBuffer frontBuffer, StringBuffer segment, String segmentString,
							String whereString, int[] indexOffsets, int removalIndex, 
							int charsRemainingToRemove, int endIndex) {
		int paren = 0;
		int joinClauseIndex = whereIndex;		// Save the starting join index
		boolean EXIT = false;
		boolean more = false;
        String and = " AND ";
        String or = " OR ";
        String not = "NOT ";
		int andStringLen = and.length();        // Length of the AND string
		int orStringLen = or.length();          // Length of the OR string
		int notStringLen = not.length();        // Length of the NOT string

		// Process logical string found before or after the where clause
		int logStrLen = segmentString == null ? 0 : segmentString.length();
		if (logStrLen > 0) {
			if (segmentString.equals(" AND ")) {
				// Delete the whole thing-- it's an extra AND.
				original.deleteLogicalString(removalIndex, charsRemainingToRemove);
				// Clauses after the join clause move left by the 5 characters of " AND ".
				original.resetWhereIndex(joinClauseIndex+1, andStringLen);
			} else if (segmentString.equals(" OR ")) {
				// Delete the whole thing-- it's an extra OR.
				original.deleteLogicalString(removalIndex, charsRemainingToRemove);
				original.resetWhereIndex(joinClauseIndex+1, orStringLen);
			} else {
				// The buffer probably contains one or more of the 
				// following that need to be deleted:
				//   ( AND
				//   ( OR
				//   (NOT
				//   ( NOT 
				while (!EXIT) {
					more = false;
		
					// Remove extra paren from front and back if necessary
					paren = removeExcessPairedParens(original, whereIndex, nRemainingClauses, frontBuffer, segment,
													 null, removalIndex);
					if (paren > 0) {
						more = true;
						charsRemainingToRemove -= paren;
					}
		
					// See if the first item in a series of items in parens is what got deleted
					if (removeDeletedItemFirstItemInParens(original, whereIndex, nRemainingClauses,
								frontBuffer, segment, null, charsRemainingToRemove) > 0) {
						more = true;
					}
		
					// See if some items got removed and if anything of the form ( item ) needs
					// to be fixed where the parens are superfluous
					paren = removeDeletedItemParens(original, whereIndex, nRemainingClauses, frontBuffer, segment,
										   		null, charsRemainingToRemove);
					if (paren > 0) {
						more = true;
						charsRemainingToRemove -= paren;
					}
		
					// See if there are logical operators in front of the WHERE clause
					// after item(s) were removed.
					paren = removeDeletedItemFrontLogicalOps(original, whereIndex, nRemainingClauses,
													    	frontBuffer, segment, null, charsRemainingToRemove);
					if (paren > 0) {
						more = true;
						charsRemainingToRemove -= paren;
					}

					// Check for logical operators trailing the WHERE clause.
					if (whereIndex+1 - endIndex == 0) {
						// Here trailing operators are checked only when whereIndex is the clause
						// just before endIndex.
						if (removeDeletedItemBackLogicalOps(original, whereIndex, nRemainingClauses, 
													 frontBuffer, segment, null, charsRemainingToRemove) > 0) {
							more = true;
						}
					}
		
					if (!more) EXIT = true;
				}
			}
		} else {
			// Check for logical operators trailing the WHERE clause.
			if (whereIndex+1 - endIndex == 0) {
				if (removeDeletedItemBackLogicalOps(original, whereIndex, nRemainingClauses, 
											 frontBuffer, segment, null, charsRemainingToRemove) > 0) {
					more = true;
				}
			}
		}
	}

	/**
	* If opened/closed parens having no content or only spaces
	* between them are found in the segment in front of the "where" clause,
	* remove them.
	*
	*/
	public static int removeExcessPairedParens(WhereClause original, int whereIndex, int nRemainingClauses,
							 	   			   StringBuffer frontBuffer, StringBuffer segment, int[] indexOffsets, 
							 	   			   int removalIndex) {
		// Returns -1 if nothing was removed. Otherwise it returns the length of the last pair
		// removed, not a running total.
		int len = -1;
		String front = frontBuffer == null ? null : frontBuffer.toString();
		String segmentStr = segment == null ? null : segment.toString();

		int frontLen = front == null ? 0 : front.length();
		int segmentLen = segmentStr == null ? 0 : segmentStr.length();
		boolean EXIT = false;

		while (!EXIT) {
			if (frontLen > 0) {
				// Only the first ')' is examined each round. A ')' at index 0 has no '(' before it
				// and ends the loop.
				int end = front.indexOf(')');
				if (end > 0) {
					// The nearest '(' before it is the candidate, removed only if nothing but
					// spaces lies between. Example: front " (  ) AND " gives start 1 and end 4, so
					// len is 4.
					int start = front.substring(0, end).lastIndexOf('(');
					if (start >= 0 && (((end - start) == 1) || front.substring(start+1, end).trim().length() == 0)) {
						// Got paired parens with no contents or spaces between them.
						// Remove paren pair from: front-- never remove from segment since that belongs to a later clause
						String frontStart = null;
						String frontEnd = null;
						if (start != 0) frontStart = front.substring(0, start);
						frontEnd = front.substring(end+1);
						front = frontStart == null ? frontEnd : frontStart + frontEnd;
						// The caller's buffer is rewritten in place, so later steps see the
						// shortened text.
						frontBuffer.setLength(0);
						frontBuffer.append(front);

						int bufferLength = frontBuffer.length();

						// Save number of chars removed and return as an indication that something was removed
						len = (end - start) + 1;
						
						// Update the output 'original' WhereClause array
						original.deleteLogicalString(removalIndex+start, removalIndex+end+1);
						// removalIndex is taken as the position where front begins, and the
						// deleted range ends one past the ')', matching len. Without offsets the
						// following clauses shift on the WhereClause.
						if (indexOffsets == null) {
							original.resetWhereIndex(whereIndex+1, len);
						} else {
							for (int j = (whereIndex+1);j < nRemainingClauses;j++)
								indexOffsets[j] = indexOffsets[j] - len;
						}
						
						//
						// Recheck for more removable paired parens
						//
						frontLen = front == null ? 0 : front.length();
					} else EXIT = true;
				} else EXIT = true;
			} else EXIT = true;
	}

	return len;
	}

	/**
	* If opened/closed parens having no content or only spaces
	* between them are found in the segment in back of the "where" clause,
	* remove them.
	*
	*/
	public static int removeBackExcessPairedParens(WhereClause original, int whereIndex, int nRemainingClauses,
							 	   			       StringBuffer segment, int removalIndex) {
		// Same search as removeExcessPairedParens, applied to segment. No where index or offset is
		// changed.
		int len = -1;
		String segmentStr = segment == null ? null : segment.toString();

		int segmentLen = segmentStr == null ? 0 : segmentStr.length();
		boolean EXIT = false;

		while (!EXIT) {
			if (segmentLen > 0) {
				int end = segmentStr.indexOf(')');
				if (end > 0) {
					int start = segmentStr.substring(0, end).lastIndexOf('(');
					if (start >= 0 && (((end - start) == 1) || segmentStr.substring(start+1, end).trim().length() == 0)) {
						// Got paired parens with no contents or spaces between them.
						// Remove paren pair from: segmentStr
						String frontStart = null;
						String frontEnd = null;
						if (start != 0) frontStart = segmentStr.substring(0, start);
						frontEnd = segmentStr.substring(end+1);
						segmentStr = frontStart == null ? frontEnd : frontStart + frontEnd;
						// segment is rewritten in place. A null segment is never reached, because
						// its length counts as 0.
						segment.setLength(0);
						segment.append(segmentStr);

						int segmentLength = segment.length();

						// Save number of chars removed and return as an indication that something was removed
						len = (end - start) + 1;
						
						// Update the output 'original' WhereClause array
						original.deleteLogicalString(removalIndex+start, removalIndex+end+1);
						
						//
						// Recheck for more removable paired parens
						//
						segmentLen = segmentStr == null ? 0 : segmentStr.length();
					} else EXIT = true;
				} else EXIT = true;
			} else EXIT = true;
	}

	return len;
	}

	/**
	* Check for the case where front ends with one or more parens "("
	* (possibly separated by spaces) and the segment starts with one or
	* more parens ")" (possibly separated by spaces).
	*
	* When this occurs, remove as many matching paren pairs as are present
	* on both sides, together with everything between them.
	*
	* Returns the number of characters removed from the front, or -1
	* if nothing was removed.
	*/
	public static int removeDeletedItemParens(WhereClause original, int whereIndex, int nRemainingClauses, 
							  		   	      StringBuffer frontBuffer, StringBuffer segment, int[] indexOffsets,
							  		   	      int removalIndex) {
		int len = -1;
		String front = frontBuffer == null ? null : frontBuffer.toString();
		String segmentStr = segment == null ? null : segment.toString();
		int frontLen = front == null ? 0 : front.length();
		int segmentLen = segmentStr == null ? 0 : segmentStr.length();
		int start = -1;
		int startParens = 0;
		int end = -1;
		int endParens = 0;

		if (frontLen > 0 && segmentLen > 0) {
			// Walks back over the trailing run of '(' and spaces in front. start ends at the
			// leftmost '(' of that run.
			for (int j=frontLen-1;j>=0;j--) {
				if (front.charAt(j) == '(') {
					start = j;
					startParens++;
				} else if (front.charAt(j) != ' ' && front.charAt(j) != '(') break;
			}
			// Walks forward over the leading run of ')' and spaces in segment. end ends at the
			// last ')'.
			for (int i=0;i<segmentLen;i++) {
				if (segmentStr.charAt(i) == ')') {
					end = i;
					endParens++;
				} else if (segmentStr.charAt(i) != ' ' && segmentStr.charAt(i) != ')') break;
			}
		}

		// Only as many parens as are present on both sides can be paired
		int pairs = startParens >= endParens ? endParens : startParens;

		if (pairs > 0) {
			// When the counts differ, start or end is moved so that only the pairs nearest the
			// removed item are taken.
			if (startParens < endParens) {
				// Excess ')' on back of string
				int cntr = 0;
				boolean EXIT2 = false;
				for (int j=0;j<segmentLen && !EXIT2;j++) {
					if (segmentStr.charAt(j) == ')') cntr++;
					if (cntr == pairs) {
						end = j;
						EXIT2 = true;
					}
				}
			} else if (startParens > endParens) {
				// Excess '(' on front of string
				int cntr = 0;
				boolean EXIT2 = false;
				for (int j=frontLen-1;j>=0 && !EXIT2;j--) {
					if (front.charAt(j) == '(') cntr++;
					if (cntr == pairs) {
						start = j;
						EXIT2 = true;
					}
				}
			}

			// Remove matching paren and all interior non-paren
			int frontBufferLength = frontBuffer.length();
			int segmentBufferLength = segment.length();
			// Example: front "a AND ((" and segment ") OR b" give two '(' and one ')', so one pair
			// with start 7 and end 0. front becomes "a AND (" and segment becomes " OR b", with 2
			// removed and 1 returned. removalIndex is taken as the boundary where front ends and
			// segment begins.
			frontBuffer.delete(start, frontBufferLength);
			segment.delete(0, end+1);

			front = frontBuffer.toString();
			segmentStr = segment.toString();

			// Record the number of characters removed
			int removed = (frontLen - start) + (end + 1);
					
			// Update the output 'original' WhereClause array
			original.deleteLogicalString(removalIndex-(frontLen-start), removalIndex+(end+1));
			if (indexOffsets == null) {
				original.resetWhereIndex(whereIndex+1, removed);
			} else {
				for (int j = (whereIndex+1);j < nRemainingClauses;j++)
					indexOffsets[j] = indexOffsets[j] - removed;
			}

			// Record the number of characters to the '('
			len = frontLen - start;
		}
		return len;
	}

	/**
	 * Drops one logical operator left at the end of front after an item was removed. Returns the
	 * characters removed, or -1.
	 */
	public static int removeDeletedItemFrontLogicalOps(WhereClause original, int whereIndex, int nRemainingClauses, 
							  		   		    	   StringBuffer frontBuffer, StringBuffer segment, int[] indexOffsets,
							  		   		    	   int removalIndex) {
		int len = -1;
		String front = frontBuffer == null ? null : frontBuffer.toString();
		String segmentStr = segment == null ? null : segment.toString();
		int frontLen = front == null ? 0 : front.length();
		int segmentLen = segmentStr == null ? 0 : segmentStr.length();
        String and = " AND ";
        String or = " OR ";
        String not = "NOT ";
		int andStringLen = and.length();        // Length of the AND string
		int orStringLen = or.length();          // Length of the OR string
		int notStringLen = not.length();        // Length of the NOT string

			if (frontLen > 0) {
				// Combined forms are tested first. " AND NOT " also ends with "NOT ", so testing
				// that first would strip only 4 of its 9 characters.
				if (front.endsWith(" AND NOT ")) len = andStringLen + notStringLen;
				else if (front.endsWith(" OR NOT ")) len = orStringLen + notStringLen;
				else if (front.endsWith(" AND ")) len = andStringLen;
				else if (front.endsWith(" OR ")) len = orStringLen;
				else if (front.endsWith("NOT ")) len = notStringLen;
				// The removed range ends at removalIndex, taken as where front ends. Later clause
				// positions shift by len.
				if (len > 0) {
					int bufferLen = frontBuffer.length();
					frontBuffer.delete(bufferLen-len,bufferLen);
					front = frontBuffer.toString();

					// Now remove logical string this from output 'original' array
					original.deleteLogicalString(removalIndex-len, removalIndex);
					if (indexOffsets == null) {
						original.resetWhereIndex(whereIndex+1, len);
					} else {
						for (int j = (whereIndex+1);j < nRemainingClauses;j++)
							indexOffsets[j] = indexOffsets[j] - len;
					}
				}
			}

		return len;
	}

	/**
	 * Counterpart for segment: only a leading " AND " (5) or " OR " (4) is dropped, never NOT. The
	 * range starts at removalIndex.
	 */
	public static int removeDeletedItemBackLogicalOps(WhereClause original, int whereIndex, int nRemainingClauses,
							     		   		      StringBuffer frontBuffer, StringBuffer segment, int[] indexOffsets,
							     		   		      int removalIndex){
		int len = -1;
		String front = frontBuffer == null ? null : frontBuffer.toString();
		String segmentStr = segment == null ? null : segment.toString();
		int frontLen = front == null ? 0 : front.length();
		int segmentLen = segmentStr == null ? 0 : segmentStr.length();
        String and = " AND ";
        String or = " OR ";
        String not = "NOT ";
		int andStringLen = and.length();        // Length of the AND string
		int orStringLen = or.length();          // Length of the OR string
		int notStringLen = not.length();        // Length of the NOT string

			if (segmentLen > 0) {
				if (segmentStr.startsWith(" AND ")) len = andStringLen;
				else if (segmentStr.startsWith(" OR ")) len = orStringLen;
				if (len > 0) {
					segment.delete(0,len);

					// Now remove logical string this from output 'original' array
					original.deleteLogicalString(removalIndex, removalIndex+len);
					if (indexOffsets == null) {
						original.resetWhereIndex(whereIndex+1, len);
					} else {
						for (int j = (whereIndex+1);j < nRemainingClauses;j++)
							indexOffsets[j] = indexOffsets[j] - len;
					}
				}
			}
	
		return len;
	}

	/**
	 * Handles a removed first item inside parens. Example: front "x OR (" and segment " AND y)"
	 * drop the leading " AND ", leaving "y)". front is not changed.
	 */
	public static int removeDeletedItemFirstItemInParens(WhereClause original, int whereIndex, int nRemainingClauses,
							     		   		      StringBuffer frontBuffer, StringBuffer segment, int[] indexOffsets,
							     		   		      int removalIndex) {
		int len = -1;
		String front = frontBuffer == null ? null : frontBuffer.toString();
		String segmentStr = segment == null ? null : segment.toString();
		int frontLen = front == null ? 0 : front.length();
		int segmentLen = segmentStr == null ? 0 : segmentStr.length();
        String and = " AND ";
        String or = " OR ";
        String not = "NOT ";
		int andStringLen = and.length();        // Length of the AND string
		int orStringLen = or.length();          // Length of the OR string
		int notStringLen = not.length();        // Length of the NOT string

		if (segmentLen > 0 && frontLen > 0) {
			boolean bParen = false;
			int firstParen = front.lastIndexOf('(');
			// A '(' counts only if it is past index 0 and followed by nothing but spaces.
			if (firstParen > 0) {
				if (firstParen == frontLen-1) {
					bParen = true;
				} else {
					String tmp = front.substring(firstParen + 1).trim();
					if (tmp.length() == 0) bParen = true;
				}
			}

			if (segmentStr.startsWith(" AND ") && bParen) len = andStringLen;
			else if (segmentStr.startsWith(" OR ") && bParen) len = orStringLen;
			// The removed range starts at removalIndex, where segment begins.
			if (len > 0) {
				segment.delete(0,len);

				int bufferLength = frontBuffer.length();

				// Now remove logical string this from output 'original' array
				original.deleteLogicalString(removalIndex, removalIndex+len);
				
				if (indexOffsets == null) {
					original.resetWhereIndex(whereIndex+1, len);
				} else {
					for (int j = (whereIndex+1);j < nRemainingClauses;j++)
						indexOffsets[j] = indexOffsets[j] - len;
				}
			}
		}

		return len;
	}

	public static int removeExcessANDOR(WhereClause original, int whereIndex, int nRemainingClauses,
							     		StringBuffer frontBuffer, StringBuffer segment, int[] indexOffsets,
							     		int removalIndex) {
		// Returns 0, not -1, when nothing was removed.
		int len = 0;
        int tmp = 0;
		String front = frontBuffer == null ? null : frontBuffer.toString();
		String segmentStr = segment == null ? null : segment.toString();
		int frontLen = front == null ? 0 : front.length();
		int segmentLen = segmentStr == null ? 0 : segmentStr.length();
        String and = " AND ";
        String or = " OR ";
        String not = "NOT ";
		int andStringLen = and.length();        // Length of the AND string
		int orStringLen = or.length();          // Length of the OR string
		int notStringLen = not.length();        // Length of the NOT string

		if (frontLen > 0) {
			// Check for " AND" and " OR" at the beginning of front buffer
			if (front.startsWith(" AND ")) {tmp = andStringLen;}
			else if (front.startsWith(" OR ")) {tmp = orStringLen;}
			if (tmp > 0) {
				// front ends at removalIndex, so its first character is at removalIndex -
				// frontLen, taken before the delete. Example: with frontLen 12 and removalIndex
				// 20, a leading " AND " spans 8 to 13.
				frontLen = frontBuffer.length();
				frontBuffer.delete(0, tmp);
				front = frontBuffer.toString();

				// Now remove logical string this from output 'original' array
				original.deleteLogicalString(removalIndex-frontLen, removalIndex-frontLen+tmp);

				len += tmp;
			}

			// Check for " AND" and " OR" at the end of front buffer
			tmp = 0;
			if (front.endsWith(" AND ")) {tmp = andStringLen;}
			else if (front.endsWith(" OR ")) {tmp = orStringLen;}
			if (tmp > 0) {
				len += tmp;

				frontLen = frontBuffer.length();
				frontBuffer.delete(frontLen-tmp, frontLen);
				front = frontBuffer.toString();

				// Remove this from the  output 'original' array. Assume either AND or OR encountered.
				// Note: MUST take care to ensure only one or the other.
				original.deleteLogicalString(removalIndex-tmp, removalIndex);
			}
		}

		if (segmentLen > 0) {
			// Check for " AND" and " OR" at the beginning of segment buffer
			tmp = 0;
			if (segmentStr.startsWith(" AND ")) {tmp = andStringLen;}
			else if (segmentStr.startsWith(" OR ")) {tmp = orStringLen;}
			if (tmp > 0) {
				segment.delete(0, tmp);
				segmentStr = segment.toString();

				// Now remove logical string this from output 'original' array
				original.deleteLogicalString(removalIndex, removalIndex+tmp);
			}
		}

		// Now reset the where index for the next where clause.
		if (indexOffsets == null) {
			original.resetWhereIndex(whereIndex+1, tmp);
		} else {
			for (int j = (whereIndex+1);j < nRemainingClauses;j++) indexOffsets[j] = indexOffsets[j] - tmp;
		}

		return len;
	}
}
