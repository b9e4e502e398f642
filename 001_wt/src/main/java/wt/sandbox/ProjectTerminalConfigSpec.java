/*
 * Wraps a business config spec so that queries built through it also drop contained objects held
 * in project containers, except those in the originating object's own project, and add the
 * SandboxHelper hidden-object filter unless the originating object is itself reported hidden.
 * appendSearchCriteria first lets the wrapped spec build its criteria, then appends these
 * restrictions to the same QuerySpec. process is passed straight to the wrapped spec.
 * getRelationalConfigSpec wraps the wrapped spec's relational form so that relational queries also
 * go through appendSearchCriteria. Externalization stores the originating object and then the
 * wrapped spec.
 */
package wt.sandbox;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.projmgmt.admin.Project2;
import wt.query.ClassAttribute;
import wt.query.LogicalOperator;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.RelationalConfigSpec;
import wt.vc.config.RelationalConfigSpecBridge;

public class ProjectTerminalConfigSpec implements ConfigSpec, Externalizable
{
	private static final long serialVersionUID = -223644060775676473L;

	private Persistable originatingObject;
	
	private ConfigSpec businessConfigSpec;
	
	/**
	 * Externalizable needs a public no-arg constructor; both fields stay null until readExternal
	 * fills them.
	 */
	public ProjectTerminalConfigSpec()
	{
	}

	public ProjectTerminalConfigSpec(Persistable originatingObject, ConfigSpec cs)
	{
		this.originatingObject=originatingObject;
		this.businessConfigSpec=cs;
	}
	
	@Override
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException
	{
		// Reads in the same order writeExternal writes: the originating object first, then the
		// business spec.
		this.originatingObject=(Persistable)input.readObject();
		this.businessConfigSpec=(ConfigSpec)input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeObject(this.originatingObject);
		output.writeObject(this.businessConfigSpec);
	}

	@Override
	public QuerySpec appendSearchCriteria(QuerySpec spec) throws WTException,
			QueryException
	{
		QuerySpec originalSpec=businessConfigSpec.appendSearchCriteria(spec);
		Class primaryClass=originalSpec.getPrimaryClass();
		// Holds the from-list index (0, the primary class) that the search conditions below bind
		// to; the same array is reused for the hidden-object filter.
		int initialConditionIdx[] = {0};
		if (WTContained.class.isAssignableFrom(primaryClass)&&(originatingObject instanceof WTContained))
		{
			originalSpec.setAdvancedQueryEnabled(true);
			// Ids of all project containers
			QuerySpec subQuery = new QuerySpec();
            subQuery.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", subQuery.appendClassList(Project2.class,false), true);
			
            // Prefixes AND only when the wrapped spec already left conditions, so the WHERE clause
            // never starts with a bare AND.
            if(originalSpec.getConditionCount() > 0)
	        {
	            originalSpec.appendAnd();
	        }
	        // Exclude objects in projects, except the originating object's own project
	        originalSpec.appendOpenParen();
        	// This aliases initialConditionIdx rather than copying it, so both names refer to the
        	// same index.
        	int whereIndex[] = initialConditionIdx;
	        originalSpec.appendWhere(new SearchCondition(new ClassAttribute(WTContained.class, "containerReference.key.id"), 
	        		"NOT IN", new SubSelectExpression(subQuery))
	        		, whereIndex);
	        // The OR branch is added only when the originating object's container is a Project2;
	        // otherwise every object in any project is excluded. Example: if its project id is 42,
	        // the clause becomes (container id NOT IN all project ids OR container id = 42).
	        if (Project2.class.isAssignableFrom(((WTContained)originatingObject).getContainerReference().getReferencedClass()))
	        {
	        	originalSpec.appendOr();
		        originalSpec.appendWhere(new SearchCondition(WTContained.class, "containerReference.key.id", "=", ((ObjectIdentifier)((WTContained)originatingObject).getContainerReference().getKey()).getId()), whereIndex);
	        }
	        originalSpec.appendCloseParen();
		}
		
        if(Persistable.class.isAssignableFrom(primaryClass) && !SandboxHelper.isObjectHidden(originatingObject))
        {
        	// The filter is joined with AND only if conditions already exist; with none it is
        	// appended with no connector.
        	if(originalSpec.getConditionCount() > 0)
	        {
            	SandboxHelper.addHiddenObjectFilter(originalSpec, primaryClass,initialConditionIdx[0], LogicalOperator.AND);
            }
            else
            {
                SandboxHelper.addHiddenObjectFilter(originalSpec, primaryClass,initialConditionIdx[0], null);
            }
        }
		return originalSpec;
	}

	@Override
	public QueryResult process(QueryResult result) throws WTException
	{
		return businessConfigSpec.process(result);
	}

	@Override
	public Object getRelationalConfigSpec() throws WTException
	{
		 // Returns null when the wrapped spec has no relational form, and this object itself when
		 // that form is neither a bridge nor a RelationalConfigSpec.
		 if(businessConfigSpec.getRelationalConfigSpec() != null)
	        {
			 final Object relational_config_spec = businessConfigSpec.getRelationalConfigSpec();
			 if (relational_config_spec instanceof RelationalConfigSpecBridge)
			 {
				 // The bridge is rebuilt around this wrapper, keeping the wrapped bridge's
				 // latest-preferred flag.
				 return new RelationalConfigSpecBridge(this,  ((RelationalConfigSpecBridge) relational_config_spec).isLatestPreferred());
			 }
			 else if (relational_config_spec instanceof RelationalConfigSpec)
			 {
				 return new RelationalConfigSpec () {

		            private static final long serialVersionUID = -437194651187524353L;

		            public OrderBy[] getOrder(QuerySpec queryspec)
	                throws WTException
		            {
		                return ((RelationalConfigSpec)relational_config_spec).getOrder(queryspec);
		            }

		            // Ignores querySpec and index and applies this wrapper's full criteria to
		            // targetSpec.
		            public QuerySpec append(QuerySpec querySpec, int index, QuerySpec targetSpec) throws WTException
		            {
		                return ProjectTerminalConfigSpec.this.appendSearchCriteria(targetSpec);
		            }

					@Override
					public void readExternal(ObjectInput input) throws IOException,
							ClassNotFoundException
					{
						// Serializing the anonymous spec writes and reads the outer wrapper's two
						// fields.
						ProjectTerminalConfigSpec.this.readExternal(input);						
					}

					@Override
					public void writeExternal(ObjectOutput output)
							throws IOException
					{
						ProjectTerminalConfigSpec.this.writeExternal(output);
					}

		        };
			 }
	         return this;
	        }
		 else
		 {
			 return null;
		 }
	}

}
