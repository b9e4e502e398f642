/*
 * Static helpers that copy, refresh, clear and print IBA values held in
 * DefaultAttributeContainers. The holder-to-holder copy first captures the source's dirty values,
 * then refreshes the source through the IBA value service. It merges the dirty values back into
 * the refreshed container by object id, then clones every value into a new container that it sets
 * on the target holder. The printing methods write one line per attribute definition to standard
 * output.
 */
package wt.occurrence;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class
        IBAHelper {

	
    private static final String RESOURCE  = "wt.occurrence.occurrenceResource";
    private static final String CLASSNAME = IBAHelper.class.getName();


    public
    IBAHelper() {
        // this is a utility class all methods are static
    }
	

    /**
     *
     * @param holder      Holder which has values which need to be copied to the holder.
     * @param holderToBeCopied Holder which needs these values copied to it.
     *
     * @exception wt.util.WTException
     */
    public static void
        copyIBAValues (final IBAHolder holder, final IBAHolder holderToBeCopied)
            throws WTException {

        // Dirty values are captured before refreshIBAValues runs, because the merge below works on
        // the refreshed holder's container. The empty default means a holder without a container
        // contributes no dirty values.
        AbstractValueView[] dirtyAttributes = new AbstractValueView[0];
        if (holder.getAttributeContainer() != null) {
            // The cast assumes a DefaultAttributeContainer; any other container type throws
            // ClassCastException.
            dirtyAttributes = ((DefaultAttributeContainer)holder.getAttributeContainer()).getDirtyAttributeValues();
            
        }
        //refresh the attribute container.
        final IBAHolder            refreshedHolder    = refreshIBAValues(holder);
        // Entries are removed from this map as they are matched. Whatever is left after the loop
        // is a dirty value with no counterpart in the refreshed container.
        final Map<ObjectIdentifier, List<AbstractValueView>> dirtyAttributesById = createDirtyAttributesByIdMap(dirtyAttributes);
        final DefaultAttributeContainer attributeContainer = (DefaultAttributeContainer) refreshedHolder.getAttributeContainer();
        final AbstractValueView[]       valuesArray           = ((DefaultAttributeContainer) attributeContainer).getAttributeValues();

        for (final AbstractValueView abstractValueView : valuesArray) {

            // Refreshed values with a null id are kept as they are. Dirty values with a null id
            // never match here and are added in the second loop.
            if (abstractValueView.getObjectID() != null) {

                final List<AbstractValueView> list = dirtyAttributesById.remove(abstractValueView.getObjectID());

                // --- replace dirty attribute instead of old one
                if (list != null && !list.isEmpty()) {
                    try {
                        for (AbstractValueView abstractValueViewDirty : list) {
                            // The refreshed value is purged for each dirty value. Only dirty
                            // values whose state is not 2 are added back, with state 3. A state-2
                            // dirty value therefore just removes the old one.
                            attributeContainer.purgeValue(abstractValueView);
                            if (abstractValueViewDirty.getState() != 2) {
                                abstractValueViewDirty.setState(3);
                                attributeContainer.addAttributeValue(abstractValueViewDirty);
                            }
                        }
                    } catch (Exception exc) {

                        // Any failure is wrapped. Purges and additions made before it stay in the
                        // container.
                        throw new WTException(exc);
                        
                    }
                }
            }
        }

        // --- add new dirty attributes
        for (Map.Entry<ObjectIdentifier, List<AbstractValueView>> entry : dirtyAttributesById.entrySet()) {
            // These dirty values had no id match, so they are added with their state unchanged,
            // unlike the replacements above.
            final List<AbstractValueView> attList = entry.getValue();
            for (AbstractValueView abstractValueViewDirty : attList) {
                attributeContainer.addAttributeValue(abstractValueViewDirty);
            }
        } // add new dirty attributess

        // The target gets a new container, so its previous IBA values are replaced rather than
        // merged with.
        final DefaultAttributeContainer defaultAttributeContainerToBeCopied = new DefaultAttributeContainer();

        // The overload clones each value, so the target does not share value objects with the
        // refreshed source.
        copyIBAValues(attributeContainer, defaultAttributeContainerToBeCopied);
        holderToBeCopied.setAttributeContainer(defaultAttributeContainerToBeCopied);
        
    } // copyIBAValues((IBAHolder, IBAHolder)


    private static Map<ObjectIdentifier, List<AbstractValueView>>
        createDirtyAttributesByIdMap (final AbstractValueView[] dirtyAttributes) {
        
        // HashMap accepts a null key. For example, dirty values A(id1), B(id1) and C(no id) become
        // {id1:[A,B], null:[C]}.
        final Map<ObjectIdentifier, List<AbstractValueView>> theDirtyAttributesByIdMap = new HashMap<ObjectIdentifier, List<AbstractValueView>>();
        for (final AbstractValueView abstractValueView : dirtyAttributes) {
            final ObjectIdentifier objectID = abstractValueView.getObjectID();
            List<AbstractValueView> attList = theDirtyAttributesByIdMap.get(objectID);
            if (attList == null) {
                attList = new ArrayList<AbstractValueView>();
                theDirtyAttributesByIdMap.put(objectID, attList);
            }
            attList.add(abstractValueView);
        }
        return theDirtyAttributesByIdMap;
        
    } // createDirtyAttributesByIdMap


    /**
     *
     * @param attributeContainer      AttributeContainer from which the values need to be copied.
     * @param attributeContainerToBeCopied AttributeContainer which needs these values copied to it.
     *
     * @exception wt.util.WTException
     */
    public static void
        copyIBAValues (final DefaultAttributeContainer attributeContainer, final DefaultAttributeContainer attributeContainerToBeCopied)
            throws WTException {
        try {

            // Constraint groups are set before any value is added, so the additions below are made
            // with the source's groups in place.
            attributeContainerToBeCopied.setConstraintGroups(attributeContainer.getConstraintGroups());

            final AbstractValueView[] values = attributeContainer.getAttributeValues();

            // A null values array is treated as empty.
            for (int i=0;values!=null && i<values.length;i++) {
                final AbstractValueView valueToBeAdded = (AbstractValueView)values[i].clone();
                // Each clone is given state 3 before it is added to the target.
                valueToBeAdded.setState(3);

                // A value rejected with IBAConstraintException is dropped and copying continues,
                // so the target can hold fewer values than the source.
                try{
                    attributeContainerToBeCopied.addAttributeValue(valueToBeAdded);
                }catch(IBAConstraintException ibaconstraintException) {
                    // values violating a constraint are skipped
                }
            }
            // This is set after all values are added. It is the same parameter refreshIBAValues
            // passes to the service.
            attributeContainerToBeCopied.setConstraintParameter("CSM");

        } catch (final WTPropertyVetoException propertyVetoException ) {

            throw new WTException(propertyVetoException);

        }
    } // copyIBAValues((DefaultAttributeContainer, DefaultAttributeContainer)


    /**
     *
     * @param holder Holder on which the IBA values are to be refreshed.
     *
     * @return Holder with deserialized attribute container.
     * @exception wt.util.WTException
     */
    public static IBAHolder
        refreshIBAValues (final IBAHolder holder)
            throws WTException {
        try {
            // The service returns the refreshed holder, and callers must use that return value.
            // RemoteException is rethrown as WTException.
            return IBAValueHelper.service.refreshAttributeContainer( holder, "CSM", null, null );

        } catch (final RemoteException remoteException) {
            
            throw new WTException(remoteException);
            
        }
    } // refreshIBAValues


    /**
     *
     * @param abstractValueHolder Holder from which the IBA values are to be deleted.
     *
     * @return Holder with no IBA values.
     * @exception wt.util.WTException
     */
    public static IBAHolder
        deleteAllIBAValues (final IBAHolder abstractValueHolder)
            throws WTException {
        // A null container leaves the holder untouched. In every case the same holder object is
        // returned, changed in place.
        DefaultAttributeContainer defaultAttributeContainer =
            (DefaultAttributeContainer)abstractValueHolder.getAttributeContainer();

        if (defaultAttributeContainer != null) {
            final AttributeDefDefaultView attributeDefDefaultViews[] = defaultAttributeContainer.getAttributeDefinitions();

            // Values are deleted one attribute definition at a time, covering every definition the
            // container reports.
            for (int i = 0; i < attributeDefDefaultViews.length; i++) {
                defaultAttributeContainer.deleteAttributeValues(attributeDefDefaultViews[i]);

            }
        }
        return abstractValueHolder;
        
    } // deleteAllIBAValues


    /**
     *
     * Prints all the IBA values that are set to the holder.
     *
     * @exception wt.util.WTException
     */
    public static void
        printIBAValues (final IBAHolder holder)
            throws WTException {

        final DefaultAttributeContainer defaultAttributeContainer =
            (DefaultAttributeContainer) holder.getAttributeContainer();
        // A holder without a container prints a message instead of failing.
        if (defaultAttributeContainer != null) {
            printIBAValues (defaultAttributeContainer);
        } else{
            println("no attribute container");
        }
    } // printIBAValues((IBAHolder)


    public static void
        printIBAValues (final DefaultAttributeContainer attributeContainer)
            throws WTException {

        final AttributeDefDefaultView attributeDefinition        [] = attributeContainer.getAttributeDefinitions();

        // An empty definition list prints the single line "no IBA values".
        if (attributeDefinition.length == 0) {
            println("no IBA values");
        }else{
            for (int i = 0; i < attributeDefinition.length; i++) {
                final String name         = attributeDefinition[i].getName();
                int          counterValue = 0;

                print(name + " = ");
                final AbstractValueView[] attributeValues =
                    attributeContainer.getAttributeValues(attributeDefinition[i]);

                // The first value is printed without a separator and each later one with ", "
                // before it. For example, values 5 and 7 print "length = 5, 7"; a definition with
                // no values prints "length = " and a newline.
                if (attributeValues.length > 0) {
                    printIBAValue(attributeValues[counterValue]);
                }
                for (int j = 1; j < attributeValues.length; j++) {
                    print(", ");
                    printIBAValue(attributeValues[j]);
                }
                println();
            }
        }
    } // printIBAValues((DefaultAttributeContainer)


    /**
     * This method prints the IBA value using localized display string.
     *
     */
    private static void
        printIBAValue (final AbstractValueView abstractValueView) {
        // Output uses the localized display string, so the text can vary with locale.
        print(abstractValueView.getLocalizedDisplayString());
        
    } // printIBAValue


    /**
     * All printing goes through these wrappers to System.out.
     */
    private static void
        println (final Object object) {
        
        System.out.println(object);
        
    } // println((Object)


    private static void
        println () {
        
        System.out.println();
        
    } // println()


    private static void
        print (final Object object) {
        
        System.out.print(object);
        
    } // print((Object)


} // IBAHelper
