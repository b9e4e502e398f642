/*
 * Filters one result row by access control: each master item is checked, and info items that
 * depend on a denied master are blanked. A master denied access marks its first access-controlled
 * from-index as filtered. If the base index becomes filtered, the whole row is dropped and null is
 * returned. Otherwise each info item is kept only when none of its non-negative from-indices are
 * filtered. Items are either built here or taken from a prebuilt array, with master items first.
 */
package wt.pds;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pom.PersistenceException;

public class AttributeACProcessor implements AccessControllerProcessor
{
  private static final String RESOURCE = "wt.pds.pdsResource";
  private static final String CLASSNAME = AttributeACProcessor.class.getName();
  private static final int BASEINDEX = 0;
  /**
   * Index whose filtering drops the whole row; a negative value turns row dropping off.
   */
  private int baseIndex = BASEINDEX;
  private AccessController accessController;
  private static final Logger ACCESS_LOGGER = LogR.getLogger("wt.pom.accessControl");

  public int getBaseIndex()
  {
    return baseIndex;
  }

  public void setBaseIndex(int newBaseIndex)
  {
    baseIndex = newBaseIndex;
  }

  public AttributeACProcessor(AccessController accessController)
  {
    this.accessController = accessController;
  }

  public AttributeACProcessor()
  {
  }

  @Override
  public Object[] processResults(Object[] buildItems, Vector masterBuilders, Vector infoBuilders) throws PersistenceException
  {
    // The Vector overload delegates with no prebuilt items, so every item is built by its builder.
    return processResults(buildItems, masterBuilders, infoBuilders, null);
  }

  @Override
  public AccessController getAccessController()
  {
    return accessController;
  }

  @Override
  public void setAccessController(AccessController accessController)
  {
    this.accessController = accessController;
  }

  /**
   * Returns the largest from-index across the builders, or maxIndexIn if none is larger; null
   * builder lists and null index arrays are skipped.
   */
  private int findMaxIndex(List<ItemBuilder> builders, boolean accessControlled, int maxIndexIn)
  {
    int result = maxIndexIn;

    int size = (builders == null) ? 0 : builders.size();
    for(int itemNumber = 0; itemNumber < size; ++itemNumber)
    {
      ItemBuilder builder = builders.get(itemNumber);
      int[] indicies = accessControlled ? builder.getAccessControlledFromIndicies() : builder.getFromIndicies();
      int indexCount = (indicies == null) ? 0 : indicies.length;
      for(int indexNumber = 0; indexNumber < indexCount; ++indexNumber)
      {
        result = Math.max(result, indicies[indexNumber]);
      }
    }

    return result;
  }

  @Override
  public Object[] processResults(Object[] items, List<ItemBuilder> masterBuilders, List<ItemBuilder> infoBuilders, Object[] prebuiltItems) throws PersistenceException
  {
    // Sized so every index used by a master or info builder is in range. Masters with
    // access-controlled indices {0,2} and info builders with {1,3} give a max of 3 and an array of
    // 4.
    int maxIndicies = findMaxIndex(infoBuilders, false, findMaxIndex(masterBuilders, true, 0)) + 1;
    boolean[] masterBuilderFiltered = new boolean[maxIndicies];
    for(int i = 0; i < maxIndicies; ++i)
    {
      masterBuilderFiltered[i] = false;
    }

    int itemNumber = 0;
    int masterCount = (masterBuilders == null) ? 0 : masterBuilders.size();
    boolean filteredBeforeLastMaster = false;
    for(int masterNumber = 0; masterNumber < masterCount; ++masterNumber)
    {
      ItemBuilder builder = masterBuilders.get(masterNumber);
      // Prebuilt master items are taken by master position, so prebuiltItems must hold at least
      // one entry per master builder.
      Object item = (prebuiltItems == null) ? builder.build() : prebuiltItems[masterNumber];
      int[] indicies = builder.getAccessControlledFromIndicies();
      int indexBeforeBuilder = (indicies == null) ? -1 : indicies[0];
      // Only builders that produce items take an output slot, but access is checked for every
      // master item.
      if(builder.getItemCount() > 0)
      {
        items[itemNumber] = item;
        ++itemNumber;
      }

      boolean access = accessController.checkAccess(item);
      if(ACCESS_LOGGER.isInfoEnabled()) ACCESS_LOGGER.info("processResults(): itemIndex=" + masterNumber + " checkAccess=" + access);
      if((!access) && (indexBeforeBuilder >= 0))
      {
        masterBuilderFiltered[indexBeforeBuilder] = true;
      }

      // Stops at the first master whose denial filters the base index, so later masters are
      // neither built nor checked.
      if((getBaseIndex() >= 0) && masterBuilderFiltered[getBaseIndex()])
      {
        filteredBeforeLastMaster = true;
        break;
      }
    }

    if(ACCESS_LOGGER.isInfoEnabled()) ACCESS_LOGGER.info("processResults() : allFiltered=" + filteredBeforeLastMaster);
    int infoBuilderCount = ((infoBuilders == null) || filteredBeforeLastMaster) ? 0 : infoBuilders.size();
    // Returns null when the row was dropped.
    if(filteredBeforeLastMaster)
    {
      items = null;
    } else
    {
      // Prebuilt info items follow the master items and are consumed only by builders whose item
      // count is positive.
      int prebuildItemIndex = masterCount;
      for(int infoNumber = 0; infoNumber < infoBuilderCount; ++infoNumber)
      {
        ItemBuilder builder = infoBuilders.get(infoNumber);
        Object item = null;
        if(prebuiltItems == null)
        {
          item = builder.build();
        }
        else
        {
          if(builder.getItemCount() > 0)
          {
            item = prebuiltItems[prebuildItemIndex];
            ++prebuildItemIndex;
          }
        }

        if(ACCESS_LOGGER.isDebugEnabled()) ACCESS_LOGGER.debug("processResults(): builder type=" + builder.getClass().getName() + " item=" + item);

        // Snapshot items always take a slot and are never blanked by access filtering.
        if(builder instanceof SnapShotItemBuilder)
        {
          items[itemNumber] = item;
          ++itemNumber;
        } else
        {
          if(builder.getItemCount() > 0)
          {
            int[] indicies = builder.getFromIndicies();
            int indexCount = (indicies == null) ? 0 : indicies.length;
            int index = 0;
            while((index < indexCount) && ((indicies[index] < 0) || (!masterBuilderFiltered[indicies[index]]))) ++index;
            items[itemNumber] = (index == indexCount) ? item : null;
            ++itemNumber;
          }
        }
      }
    }

    if(ACCESS_LOGGER.isInfoEnabled()) ACCESS_LOGGER.info("processResults(): results=" + Arrays.toString(items));
    return items;
  }
}
