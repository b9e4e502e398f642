package wt.tools.boot;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.taskdefs.CallTarget;
import org.apache.tools.ant.taskdefs.Property;

/**
 * Ant task that selects the component jars of the given logical jars by type, optionally adds
 * their children, always adds the root jars that index them, and then builds them through a target
 * or an external Ant file.
 */
public class MakeClientJarTask extends Task
{
	private static final String MANIFEST_SUFFIX = ".manifest";

	private static final String INCLUDES_SUFFIX = ".includes";

	private static final String[] ALLOWABLE_JAR_COMPONENT_TYPES = 
		{ "ALL", "Head", "Root", "FCS", "DSU", "Cust" };

	private File jarManifestsDir;
	
	/**
	 * The directory with the jar contents.
	 */
	private File jarContentsDir;
	
	private String logicalJarNames;
	
	private String jarComponentType;
	
	/**
	 * Will expand the selected jars to include the jars they depend on.
	 */
	private boolean doDeepBuild;

	/**
	 * The name of the Ant project file that is to be executed for each jar
	 */
	private File makeJarAntProjectFile;

	/**
	 * The name of the Ant target that is to be called
	 */
	private String makeJarAntTargetName;

	/**
	 * The directory in which built JARs are looked up
	 */
	private String jarCodebaseDir;

	/**
	 * Whether to log activity without doing it. 
	 */
	private boolean traceOnly;

	public void setJarManifestsDir( File jarManifestsDir )
	{
		this.jarManifestsDir = jarManifestsDir;
	}

	public void setJarContentsDir( File jarContentsDir )
	{
		this.jarContentsDir = jarContentsDir;
	}

	public void setLogicalJarNames( String logicalJarNames )
	{
		this.logicalJarNames = logicalJarNames;
	}

	public void setJarComponentType( String jarComponentType )
	{
		this.jarComponentType = jarComponentType;
	}

	public void setDoDeepBuild( boolean doDeepBuild )
	{
		this.doDeepBuild = doDeepBuild;
	}
	
	public void setMakeJarAntProjectFile( File makeJarAntProjectFile )
	{
		this.makeJarAntProjectFile = makeJarAntProjectFile;
	}

	public void setMakeJarAntTargetName( String makeJarAntTargetName )
	{
		this.makeJarAntTargetName = makeJarAntTargetName;
	}

	public void setJarCodebaseDir( String jarCodebaseDir )
	{
		this.jarCodebaseDir = jarCodebaseDir;
	}

	public void setTraceOnly( boolean traceOnly )
	{
		this.traceOnly = traceOnly;
	}

