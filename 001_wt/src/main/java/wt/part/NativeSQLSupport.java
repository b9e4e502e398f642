/*
 * Splits collections of object ids into comma-joined chunks of at most 1000 values. It also turns
 * JDBC result sets of path-occurrence rows into either a map from path reference to a slash-joined
 * uses-id string or a list of PathOccurrenceInfo. Subclasses implement the three abstract queries:
 * they build IN-list text with a chunking helper, run one query per chunk, and pass each result
 * set to buildPathIdsMap or toPathOccurrenceInfos. Each call gets back the map or list returned by
 * the one before, so rows from all chunks collect in one container, and both helpers close the
 * statement behind the result set when done.
 */
package wt.part;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public abstract class NativeSQLSupport {
       /**
        * Largest number of values put into one comma-joined chunk; both chunking helpers read it,
        * so changing it changes how many queries a subclass runs for the same input.
        */
       private int IN_CLAUSE_MAX_SIZE = 1000;

       public abstract WTKeyedMap getPathIDs(WTCollection objectCollection) throws WTException;

       public abstract List<PathOccurrenceInfo> getOccurrencePaths(WTCollection pathOccurrenceCollection) throws WTException;

       public abstract List<PathOccurrenceInfo> getOccurrencePath(String[] usesOcc) throws WTException;

       /**
        * Joins the ids of the ObjectReference keys in iteration order, without chunking; each
        * element must be an ObjectReference whose key is an ObjectIdentifier or the casts fail.
        * For ids 5 and 9 it builds "5,9," and then drops the final comma.
        */
       protected String toCommaSeparatedString(WTCollection objectCollection) {
              if (objectCollection.size() == 0) {
                     return "";
              } else {
                     StringBuilder csvo = new StringBuilder(128);
                     Iterator oIt = objectCollection.iterator();

                     while(oIt.hasNext()) {
                            ObjectReference reference = (ObjectReference)oIt.next();
                            csvo.append(((ObjectIdentifier)reference.getKey()).getId()).append(',');
                     }

                     csvo.deleteCharAt(csvo.length() - 1);
                     return csvo.toString();
              }
       }

       protected String[] convertCollectionToOIDStringArray(WTCollection objectCollection) {
              // The chunk count is the ceiling of size / 1000: 2500 ids give 3 chunks, 2000 give
              // exactly 2, and an empty collection gives a zero-length array, so callers run no
              // query.
              String[] result = new String[objectCollection.size() % this.IN_CLAUSE_MAX_SIZE > 0 ? objectCollection.size() / this.IN_CLAUSE_MAX_SIZE + 1 : objectCollection.size() / this.IN_CLAUSE_MAX_SIZE];

              long[] oids = objectCollection.toIdArray();

              // Each chunk starts with oids[i] and appends a comma plus each following id up to
              // the chunk end, so 2500 ids yield chunks of 1000, 1000 and 500 ids with no leading
              // or trailing comma.
              for(int i = 0; i < oids.length; i += this.IN_CLAUSE_MAX_SIZE) {
                     StringBuffer tmp = new StringBuffer(oids.length * 7);

                     for(int j = i + 1; j < Math.min(i + this.IN_CLAUSE_MAX_SIZE, oids.length); ++j) {
                            tmp.append(',').append(oids[j]);
                     }

                     result[i / this.IN_CLAUSE_MAX_SIZE] = String.valueOf(oids[i]) + tmp.toString();
              }

              return result;
       }

       /**
        * Same chunking as the id version but over strings used as they are; OracleNativeSQLSupport
        * passes an array of "?" so each chunk becomes a placeholder list such as "?,?,?".
        */
       protected String[] convertStringArrayToCommaSeparatedStringArray(String[] stringArray) {
              String[] result = new String[stringArray.length % this.IN_CLAUSE_MAX_SIZE > 0 ? stringArray.length / this.IN_CLAUSE_MAX_SIZE + 1 : stringArray.length / this.IN_CLAUSE_MAX_SIZE];

              for(int i = 0; i < stringArray.length; i += this.IN_CLAUSE_MAX_SIZE) {
                     StringBuffer tmp = new StringBuffer(stringArray.length * 7);

                     for(int j = i + 1; j < Math.min(i + this.IN_CLAUSE_MAX_SIZE, stringArray.length); ++j) {
                            tmp.append(',').append(stringArray[j]);
                     }

                     result[i / this.IN_CLAUSE_MAX_SIZE] = String.valueOf(stringArray[i]) + tmp.toString();
              }

              return result;
       }

       /**
        * Reads rows of (path end id, path node id, uses id) and appends "/usesId" for each row.
        * Rows must come grouped by path end and run from the top of the path down to the path
        * end's own row, as the ORDER BY in OracleNativeSQLSupport.getPathIDs gives. Example: path
        * end 30 under nodes 20 then 10, with uses ids 100, 200, 300 from the top down, maps
        * reference(30) to "/100/200/300". A null map starts a new one.
        */
       protected WTKeyedMap buildPathIdsMap(ResultSet rs, WTKeyedMap _map) throws WTException {
              if (_map == null) {
                     _map = new WTKeyedHashMap();
              }

              try {
                     StringBuilder sb = new StringBuilder();

                     while(rs.next()) {
                            long rootSubPathId = rs.getLong(1);
                            long subPathId = rs.getLong(2);
                            long usesId = rs.getLong(3);
                            sb.append('/');
                            sb.append(usesId);
                            // the row of the path end itself closes the accumulated path string
                            if (rootSubPathId == subPathId) {
                                   ObjectReference pathRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(PartPathOccurrence.class, rootSubPathId));
                                   _map.put(pathRef, sb.toString());
                                   // Reset so the next path end starts from an empty prefix
                                   // instead of carrying the previous path's ids.
                                   sb = new StringBuilder();
                            }
                     }

                     return _map;
              } catch (SQLException e) {
                     throw new WTException(e);
              } finally {
                     // Closes the statement that produced the result set whether reading succeeded
                     // or failed; an SQLException from closing is dropped so it cannot replace the
                     // returned map or the wrapped read error.
                     if (rs != null) {
                            try {
                                   rs.getStatement().close();
                            } catch (SQLException e) {
                            }
                     }

              }
       }

       /**
        * Copies each row's three longs (node id, subpath id, uses id) into a PathOccurrenceInfo in
        * result-set order, appending to the given list, or to a new one when null is passed.
        */
       protected List<PathOccurrenceInfo> toPathOccurrenceInfos(ResultSet rs, List<PathOccurrenceInfo> _list) throws WTException {
              if (_list == null) {
                     _list = new ArrayList();
              }

              try {
                     while(rs.next()) {
                            long oId = rs.getLong(1);
                            long subPathId = rs.getLong(2);
                            long usesId = rs.getLong(3);
                            _list.add(new PathOccurrenceInfo(oId, subPathId, usesId));
                     }

                     return _list;
              } catch (SQLException e) {
                     throw new WTException(e);
              } finally {
                     if (rs != null) {
                            try {
                                   rs.getStatement().close();
                            } catch (SQLException e) {
                            }
                     }

              }
       }
}
