package wt.projmgmt.admin;

/**
 * Type interface of Project2: the supertype under which project subtypes are defined. It carries
 * the type information of the project.
 */
public interface Project2TypeInterface {

	public Project2TypeInfo getTypeInfoProject2();

	public void setTypeInfoProject2(Project2TypeInfo typeInfoProject2);
}
