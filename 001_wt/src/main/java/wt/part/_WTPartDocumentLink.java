/*
 * Declares the role A and role B getters and setters of a binary link, typed as Persistable.
 */
package wt.part;

public interface _WTPartDocumentLink extends wt.fc.BinaryLink {
    public wt.fc.Persistable getRoleAObject();
	
    public void setRoleAObject( wt.fc.Persistable roleaobject );
	
    public wt.fc.Persistable getRoleBObject();
	
    public void setRoleBObject( wt.fc.Persistable rolebobject );
    
}