	/**
	 * The main entry point invoked by the Ant framework 
	 * @exception BuildException
	 */
	public void execute()
		throws BuildException
	{
		if ( this.jarManifestsDir == null )
			this.jarManifestsDir = new File( getProject().getBaseDir(), "jarManifests" );
		if ( ! this.jarManifestsDir.isDirectory() )
			throw new BuildException( "jarManifestsDir must be a directory" );

		if ( this.jarContentsDir == null )
			this.jarContentsDir = new File( getProject().getBaseDir(), "jarContents" );
		if ( ! this.jarContentsDir.isDirectory() )
			throw new BuildException( "jarContentsDir must be a directory" );

		// A value starting with '$' is treated as an Ant property reference that was never set.
		if ( this.logicalJarNames == null 
		     || this.logicalJarNames.length() == 0
		     || this.logicalJarNames.charAt( 0 ) == '$' )
			throw new BuildException( "Must specify logicalJarNames" );

		sanitizeJarComponentType();
		Set logicalJars = AntTaskUtils.getLogicalJarNameSet( this.logicalJarNames );
		Set jars = new TreeSet(); // lexically ordered

		for( Iterator i = logicalJars.iterator(); i.hasNext(); )
		{
			String logicalJar = (String)i.next();
			// Each component type selects a fixed set of suffixes. For example, "DSU" selects the
			// base, Cust and DSU jars, and adds FCS only when the FCS jar has not yet been built.
			if ( "ALL".equals( this.jarComponentType ) 
				|| "Head".equals( this.jarComponentType )
				|| "Root".equals( this.jarComponentType )
				|| "DSU".equals( this.jarComponentType )
				|| "Cust".equals( this.jarComponentType ) )
				addIfDescrExists( jars, logicalJar );
			if ( "ALL".equals( this.jarComponentType ) 
				|| "Cust".equals( this.jarComponentType )
				|| "DSU".equals( this.jarComponentType )
				|| "FCS".equals( this.jarComponentType ) )
				addIfDescrExists( jars, logicalJar + "Cust" );
			if ( "ALL".equals( this.jarComponentType ) 
				|| "DSU".equals( this.jarComponentType )
				|| "FCS".equals( this.jarComponentType ) )
				addIfDescrExists( jars, logicalJar + "DSU" );
			if ( "ALL".equals( this.jarComponentType ) 
				|| "FCS".equals( this.jarComponentType ) )
				addIfDescrExists( jars, logicalJar + "FCS" );
			else
				addIfDescrExistsButNoJarFound( jars, logicalJar + "FCS" );
		}
		
		if ( jars.isEmpty() )
		{
			getProject().log( "  Warning: No jars selected for rebuild", Project.MSG_WARN );
			return; // exit
		}

		try
		{
			JarDependencies dependencies = new JarDependencies( this.jarManifestsDir );

			if ( "Root".equals( this.jarComponentType ) )
			{
				for( Iterator i = jars.iterator(); i.hasNext(); )
				{
					String jar = (String)i.next();
					if ( ! dependencies.isRootJar( jar ) )
						i.remove();
				}

				if ( jars.isEmpty() )
				{
					getProject().log( "  Warning: No root jars selected for rebuild", Project.MSG_WARN );
					return; // exit
				}
			}

			// The array is a snapshot, so jars added to the set by the loops below are not
			// themselves expanded in these loops.
			String[] jarsArray = (String[])jars.toArray( new String[jars.size()] );

			// If deep build selected, include the children of any selected jar.
			// If a deep build was not selected, skip this step.
			for( int i = 0; i < jarsArray.length; ++i )
				if ( this.doDeepBuild )
					addChildren( jarsArray[i], jars, dependencies, new HashSet() );
			
			// Include the root jars that index the selected jars
			for( int i = 0; i < jarsArray.length; ++i )
				addIndexedParents( jarsArray[i], jars, dependencies, new HashSet() );

			List nonIndexedJars = new ArrayList( jars.size() );
			List indexedJars = new LinkedList();
			// The TreeSet gives lexical order, which is kept for jars that are not root jars.
			for( Iterator i = jars.iterator(); i.hasNext(); )
			{
				String jar = (String)i.next();
				if ( ! dependencies.isRootJar( jar ) )
					nonIndexedJars.add( jar );
				else
					indexedJars.add( jar );
			}
			
			// Do all non-indexed jars first since we don't have to worry about ordering them.
			for( Iterator i = nonIndexedJars.iterator(); i.hasNext(); )
			{
				String jar = (String)i.next();
				buildJarComponent( jar, false );
			}

			// Jars that take part in an index must be built in dependency order,
			// so they are sorted before indexing them.
			sortJars( indexedJars, dependencies );
			for( Iterator i = indexedJars.iterator(); i.hasNext(); )
			{
				String jar = (String)i.next();
				buildJarComponent( jar, true );
			}
		}
		catch( FileNotFoundException e )
		{
			throw new BuildException( e );
		}
		catch( IOException e )
		{
			throw new BuildException( e );
		}
	}

	/**
	 * Sorts the jars so that the jars they depend on come first.
	 */
	private void sortJars( List list, JarDependencies dependencies )
	{
		int n = list.size();
		for( int i=0; i < n-1; ++i )
		{
			String iJarName = (String)list.get( i );
			int smallestIdx = i;
			
			// If this jar depends upon a subsequent jar, then make the subsequent jar first in the set.
			for( int j=i+1; j < n; ++j )
			{
				String jJarName = (String)list.get( j );
				if ( dependsOn( iJarName, jJarName, dependencies ) )
				{
					iJarName = jJarName;
					smallestIdx = j;
				}
			}
			if ( smallestIdx != i )
			{
				list.remove( smallestIdx );
				list.add( i, iJarName );
			}
		}
	}

	/**
	 * Determines if jarName1 depends upon jarName2 directly or indirectly.
	 */
	private static boolean dependsOn(
			String jarName1,
			String jarName2,
			JarDependencies dependencies )
	{
		Collection childJarNames = dependencies.getChildJarNames( jarName1 );
		if ( childJarNames == null )
			return false;
		if ( childJarNames.contains( jarName2 ) )
			return true;
		for( Iterator i = childJarNames.iterator(); i.hasNext(); )
		{
			String childJarName = (String)i.next();
			if ( dependsOn( childJarName, jarName2, dependencies ) )
				return true;
		}
		return false;
	}

	private void addChildren(
			String jarName,
			Set jarList,
			JarDependencies dependencies,
			Set examinedSet )
	{
		// If jarName has already been examined via a separate path, exit.
		// There is no need for additional examination.
		if ( examinedSet.contains( jarName ) )
			return;
		examinedSet.add( jarName );

		// If this jar depends upon no other jar, there is nothing to add.
		Collection childJarNames = dependencies.getChildJarNames( jarName );
		if ( childJarNames == null )
			return; // nothing to do
		
		// Recursively add the known child jars and their children.
		for( Iterator i = childJarNames.iterator(); i.hasNext(); )
		{
			String childJarName = (String)i.next();
			// Children without a manifest of their own are skipped, so only buildable jars are
			// added.
			if ( dependencies.isKnownJar( childJarName ) )
			{
				jarList.add( childJarName );
				addChildren( childJarName, jarList, dependencies, examinedSet );
			}
		}
	}

