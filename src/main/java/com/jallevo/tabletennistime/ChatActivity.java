/*
 * Opens an XMPP connection to a chat server, joins and configures a multi-user room, and exchanges
 * one-to-one chat messages. onCreate connects on the calling thread, while onResume and SendInfo
 * fall back to ReConnect, which connects on a background thread. After login, setConnection
 * registers a listener that stores the last received text and its sender's bare address, which
 * SendInfo then uses as the reply target. A received message containing "bye", or a sent one
 * containing "bye" or "later", disconnects and clears the shared mXMPPConn, and onDestroy closes
 * any connection still open.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

public class ChatActivity extends Activity {

  protected static final int ID_ACT_SETTINGS = 5000;

  private Button bdraw, bmyself, brecipient, bsend, bresign, blater;

  private EditText etouttext;

  private TextView tvmyself, tvrecipient, tvchattext;

  private String mChatText = "";

  public ImageView ivturn = null;

  private String mOutText = "", mInText = "";

  private Message message = null;

  /**
   * Static, so they hold the size of the display measured by the most recent onCreate.
   */
  public static int screenW = 320, screenH = 480;

  public static String mInvite = "";

  /**
   * Created with the activity, so runnables posted from the listener run on the thread that built
   * the activity rather than on the connection's thread.
   */
  public Handler mHandler = new Handler();

  /**
   * ReConnect's worker thread assigns this while UI code reads it, hence volatile; null means no
   * connection, and every disconnect path resets it to null.
   */
  private volatile XMPPConnection mXMPPConn = null;

  /**
   * mRecipientEmail is the bare address of the last sender of a chat message and stays empty until
   * one arrives.
   */
  private String mSenderName = "", mRecipient = "@gmail.com",
      mRecipientEmail = "";

  /**
   * mPort is kept as text and parsed with Integer.parseInt when a connection is built.
   */
  String mHost = "talk.google.com", mPort = "5222", mService = "gmail.com",
      mUsername = "", mPassword = "";

  int mBG1 = 0xff00ff00, mBG2 = 0xff55ffcc;

  /**
   * mFriends, mStatuses and mFriendsAvailable are filled by getFriendsList from the roster.
   */
  String[] mFriends = null;

  int[] mStatuses = null;

  String[] mFriendsAvailable = null;

  int mAll = 9;

  public void onCreate(Bundle b) {
    super.onCreate(b);

    screenW = this.getWindow().getWindowManager().getDefaultDisplay()
        .getWidth();
    screenH = this.getWindowManager().getDefaultDisplay().getHeight();

    setContentView(R.layout.chat);

    try {
      if (mXMPPConn == null) {
        // The port text "5222" is parsed to the int 5222.
        ConnectionConfiguration config = new ConnectionConfiguration(mHost,
            Integer.parseInt(mPort), mService);

        mXMPPConn = new XMPPConnection(config);
        mXMPPConn.connect();

        if (AppInfo.DEBUG)
          Log.e(AppInfo.TAG, "Connected to " + mXMPPConn.getHost());

        // Debug builds log in with fixed credentials; otherwise mUsername and mPassword are used,
        // as ReConnect always does.
        if (AppInfo.DEBUG)
          mXMPPConn.login("your_username", "your_password");
        else
          mXMPPConn.login(mUsername, mPassword);

        if (AppInfo.DEBUG)
          Log.e(AppInfo.TAG, "ReConnect(): Logged in as " + mXMPPConn.getUser());

        // Announcing availability lets the server route chat messages and presence to this client.
        Presence presence = new Presence(Presence.Type.available);
        mXMPPConn.sendPacket(presence);

        // Registered only after login succeeds, so the listener never runs for an unauthenticated
        // connection.
        setConnection();
      }

      if (AppInfo.DEBUG)
        Log.e(AppInfo.TAG, "Try to create MultiUserChat");

      // Create a MultiUserChat using an XMPPConnection for a room
      MultiUserChat muc2 = new MultiUserChat(mXMPPConn, "mucroom@" + mService);

      if (AppInfo.DEBUG)
        Log.e(AppInfo.TAG, "Try to create a chat room");
      // Join the room; the room service decides the amount of history to send
      muc2.join("user1");

      if (AppInfo.DEBUG)
        Log.e(AppInfo.TAG, "Chat room created");

      // Get the room's configuration form
      Form form = muc2.getConfigurationForm();
      // Create a new form to submit based on the original form
      Form submitForm = form.createAnswerForm();
      // Add default answers to the form to submit
      for (Iterator<FormField> fields = form.getFields(); fields.hasNext();) {
        FormField field = fields.next();
        // Hidden fields are skipped, and a field without a variable name cannot be answered, so
        // each remaining field gets its default value.
        if (!FormField.TYPE_HIDDEN.equals(field.getType())
            && field.getVariable() != null) {
          // Sets the default value as the answer
          submitForm.setDefaultAnswer(field.getVariable());
        }
      }
      // Publish the room's definition
      submitForm.setAnswer("muc#roomconfig_publicroom", true);
      // Submits the defaults plus the public-room flag as the room's configuration.
      muc2.sendConfigurationForm(submitForm);

      if (AppInfo.DEBUG)
        Log.e(AppInfo.TAG, "Send an empty room configuration form");

      // Check if the MultiUserChat service is enabled in a target server.
      boolean bSupported = MultiUserChat
          .isServiceEnabled(mXMPPConn, "mucroom@" + mService);
      if (AppInfo.DEBUG)
        Log.e(AppInfo.TAG, "MultiUserChat supported? " + bSupported);

      // Room info is fetched only in debug mode and is only logged.
      if (AppInfo.DEBUG) {
        // Get the discovered information of a groupchat room
        if (AppInfo.DEBUG)
          Log.e(AppInfo.TAG, "Try to get room info");
        RoomInfo info = MultiUserChat.getRoomInfo(mXMPPConn, "mucroom@"
            + mService);
        Log.e(AppInfo.TAG, "Number of occupants:" + info.getOccupantsCount());
        Log.e(AppInfo.TAG, "Room Subject:" + info.getSubject());
      }
    } catch (Exception e) {
      // Any failure in connecting, logging in or room setup lands here and is only logged; the
      // layout stays shown and mXMPPConn keeps whatever value it had reached.
      Log.e(AppInfo.TAG, "ChatActivity(): " + e.toString());
    }
  }

  @Override
  protected void onResume() {
    // Reconnects in the background only when no connection object exists, for example after a
    // received "bye" cleared it.
    if (mXMPPConn == null)
      ReConnect();
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Leaving the screen without "bye" or "later" closes the connection as well.
    if (mXMPPConn != null) {
      mXMPPConn.disconnect();
      mXMPPConn = null;
    }
    super.onDestroy();
  }

  /**
   * Reads the roster into mFriends and mStatuses (1 for available, 0 otherwise), then copies the
   * available users into mFriendsAvailable in roster order. Example: entries a, b, c with only b
   * and c available give statuses 0,1,1 and mFriendsAvailable {b, c}. Without a connection or
   * roster, mFriends and mFriendsAvailable stay null; with no available users, mFriendsAvailable
   * stays null.
   */
  public void getFriendsList() {
    int i;

    mFriends = null;
    mFriendsAvailable = null;

    if (mXMPPConn == null)
      return;

    Roster roster = mXMPPConn.getRoster();

    if (roster == null)
      return;

    Collection<RosterEntry> entries = roster.getEntries();

    mFriends = new String[entries.size()];
    mStatuses = new int[entries.size()];

    int j = 0, k = 0;

    for (RosterEntry entry : entries) {
      i = 0;

      mFriends[j] = entry.getUser();

      if (roster.getPresence(mFriends[j]).getType() == Presence.Type.available)
        i = 1;

      mStatuses[j] = i;

      if (i > 0)
        k++;

      j++;
    }

    // A second pass is needed because the count k of available users is only known after the first
    // loop.
    if (k > 0) {
      mFriendsAvailable = new String[k];
      k = 0;
      for (i = 0; i < mFriends.length; i++) {
        if (mStatuses[i] > 0) {
          mFriendsAvailable[k] = mFriends[i];
          k++;
        }
      }
    }
  }

  /**
   * Runs connect, login, presence and listener setup on a new thread, so it returns at once and
   * callers may still see a null or unauthenticated mXMPPConn right after the call.
   */
  void ReConnect() {
    new Thread(new Runnable() {
      public void run() {
        try {
          ConnectionConfiguration config = new ConnectionConfiguration(mHost,
              Integer.parseInt(mPort), mService);

          // Assigned before connect, so other threads can see a non-null connection that is not
          // yet logged in.
          mXMPPConn = new XMPPConnection(config);
          mXMPPConn.connect();

          if (AppInfo.DEBUG)
            Log.e(AppInfo.TAG, "ReConnect(): Connected to "
                + mXMPPConn.getHost());

          mXMPPConn.login(mUsername, mPassword);

          if (AppInfo.DEBUG)
            Log.e(AppInfo.TAG, "ReConnect(): Logged in as " + mXMPPConn.getUser());

          Presence presence = new Presence(Presence.Type.available);
          mXMPPConn.sendPacket(presence);

          setConnection();
        } catch (Exception e) {
          Log.e(AppInfo.TAG, "ReConnect(): " + e.toString());
          // Clearing the field lets the next onResume or SendInfo try again.
          mXMPPConn = null;
        }
      }
    }).start();
  }

  /**
   * Sends s as a chat message to the last sender's bare address, then closes the connection and
   * the activity when s contains "bye" or "later".
   */
  public void SendInfo(String s) {
    if (mXMPPConn == null)
      ReConnect();

    // ReConnect works in the background, so a connection that is not logged in yet fails too.
    if (mXMPPConn == null || !mXMPPConn.isAuthenticated()) {
      Toast.makeText(this, "Failed to send info", Toast.LENGTH_LONG).show();
      return;
    }

    // Refreshes the roster arrays before each send.
    getFriendsList();

    Message outmessage = new Message(mRecipientEmail, Message.Type.chat);
    outmessage.setBody(s);
    mXMPPConn.sendPacket(outmessage);

    // Strips the "/Smack" resource suffix, so "user@host/Smack" becomes "user@host".
    mSenderName = mXMPPConn.getUser();
    mSenderName = mSenderName.replace("/Smack", "");

    // This is a substring match, so "goodbye" also counts; i stays -1 only when neither word
    // occurs.
    int i = s.indexOf("bye");
    if (i > -1) {
    } else {
      i = s.indexOf("later");
    }

    // Because the field is cleared here, onDestroy finds null and skips its own disconnect.
    if (i > -1) {
      mXMPPConn.disconnect();
      mXMPPConn = null;
      finish();
    }
  }

  /**
   * Listens to chat-type messages only; callbacks run off the UI thread, so the connection
   * teardown is posted to mHandler.
   */
  private void setConnection() {
    if (mXMPPConn != null) {
      // Add a packet listener to get messages sent to us
      MessageTypeFilter filter = new MessageTypeFilter(Message.Type.chat);
      mXMPPConn.addPacketListener(new PacketListener() {
        public void processPacket(Packet packet) {
          message = (Message) packet;
          if (message.getBody() != null) {
            final String text = message.getBody();
            mInText = text;
            // Storing the bare sender address makes the next SendInfo reply to this sender.
            mRecipientEmail = StringUtils.parseBareAddress(message.getFrom());

            mHandler.post(new Runnable() {
              public void run() {
                // A received text containing "bye" closes the connection on the handler's thread
                // and replaces mInText with a closing notice.
                if (text.indexOf("bye") > -1) {
                  if (mXMPPConn != null) {
                    mXMPPConn.disconnect();
                    mXMPPConn = null;
                  }
                  mInText = "Good-bye and closed connection";
                }

                if (AppInfo.DEBUG)
                  Log.e(AppInfo.TAG, "" + mInText);
              }
            });
          }
        }
      }, filter);
    }
  }

}
