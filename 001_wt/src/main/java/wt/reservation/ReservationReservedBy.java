package wt.reservation;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.Externalizable;

import wt.fc.ForeignKeyLink;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.WTException;

/**
 * Object-principal pair. Associates one reservation with one principal. 
 * <BR><BR>
 * This class groups WTReservation with its corresponding, unique WTPrincipal for quick reference.
 * 
 */
@GenAsBinaryLink(
	tableProperties = @TableProperties(
		tableName="WTReservation"
	),
	superClass = ForeignKeyLink.class, 
	roleA = 
		@GeneratedRole(
			name="reservation", 
			type=wt.reservation.WTReservation.class,
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE), 
			cascade=true, 
			javaDoc="Reference to {@link WTReservation} object."
		), 
	roleB = 
		@GeneratedRole(
			name="reservedBy", 
			type=WTPrincipal.class,
			referenceType=WTPrincipalReference.class,
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE), 
			cardinality=Cardinality.ONE, 
			javaDoc="Reference to {@link WTPrincipal} holding the reservation."
		), 
	myRoleIsRoleA=true
)
public class ReservationReservedBy extends _ReservationReservedBy implements Externalizable {

	// Fixed serialization version for this Externalizable link. Changing it stops previously
	// serialized instances from being read.
	static final long serialVersionUID = 1L;
	
	/**
	 * Create a new link instance.
	 * 
	 * @param r  the {@link WTReservation} to assign to this link's role A
	 * @param p  the {@link WTPrincipal} to assign to this link's role B
	 * @return the new link instance
	 * @throws WTException  when initialization fails
	 */
	@SuppressWarnings("boxing")
    public static ReservationReservedBy newReservationReservedBy(WTReservation r, WTPrincipal p) throws WTException {
        // Role A is the reservation and role B the holding principal. Role B has cardinality ONE,
        // so each reservation has exactly one holder.
        final ReservationReservedBy rr = new ReservationReservedBy();
        rr.initialize(r, p); 
        return rr;
    }
}
