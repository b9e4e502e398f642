package wt.reservation;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.Externalizable;

import wt.fc.ForeignKeyLink;
import wt.util.WTException;

/**
 * Object-reservation pair. Associates one reservation with one reservable.
 * 
 */
@GenAsBinaryLink (
	tableProperties = @TableProperties(
		tableName="WTReservation"
	),
	superClass = ForeignKeyLink.class, 
	roleA =
		@GeneratedRole (
			name="reservation",
			type=WTReservation.class, 
			javaDoc="Reference to {@link WTReservation} object.",
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE), 
			cascade=true
		),
	roleB =
		@GeneratedRole (
			name="reservable", 
			type=Reservable.class, 
			javaDoc="Reference to {@link Reservable} object.",
			accessors=@PropertyAccessors(getAccess=GetAccess.PACKAGE), 
			cardinality=Cardinality.ONE
		),
	myRoleIsRoleA=true
)
public class ReservationReservable extends _ReservationReservable implements Externalizable{

	// Fixed serialization version for this Externalizable link. Changing it stops previously
	// serialized instances from being read.
	static final long serialVersionUID = 1L;


	/**
	 * Create a new link instance.
	 * 
	 * @param r  the {@link WTReservation} to assign to this link's role A
	 * @param ref  the {@link Reservable} to assign to this link's role B
	 * @return the new link instance
	 * @throws WTException  when initialization fails
	 */
	@SuppressWarnings("boxing")
    public static ReservationReservable newReservationReservable(WTReservation r, Reservable ref) throws WTException {
        // Role A is the reservation and role B the reservable. Role A is this link's own role, and
        // role B has cardinality ONE, so each reservation points at one reservable.
        final ReservationReservable rr = new ReservationReservable();
        rr.initialize(r, ref); 
        return rr;
    }
}
