/*
 * Tests the reservation service on reservable test objects stored in the test server within an
 * administrator context. The first test switches the session principal between wcadmin and
 * Administrator: wcadmin requests and checks a reservation, Administrator is refused, cannot
 * modify the object and cannot release it, and wcadmin then releases it. The second test finds the
 * stored WTReservation by the object's id, checks its holder link, deletes it through the
 * persistence service, and finds no reservation left.
 */
package wt.reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.org.WTPrincipalReference;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;

/**
 * A reservation of a reservable object: requested by one principal, seen by the checks, refused to
 * another principal, who cannot modify the object either, then released by its holder.
 */
public class ReservationServiceTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	@Test
	public void requestedCheckedRefusedToAnotherAndReleased() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			// A new object for each test keeps reservations from other tests from affecting the
			// checks.
			ReservableTestObject object = (ReservableTestObject) PersistenceHelper.manager.store(ReservableTestObject.newReservableTestObject());
			ObjectReference ref = ObjectReference.newObjectReference(object);
			ReservationService service = ReservationHelper.getService();

			// From here, requests are made for wcadmin, who becomes the holder.
			SessionHelper.manager.setPrincipal("wcadmin");
			WTPrincipalReference holder = SessionHelper.manager.getPrincipalReference();
			Reservation granted = service.requestReservation(Reservation.newReservation(object, true, false, false));
			assertTrue(granted.isGranted());
			assertTrue(granted.getExpires().getTime() > System.currentTimeMillis());
			// The granted reservation is the only one of MODIFY type on the object, and it names
			// wcadmin as holder.
			Set<Reservation> reserved = service.checkReserved(ref, ReservationType.MODIFY);
			assertEquals(1, reserved.size());
			assertEquals(holder, reserved.iterator().next().getReservedByRef());
			assertTrue(service.checkReservedBy(holder, ReservationType.MODIFY).contains(granted));
			assertTrue(service.checkGranted(granted));

			// Switching principal leaves the object reserved for wcadmin.
			SessionHelper.manager.setPrincipal("Administrator");
			try
			{
				// The single-reservation request throws a ReservationException when the object is
				// held by another principal.
				service.requestReservation(Reservation.newReservation(object));
				fail("a second principal was granted the reservation");
			}
			catch (ReservationException e)
			{
				assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("is already reserved for"));
			}
			// This collection request does not throw; the result comes back ungranted, with a
			// message that names the holder.
			Reservation refused = service.requestReservation(Collections.singleton(Reservation.newReservation(object)), true).iterator().next();
			assertFalse(refused.isGranted());
			assertTrue(refused.getErrorMessage().getLocalizedMessage().contains("wcadmin"));
			assertFalse(service.checkGranted(Reservation.newReservation(object)));
			try
			{
				// The reservation also blocks a plain modify through the persistence service for
				// anyone but the holder.
				PersistenceHelper.manager.modify(object);
				fail("another principal modified the reserved object");
			}
			catch (ReservationException e)
			{
				assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("cannot be modified or deleted"));
			}
			// Releasing for a non-holder does not throw; the returned reservation carries the "Not
			// authorized" message.
			Reservation notReleased = service.releaseReservation(Collections.singleton(Reservation.newReservation(object))).iterator().next();
			assertTrue(notReleased.getErrorMessage().getLocalizedMessage().contains("Not authorized"));

			// Back as the holder, the release succeeds: the result is not granted, carries no
			// error, and the object shows no reservation.
			SessionHelper.manager.setPrincipal("wcadmin");
			Reservation released = service.releaseReservation(Reservation.newReservation(object));
			assertFalse(released.isGranted());
			assertNull(released.getErrorMessage());
			assertTrue(service.checkReserved(ref, ReservationType.MODIFY).isEmpty());
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void aReservationDeletedThroughThePersistenceServiceIsGone() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			ReservableTestObject object = (ReservableTestObject) PersistenceHelper.manager.store(ReservableTestObject.newReservableTestObject());
			ObjectReference ref = ObjectReference.newObjectReference(object);
			ReservationService service = ReservationHelper.getService();
			// Granted to the context's own principal, which the holder check below compares
			// against.
			assertTrue(service.requestReservation(Reservation.newReservation(object)).isGranted());
			QuerySpec qs = new QuerySpec(WTReservation.class);
			// Matches the stored reservation by the id of its reservable reference; index 0 is the
			// one class in the query.
			qs.appendWhere(new SearchCondition(WTReservation.class, WTReservation.RESERVABLE_REFERENCE + ".key.id", SearchCondition.EQUAL,
					ref.getObjectId().getId()), new int[] { 0 });
			WTReservation stored = (WTReservation) PersistenceHelper.manager.find(qs).nextElement();
			// Follows the ReservationReservedBy link from the reservation to the principal who
			// holds it.
			QueryResult holder = PersistenceHelper.manager.navigate(stored, ReservationReservedBy.RESERVED_BY_ROLE, ReservationReservedBy.class);
			assertEquals(SessionHelper.manager.getPrincipal(), holder.nextElement());
			// Deleted through the persistence service rather than released, yet checkReserved then
			// finds nothing.
			PersistenceHelper.manager.delete(stored);
			assertTrue(service.checkReserved(ref, ReservationType.MODIFY).isEmpty());
		}
		finally
		{
			context.unregister();
		}
	}
}
