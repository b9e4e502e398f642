package wt.wa;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Repository;
import wt.util.WTException;

/**
 * Server-side helper class for looking up the Windchill repository.
 */
public class WAServerHelper {

  public static final String PTC_WNC_INTERNAL = "PTC_WNC_Internal";
  public static final String WINDCHILL = "Windchill";

  /**
   * Finds and returns the Repository for the local Windchill system.
   * 
   * @return Repository containing properties of local Windchill system, or null if none is found.
   * @throws WTException if the query fails
   */
  public static Repository getWindchillRepositoryInstance() throws WTException {
    // Matches either display name; the loop below decides which row wins.
    QuerySpec qs = new QuerySpec(Repository.class);
    SearchCondition sc00 = new SearchCondition(Repository.class, "displayName", "=", PTC_WNC_INTERNAL);
    SearchCondition sc01 = new SearchCondition(Repository.class, "displayName", "=", WINDCHILL);
    qs.appendOpenParen();
    qs.appendWhere(sc00, new int[] {0});
    qs.appendOr();
    qs.appendWhere(sc01, new int[] {0});
    qs.appendCloseParen();

    QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
    Repository winChillRepository = null;
    String displayName = null;
    // The internal repository wins; otherwise the last local "Windchill" repository is used.
    while (qr.hasMoreElements()) {
        Repository repository = (Repository) qr.nextElement();
        displayName = repository.getDisplayName();
        // An internal repository ends the search at once, whatever order the rows come in.
        if (PTC_WNC_INTERNAL.equals(displayName)) {
          winChillRepository = repository;
          break;
        }
        else if (WINDCHILL.equals(displayName) && repository.isLocal()) {
          winChillRepository = repository;
         }
   }
    // Null when neither name matches a local row.
    return winChillRepository;
}
}
