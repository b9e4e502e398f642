/*
 * Runs CONNECT BY hierarchical queries over the PartPathOccurrence table, where each row points to
 * its parent path node through ida3SubPathReference and to a uses occurrence through
 * usesIdA3UsesReference. Input ids are split into chunks by the base-class helpers, and one
 * statement is run per chunk on the connection taken from the current MethodContext. Each result
 * set is merged into a single map or list that is handed back in on the next pass. Any failure,
 * SQL or otherwise, is rethrown wrapped in a WTException.
 */
package wt.part;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.method.MethodContext;
import wt.pom.WTConnection;
import wt.util.WTException;

public class OracleNativeSQLSupport extends NativeSQLSupport {
       @Override
       public WTKeyedMap getPathIDs(WTCollection objectCollection) throws WTException {
              String[] inClause = this.convertCollectionToOIDStringArray(objectCollection);
              WTKeyedMap result = new WTKeyedHashMap();

              try {
                     // A connection is fetched for each chunk, while the same map collects the
                     // rows of every chunk.
                     for(int i = 0; i < inClause.length; ++i) {
                            Connection connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
                            String sqlStatement = "SELECT CONNECT_BY_ROOT po.ida2a2 PATH_END_IDA2A2, po.ida2a2, po.usesIdA3UsesReference FROM PartPathOccurrence po START WITH po.ida2a2 in (#PATHOCCOIDS#) CONNECT BY PRIOR po.ida3SubPathReference = po.ida2a2 order by PATH_END_IDA2A2, level DESC".replace("#PATHOCCOIDS#", inClause[i]);
                            Statement sql = connection.createStatement();
                            try {
                                   result = this.buildPathIdsMap(sql.executeQuery(sqlStatement), result);
                            } finally {
                                   sql.close();
                            }
                     }

                     return result;
              } catch (Exception e) {
                     throw new WTException(e);
              }
       }

       @Override
       public List<PathOccurrenceInfo> getOccurrencePaths(WTCollection pathOccurrenceCollection) throws WTException {
              String[] inClause = this.convertCollectionToOIDStringArray(pathOccurrenceCollection);
              List result = new ArrayList();

              try {
                     for(int i = 0; i < inClause.length; ++i) {
                            Connection connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
                            String sqlStatement = "SELECT DISTINCT po.ida2a2, po.ida3SubPathReference, po.usesIda3UsesReference FROM PartPathOccurrence po START WITH po.ida2a2 in (#PATHOCCOIDS#) CONNECT BY PRIOR po.ida3SubPathReference = po.ida2a2".replace("#PATHOCCOIDS#", inClause[i]);
                            Statement sql = connection.createStatement();
                            try {
                                   result = this.toPathOccurrenceInfos(sql.executeQuery(sqlStatement), result);
                            } finally {
                                   sql.close();
                            }
                     }

                     return result;
              } catch (Exception e) {
                     throw new WTException(e);
              }
       }

       @Override
       public List<PathOccurrenceInfo> getOccurrencePath(String[] usesOcc) throws WTException {
              StringBuilder sqlBuilder = new StringBuilder();
              String rootOcc = usesOcc[0];
              sqlBuilder.append("SELECT po.ida2a2, po.ida3SubPathReference, po.usesIda3UsesReference FROM PartPathOccurrence po WHERE po.usesIda3UsesReference in (#OCCIDS#) START WITH po.ida2a2 = ( select ppo.ida2a2 from PartPathOccurrence ppo where ppo.ida3SubPathReference = 0 AND ppo.usesIda3UsesReference = ?) ");
              sqlBuilder.append("CONNECT BY PRIOR po.ida2a2 = po.ida3SubPathReference ");
              sqlBuilder.append("ORDER BY level ASC");
              String sqlStatement = sqlBuilder.toString();
              // Only placeholders are chunked, so each chunk's text looks like "?,?,?" and the
              // real values are bound per chunk below.
              String[] placeholders = new String[usesOcc.length];
              Arrays.fill(placeholders, "?");
              String[] inClause = this.convertStringArrayToCommaSeparatedStringArray(placeholders);
              List result = new ArrayList();

              try {
                     int offset = 0;
                     for(int i = 0; i < inClause.length; ++i) {
                            Connection connection = ((WTConnection)MethodContext.getContext().getConnection()).getConnection();
                            String parsedStmt = sqlStatement.replace("#OCCIDS#", inClause[i]);
                            PreparedStatement sql = connection.prepareStatement(parsedStmt);
                            // A chunk of n placeholders has length 2n-1, so adding 1 and halving
                            // gives n; for example "?,?,?" has length 5 and yields 3.
                            int count = (inClause[i].length() + 1) / 2;
                            int index = 1;
                            for(int j = 0; j < count; ++j) {
                                   sql.setString(index++, usesOcc[offset + j]);
                            }
                            // The root uses id is bound last because its ? in the START WITH
                            // subquery comes after the IN list in the statement text; at this
                            // point index is one past the last IN value.
                            sql.setString(index, rootOcc);
                            // offset carries the position in usesOcc across chunks: with 2500 ids
                            // the chunks bind usesOcc[0..999], [1000..1999] and [2000..2499]. The
                            // WHERE filter in each chunk keeps only that chunk's uses ids, and the
                            // results are appended in chunk order.
                            offset += count;
                            try {
                                   result = this.toPathOccurrenceInfos(sql.executeQuery(), result);
                            } finally {
                                   sql.close();
                            }
                     }

                     return result;
              } catch (Exception e) {
                     throw new WTException(e);
              }
       }
}
