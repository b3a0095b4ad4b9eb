/*
 * Drives ChatActivity against a live XMPP server: a second account logs in, sends chat messages to
 * the activity's account and collects the chat-type messages sent back. Private fields are read by
 * reflection, and waitUntil polls them because incoming messages are handled on the connection's
 * own threads rather than the test thread.
 */
package com.jallevo.tabletennistime;

import static com.jallevo.tabletennistime.SiteScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs against the prosody server that run.sh starts, with the second account "friend". */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	private XMPPConnection mFriend;
	private PacketCollector mInbox;
	private ActivityController<ChatActivity> mController;
	private ChatActivity mChat;

	@Before
	public void setUp() throws Exception {
		// setup runs onCreate through onResume, and the assertion requires the activity to hold
		// its own connection by then, before the second account starts talking.
		mController = Robolectric.buildActivity(ChatActivity.class).setup();
		mChat = mController.get();
		assertNotNull(field("mXMPPConn"));
		mFriend = new XMPPConnection(new ConnectionConfiguration("talk.google.com", 5222, "gmail.com"));
		mFriend.connect();
		mFriend.login("friend", "friend_password");
		// The collector is created right after login so that no later reply is missed, and it
		// keeps only chat-type messages.
		mInbox = mFriend.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	@After
	public void tearDown() {
		mFriend.disconnect();
	}

	private Object field(String name) throws Exception {
		Field f = ChatActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(mChat);
	}

	private void say(String body) {
		// Addressed to the activity's account; the test then expects the activity to record the
		// sender as the bare friend address, without a resource.
		Message m = new Message("your_username@gmail.com", Message.Type.chat);
		m.setBody(body);
		mFriend.sendPacket(m);
	}

	@Test
	public void incomingChatIsHeardAndAnsweredAndByeClosesTheConnection() throws Exception {
		say("hello there");
		waitUntil(() -> "friend@gmail.com".equals(fieldOrNull("mRecipientEmail")));
		assertEquals("hello there", field("mInText"));

		mChat.SendInfo("hi back");
		Message reply = (Message) mInbox.nextResult(5000);
		assertEquals("hi back", reply.getBody());
		assertTrue(reply.getFrom().startsWith("your_username@gmail.com"));

		say("ok, bye now");
		// A good-bye from the other side must make the activity set its connection field to null;
		// polling is needed because this happens on a listener thread.
		waitUntil(() -> fieldOrNull("mXMPPConn") == null);
		assertEquals("Good-bye and closed connection", field("mInText"));
	}

	@Test
	public void sendingByeOrLaterDisconnectsAndFinishes() throws Exception {
		say("hello");
		waitUntil(() -> "friend@gmail.com".equals(fieldOrNull("mRecipientEmail")));
		// Here the disconnect must be done by the time SendInfo returns: the field is null and the
		// activity finishing with no wait.
		mChat.SendInfo("see you later");
		assertEquals("see you later", ((Message) mInbox.nextResult(5000)).getBody());
		assertNull(field("mXMPPConn"));
		assertTrue(mChat.isFinishing());
	}

	@Test
	public void leavingTheScreenClosesTheConnection() throws Exception {
		XMPPConnection connection = (XMPPConnection) field("mXMPPConn");
		assertTrue(connection.isConnected());
		// The reference is taken before the lifecycle ends, so the check reaches the connection
		// object whatever the field holds afterwards.
		mController.pause().stop().destroy();
		assertFalse(connection.isConnected());
	}

	/**
	 * Turns reflection failures into null, so the waitUntil lambdas, which cannot throw checked
	 * exceptions, can call it.
	 */
	private Object fieldOrNull(String name) {
		try {
			return field(name);
		} catch (Exception e) {
			return null;
		}
	}
}
