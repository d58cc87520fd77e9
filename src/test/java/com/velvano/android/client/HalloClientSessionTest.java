package com.velvano.android.client;

import static org.junit.Assert.*;

import android.content.Context;

import com.velvano.android.StubServer;
import com.velvano.entity.APIError;
import com.velvano.entity.APIErrorCode;
import com.velvano.entity.User;
import com.velvano.stub.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HalloClientSessionTest {
	private Store store;
	private Context context;

	@Before
	public void setUp() {
		store = StubServer.pointSettings().store();
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void signInKeepsTheCookieAndLaterCallsCarryItUntilSignOut() {
		long facebookId = System.nanoTime();
		Store.UserRec rec = store.addUser("ann" + facebookId, "Ann", "Lee", null, null, null);
		rec.facebookId = facebookId;
		HalloClientSession session = HalloClientSession.currentSession();

		Result signIn = new Result();
		session.signInWithFacebook(facebookId, "token", 0, signIn, context);
		assertTrue(signIn.await().success);
		assertEquals(rec.id, ((User) signIn.data).getId().longValue());
		assertTrue(session.isValid());

		// user/me needs the session: it answers only when the cookie is sent.
		Result me = new Result();
		new HalloUsersSource(session, context).loadMyUserObject(me);
		assertTrue(me.await().success);
		assertEquals("Ann", ((User) me.data).getFirstName());

		Result signOut = new Result();
		session.signout(signOut, context);
		assertTrue(signOut.await().success);
		assertFalse(session.isValid());
		Result after = new Result();
		new HalloUsersSource(session, context).loadMyUserObject(after);
		assertFalse(after.await().success);
	}

	@Test
	public void anUnknownAccountReachesTheCallbackAsItsErrorCode() {
		Result signIn = new Result();
		HalloClientSession.currentSession().signInWithFacebook(-5L, "token", 0, signIn, context);
		assertFalse(signIn.await().success);
		assertEquals(APIErrorCode.ACCOUNT_DOES_NOT_EXIST, ((APIError) signIn.data).getCode());
		assertFalse(HalloClientSession.currentSession().isValid());
	}
}
