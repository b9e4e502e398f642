/*
 * Restricts and filters view-managed versions to one view, optionally its ancestor views, and
 * optional Variation1 and Variation2 values. appendSearchCriteria narrows a database query to the
 * set view's chain plus view-independent rows. process then narrows the fetched results per
 * master: view-independent objects pass straight through, while each master's other versions go
 * through filterByView, then the Variation1 filter, then the Variation2 filter. Both paths read
 * the shared viewRef, parentIncluded and variation fields, which the factories fill through
 * setView and the variation setters, and which the readVersion methods restore from two stream
 * layouts.
 */
package wt.vc.config;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeComparator;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.dynamicenum.DynamicEnumerationHelper;
import wt.inf.container.WTContainer;
import wt.introspection.PropertyDisplayName;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Mastered;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * Each of the two version UIDs listed here has a matching readVersion method below, and the four
 * declared properties are the fields this class reads directly.
 */
@GenAsObjectMappable(interfaces = { ConfigSpec.class }, versions = { 6137893894671867574L,
    2226415949472060837L }, 
        properties = {
        @GeneratedProperty(name = "parentIncluded", type = boolean.class, initialValue = "true", supportedAPI = SupportedAPI.PUBLIC, javaDoc = "If set to true, search the parents of the view if no match is found for the view-dependent versions of the master.  If false, only versions in the specified view or view-dependent will match."),
        @GeneratedProperty(name = "viewRef", type = ViewReference.class, supportedAPI = SupportedAPI.PRIVATE, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {})),
        @GeneratedProperty(name = "variation1", type = Variation1.class),
        @GeneratedProperty(name = "variation2", type = Variation2.class) })
 public class ViewConfigSpec
       extends _ViewConfigSpec {
    // Property key used as the display-name argument and as the event's property name when setView
    // vetoes a view.
    public static final String VIEW = "view";

    static final long serialVersionUID = 1;


    
    // Returns null when no view is set. A view deleted after it was set surfaces as
    // ObjectNoLongerExistsException rather than wrapped in a runtime exception.
    public View getView()
                 throws ObjectNoLongerExistsException {
      View vw = null;
      try {
        vw = (viewRef==null) ? null : (View)viewRef.getObject();
      }
      catch(WTRuntimeException wtre) {
        // The reference lookup wraps failures in WTRuntimeException, so only a nested
        // ObjectNoLongerExistsException is unwrapped and any other cause is rethrown unchanged.
        Throwable t = wtre.getNestedThrowable();
        if(t instanceof ObjectNoLongerExistsException) {
          throw (ObjectNoLongerExistsException)t;
        }
        else {
          throw wtre;
        }
      }
      return vw;
    }
    
    // Accepts only a persisted view, and null clears the view. Any rejection leaves viewRef as it
    // was and is reported as a WTPropertyVetoException whose event carries the old and new view
    // identities.
    public void setView(View theView)
                 throws WTPropertyVetoException {
      try {
        if(theView != null) {
          if(PersistenceHelper.isPersistent(theView)) {
            viewRef = ViewReference.newViewReference(theView);
          }
          else {
            // Throwing here sends an unsaved view down the same veto path as a failure to build
            // the reference.
            throw new WTException(); 
          }
        }
        else {
          viewRef = null;
        }
      }
      catch(WTException noPst) {
        Object args[] = { new PropertyDisplayName(CLASSNAME, VIEW) };
        String oldId = null;
        // The old identity is best effort: if the stored view cannot be refreshed or read, the
        // event's old value stays null.
        if(viewRef != null) {
          try {
            viewRef.refresh();
            oldId = viewRef.getObject().getIdentity();
          }
          catch(WTException noObj) {
          }
        }
        throw new WTPropertyVetoException("wt.fc.fcResource", "7", args, //$NON-NLS-1$ //$NON-NLS-2$
            new PropertyChangeEvent(this, VIEW, oldId, 
                ((theView == null) ? null : theView.getIdentity())));
      }
    }
    
    // Works on a clone, so the caller's QuerySpec keeps its own conditions. The class at index 0
    // must be ViewManageable, otherwise WTInvalidParameterException is raised.
    public QuerySpec appendSearchCriteria(QuerySpec inputQs)
                     throws WTException, QueryException {
      Class cls0 = inputQs.getClassAt(0);
      int thisClassIndex = 0;
      if( inputQs == null || !ViewManageable.class.isAssignableFrom(cls0) ) {
        Object args[] = { ViewManageable.class.getName() };
        throw new WTInvalidParameterException("wt.vc.config.configResource", "0", args);
      }
      else {
        QuerySpec qs = (QuerySpec)inputQs.clone();
  
  //  re-look up the View
        try {
          // Refreshing first makes a view that can no longer be fetched fail here, with resource
          // key 4, before any condition is added.
          if(viewRef != null) {
            viewRef.refresh();
          }
        }
        catch(WTException nullView) {
          Object args[] = { View.class.getName() };
          throw new WTException("wt.vc.config.configResource", "4", args);   
        }
  
        // An AND joiner is added only when conditions already exist and the current where clause
        // ends with a closing parenthesis.
        if( qs.getConditionCount() > 0 &&
            qs.getWhere().endsWith(String.valueOf(')')) ) {
          qs.appendAnd();
        }
        qs.appendOpenParen();
  
        // For Workable classes the private-working-state condition from WorkInProgressHelper is
        // ANDed in ahead of the view group, unless ConfigHelper reports that the query already
        // filters private working copies.
        if( Workable.class.isAssignableFrom(qs.getClassAt(0)) &&
            !ConfigHelper.hasFilteredPrivateWorkingCopies(qs) ) {
          qs.appendWhere(WorkInProgressHelper.getSearchCondition(qs.getClassAt(0),
                             WorkInProgressState.PRIVATE_WORKING, false), 
                         new int[]{thisClassIndex});
          qs.appendAnd();
        }
        qs.appendOpenParen();
        // Builds one OR term per view. Example: view V whose parent P has no parent, with
        // parentIncluded true, gives (view.key = V OR view.key = P OR view null). With
        // parentIncluded false only the V and null terms remain, and with no view set only the
        // null term remains.
        View vw = getView();
        while(vw != null) {
          qs.appendWhere(new SearchCondition(cls0, "view.key", "=",
                  PersistenceHelper.getObjectIdentifier(vw)), 
                  new int[] { thisClassIndex });
          qs.appendOr();
          vw = (isParentIncluded()) ? ViewHelper.service.getParent(vw) : null;
        }
        //null view is for view-independent versions
        qs.appendWhere(new SearchCondition(cls0, "view", true), 
                        new int[] { thisClassIndex });
        // The first close paren ends the view group, and the second ends the group opened before
        // the work-in-progress condition.
        qs.appendCloseParen();
        qs.appendCloseParen();
  
        // An extra variation condition, with a null value passed to ViewHelper, is appended only
        // when the matching variation is unset. A set variation adds nothing to the query and is
        // applied only in process.
        if(variation1 == null) {
          qs = ViewHelper.appendWhereVariation(qs, cls0, new int[] { thisClassIndex }, 
                                               Variation1.class, null, false);
        }
        if(variation2 == null) {
          qs = ViewHelper.appendWhereVariation(qs, cls0, new int[] { thisClassIndex }, 
                                               Variation2.class, null, false);
        }
  
        return qs;
      }
    }
    
    // Null or empty input gives an empty result. Otherwise every element must be ViewManageable,
    // or a ConfigException is thrown. Objects with no view are kept as they are and come first,
    // followed by the survivors of each master's filters.
    public QueryResult process(QueryResult inputQR)
                       throws WTException {
      QueryResult resultQR;
  
      if(inputQR == null || !inputQR.hasMoreElements()) {
        resultQR = new QueryResult();
      }
      else {
  //  validate the classes and group the objects by master
        ObjectVector nullViewVct = new ObjectVector();
        Map sortMap = new HashMap();
        while(inputQR.hasMoreElements()) {
          Object obj = inputQR.nextElement();
          if(!(obj instanceof ViewManageable)) {
            Object args[] = { "results",
                              ViewManageable.class.getName() };
            throw new ConfigException("wt.vc.config.configResource", "1", args);
          }
          // Versions that have a view are grouped by master so that each master gets its own best
          // match. The HashSet drops duplicate objects.
          if( ViewHelper.getView((ViewManageable)obj) != null ) {
            Mastered master = ((ViewManageable)obj).getMaster();
            if(sortMap.get(master) == null) {
              sortMap.put(master, new HashSet());
            }
            ((Collection)sortMap.get(master)).add((ViewManageable)obj);
          }
          else {
            nullViewVct.addElement(obj);
          }
        }
        // Rewinds the caller's QueryResult after it has been fully read, so the caller can read it
        // again.
        inputQR.reset();
  
  //  filtered results of each master
        Iterator sortIt = sortMap.entrySet().iterator();
        while(sortIt.hasNext()) {
          Collection coll = (Collection)((Map.Entry)sortIt.next()).getValue();
          // Order matters: the view filter keeps only the nearest view's versions, and each
          // variation filter then narrows within those.
          coll = filterByView(coll, getView());
          coll = filterByVariation(coll, getVariation1(), Variation1.class);
          coll = filterByVariation(coll, getVariation2(), Variation2.class);
          Iterator cit = coll.iterator();
          while(cit.hasNext()) {
            ViewManageable vm = (ViewManageable)cit.next();
            nullViewVct.addElement(vm);
          }
        }
        resultQR = new QueryResult(nullViewVct);
      }
      return resultQR;
    }
    
    // An unsaved view is rejected with WTPropertyVetoException through setView.
    public static ViewConfigSpec newViewConfigSpec(View view)
                                 throws WTPropertyVetoException {
      ViewConfigSpec cs = new ViewConfigSpec();
      cs.initialize(view);
      return cs;
    }
    
    protected void initialize(View theView)
                    throws WTPropertyVetoException {
      setView(theView);
    }
    
    public static ViewConfigSpec newViewConfigSpec(View view, Variation1 variation1, Variation2 variation2)
                                 throws WTPropertyVetoException {
      ViewConfigSpec cs = new ViewConfigSpec();
      cs.initialize(view, variation1, variation2);
      return cs;
    }
    
    // The view is set first, so a vetoed view stops construction before either variation is
    // applied.
    protected void initialize(View theView, Variation1 variation1, Variation2 variation2)
                    throws WTPropertyVetoException {
      setView(theView);

      setVariation1(variation1);
      setVariation2(variation2);
    }

    // Leaves the view unset, so appendSearchCriteria matches only view-independent rows and
    // filterByView keeps every version.
    public static ViewConfigSpec newViewConfigSpec() {
      return new ViewConfigSpec();
    }

    
    // Reads the fields in stream order: parentIncluded, then Variation1 and Variation2 as strings,
    // then the view reference. Each variation string is first resolved as a general enumerated
    // type and, if that is rejected, through the variation class's own lookup.
    @Override
    boolean readVersion6137893894671867574L(ObjectInput input,
                                                long serialVersionUID, boolean inheriting)
                                         throws IOException, ClassNotFoundException {
      parentIncluded = input.readBoolean();
      String v1 = (String)input.readObject();
      try {
        variation1 = (Variation1)EnumeratedTypeUtil.toEnumeratedType(v1);
      }
      catch(WTInvalidParameterException noObj) {
        variation1 = Variation1.toVariation1(v1);
      }
      String v2 = (String)input.readObject();
      try {
        variation2 = (Variation2)EnumeratedTypeUtil.toEnumeratedType(v2);
      }
      catch(WTInvalidParameterException noObj) {
        variation2 = Variation2.toVariation2(v2);
      }
      viewRef = (ViewReference)input.readObject();
      return true;
    }
    // This stream layout carries only parentIncluded and the view reference, and it does not
    // assign the variation fields.
    boolean readVersion2226415949472060837L(ObjectInput input,
                                                long serialVersionUID, boolean inheriting)
                                         throws IOException, ClassNotFoundException {
      parentIncluded = input.readBoolean();
      viewRef = (ViewReference)input.readObject();
      return true;
    }
    

    public Object getRelationalConfigSpec()
                  throws WTException {
      return null;
    }
    
    // Walks from the given view up through its parents and returns the versions in the first view
    // that has any, so the nearest view in the chain wins. Example: chain V, P, G with versions
    // only in P and G gives the P versions. Versions in views off the chain are dropped, empty
    // input gives an empty set, and a null view returns a copy of every input. The walk does not
    // consult parentIncluded.
    protected static Collection<ViewManageable> filterByView(final Collection<ViewManageable> coll, final View view)
                                                              throws WTException {
      final Collection<ViewManageable> result = new HashSet<ViewManageable>();
      if ((coll == null) || coll.isEmpty()) return result;
      if (view == null) {
        result.addAll(coll);
        return result;
      }
      View rightOneAsPerlocality = view;
      while (rightOneAsPerlocality != null) {
          // Once a level has matched, no higher parent is scanned.
          if (result.isEmpty() == false) break;
          for (ViewManageable viewManageable : coll) {
              if (PersistenceHelper.isEquivalent(rightOneAsPerlocality, ViewHelper.getView(viewManageable)))
              result.add(viewManageable);
          }
          rightOneAsPerlocality = ViewHelper.service.getParent(rightOneAsPerlocality);
      }
      return result;
    }

    // With no target value, only versions without this variation are kept. With a target, exact
    // matches win. Failing that, the other values are tried in ascending order and the first value
    // with any match is kept. Failing that too, versions without the variation are kept. Example:
    // target A, versions carrying B and C, with B ordered before C, gives the B versions.
    protected static Collection<ViewManageable> filterByVariation(Collection<ViewManageable> coll, EnumeratedType t, Class e)
                                                                   throws WTException {
      Collection<ViewManageable> result = new HashSet<ViewManageable>();

      if( coll == null || coll.isEmpty() ) {
        return result;
      }
      else if(t == null) {
        for (ViewManageable viewManageable : coll) {
            EnumeratedType eT = ViewHelper.getVariation(viewManageable, e);
            if( eT == null ) {
              result.add(viewManageable);
            }
        }
        return result;
      }
      for (ViewManageable vm : coll) {
          EnumeratedType eT = ViewHelper.getVariation(vm, e);
          if( t.equals(eT) ) {
            result.add(vm);
          }
      }
      if(result.isEmpty()) {
        // Gets every value of the variation's enumeration, sorted ascending by order, with the
        // target removed because it already matched nothing.
        SortedSet sortSet = DynamicEnumerationHelper.getSortedValueSet((WTContainer) null,
                                e.getCanonicalName(), true, 
                                new EnumeratedTypeComparator.AscendingOnOrder());
        sortSet.remove(t);
        Iterator varIt = sortSet.iterator();
        while(varIt.hasNext()) {
          EnumeratedType currentT = (EnumeratedType)varIt.next();
          for (ViewManageable vm : coll) {
              EnumeratedType eT = ViewHelper.getVariation(vm, e);
              if( currentT.equals(eT) ) {
                result.add(vm);
              }
          }
          if(!result.isEmpty()) {
            break;
          }
        }
        if(result.isEmpty()) {
          for (ViewManageable vm : coll) {
              EnumeratedType eT = ViewHelper.getVariation(vm, e);
              if( eT == null ) {
                result.add(vm);
              }
          }
        }
      }
      return result;
    }
    
 }