	private void addIndexedParents(
			String jarName,
			Set jarList,
			JarDependencies dependencies,
			Set examinedSet )
	{
		// If jarName has already been examined via a separate path, exit.
		// There is no need for additional examination.
		if ( examinedSet.contains( jarName ) )
			return;
		examinedSet.add( jarName );

		// If no jar depends upon this jar, there is nothing to add.
		Collection parentJarNames = dependencies.getParentJarNames( jarName );
		if ( parentJarNames == null )
			return; // nothing to do
		
		// Recursively add the root jars among the parents of this jar.
		for( Iterator i = parentJarNames.iterator(); i.hasNext(); )
		{
			String parentJarName = (String)i.next();
			// Non-root parents are not added, but the walk continues through them to reach root
			// jars higher up.
			if ( dependencies.isRootJar( parentJarName ) )
				jarList.add( parentJarName );

			addIndexedParents( parentJarName, jarList, dependencies, examinedSet );
		}
	}

	/**
	 * Build another jar.  This method simply bundles up the properties passed in by the Ant task
	 * and hands off the build to either an internal MakeJar.xml target or an external
	 * make jar Ant project file.
	 */
	private void buildJarComponent( String jarName, boolean doIndex )
	{
		if ( this.traceOnly )
		{
			getProject().log(
				"  " + getClass().getName() + ".buildJarComponent(" + jarName + "," + doIndex + ")",
				Project.MSG_INFO );
			return;
		}

		Task task;
		// When no external file is given, or the given file is the project's own MakeJar.xml, the
		// target is called in this project. The "index" parameter is set only for root jars.
		if ( this.makeJarAntProjectFile == null
		     || this.makeJarAntProjectFile.toString().charAt( 0 ) == '$'
			 || this.makeJarAntProjectFile.equals( 
			 		new File( getProject().getBaseDir(), "MakeJar.xml" ) ) )
		{
			CallTarget callTarget = new CallTarget();
			callTarget.setProject( getProject() );
			callTarget.setOwningTarget( getOwningTarget() );
			callTarget.setInheritAll( true );
			callTarget.setInheritRefs( true );
			callTarget.setTarget( this.makeJarAntTargetName );
			
			Property property = callTarget.createParam();
			property.setName( "jarName" );
			property.setValue( jarName );
			
			if ( doIndex )
			{
				property = callTarget.createParam();
				property.setName( "index" );
				property.setValue( "true" );
			}
			task = callTarget;
		}
		else
		{
			Ant ant = new Ant();
			ant.setProject( getProject() );
			ant.setOwningTarget( getOwningTarget() );
			ant.setInheritAll( true );
			ant.setInheritRefs( true );
			ant.setDir( getProject().getBaseDir() );
			ant.setAntfile( this.makeJarAntProjectFile.toString() );
			// An empty target name leaves the external project's default target in effect.
			if ( this.makeJarAntTargetName != null && this.makeJarAntTargetName.length() != 0 )
				ant.setTarget( this.makeJarAntTargetName );
			
			Property property = ant.createProperty();
			property.setName( "jarName" );
			property.setValue( jarName );
			
			if ( doIndex )
			{
				property = ant.createProperty();
				property.setName( "index" );
				property.setValue( "true" );
			}
			task = ant;
		}
		
		task.perform();
	}
	
	private void addIfDescrExists( Collection jarList, String jar )
	{
		File manifest = new File( this.jarManifestsDir, jar + MANIFEST_SUFFIX );
		if ( manifest.exists() && ! manifest.isDirectory() )
			jarList.add( jar );
	}

	private void addIfDescrExistsButNoJarFound( Collection jarList, String jar )
	{
		if ( this.jarCodebaseDir == null )
			return;
		File manifest = new File( this.jarManifestsDir, jar + MANIFEST_SUFFIX );
		if ( manifest.exists() && ! manifest.isDirectory() )
		{
			// jarCodebaseDir is resolved relative to the current working directory, not the
			// project base directory.
			File jarFile = new File( this.jarCodebaseDir, jar + ".jar" );
			if ( ! jarFile.exists() )
				jarList.add( jar );
		}
	}
  
	/**
	 * Maps null or "Logical" to ALL and "Indexed" to Root. Other values are matched without regard
	 * to case and stored in their canonical spelling, because later tests use equals.
	 */
	private void sanitizeJarComponentType()
		throws BuildException
	{
		if ( this.jarComponentType == null 
			 || this.jarComponentType.equalsIgnoreCase( "Logical" ) )
			this.jarComponentType = "ALL";
		else if ( this.jarComponentType.equalsIgnoreCase( "Indexed" ) )
			this.jarComponentType = "Root";
		else
		{
			for( int i=0; i < ALLOWABLE_JAR_COMPONENT_TYPES.length; ++i )
				if ( ALLOWABLE_JAR_COMPONENT_TYPES[i].equalsIgnoreCase( this.jarComponentType ) )
				{
					this.jarComponentType = ALLOWABLE_JAR_COMPONENT_TYPES[i];
					return;
				}
			throw new BuildException( "Invalid jarComponentType value: " + this.jarComponentType );
		}
	}
}
