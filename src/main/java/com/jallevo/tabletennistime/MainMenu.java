/*
 * Main tabbed menu: it builds four tabs of image buttons that open other screens of the app, open
 * external pages behind a notice dialog, or fire search intents built from the current month and
 * year. On creation it also starts a worker thread that fetches the app's store page, pulls out
 * the listed version text into mQueryResult, and posts a message to mHandler. The handler runs on
 * the UI thread and compares that text with the installed version, then offers an update dialog or
 * shows a custom toast. mQueryResult and lengthy_s are the state shared between the worker thread
 * and the UI thread, and the worker writes mQueryResult before it sends the message. The options
 * menu gives help and about dialogs, and the static getHostIP does a blocking fetch that pulls a
 * host string out of an iframe on a ratings page.
 */
package com.jallevo.tabletennistime;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainMenu extends TabActivity {
    /**
     * Month names are indexed by Date.getMonth(), which counts from 0, so index 0 is January; the
     * search buttons use them to build their query text.
     */
    private static final String[] mMonths    = { "January",
        	                                    "February",
        	                                    "March",
        	                                    "April",
        	                                    "May",
        	                                    "June",
        	                                    "July",
        	                                    "August",
        	                                    "September",
        	                                    "October",
        	                                    "November",
        	                                    "December", };

    // menu ids
    private static final int      ID_MENU_ABOUT                 = 2;
    private static final int      ID_MENU_INFO                  = 3;

    // HTTP status
    private static final int      HTTP_STATUS_SUCCESS           = 200;

    // for lengthy calc
    private static final int      LENGTHY_ID_QUERY              = 4000;
    /**
     * The worker thread sends this as msg.what, but handleMessage never branches on it, so any
     * message that reaches mHandler triggers the version check.
     */
    protected static final int    HANDLER_ID_QUERY              = 5000;

    // other members
    public static int             lengthy_id                    = 0;
    /**
     * The worker thread writes error text here when its body throws, and resets it to empty at the
     * start of each run; the handler only logs it. Because it is static, it is shared by every
     * instance of this activity.
     */
    public static String          lengthy_s                     = "";

    // preferences
    final static public String    mWebsiteDefault               = "203.0.113.10";

    // version string queried from the store
    private String                mQueryResult                  = "";

    /**
     * --------------------------------------------------------------------------------------------------------------------------
     * Handlers
     * 
     * mHandler : runs in UI thread; for lengthy calculations
     ***************************************************************************************************************************/
    protected Handler mHandler = new Handler()
    {
        // A Handler built with no arguments binds to the looper of the thread that creates it;
        // this field initializer runs while the activity is constructed, so messages are handled
        // on the UI thread, where dialogs and toasts may be shown.
        @Override
        public void handleMessage(Message msg)
        {
            // lengthy_s is only reported here in debug builds; it does not stop the version check
            // below.
            if (lengthy_s.length() > 0)
            {
                if (AppInfo.DEBUG) Log.e("TableTennisTime", "MainMenu.handleMessage(): lengthy_s = " + lengthy_s);
            }


            // An empty result means the query failed, so neither the dialog nor the toast appears.
            // Any one-character result, a result that is not a plain single-dot number, and a
            // result arriving after this screen is destroyed are also ignored.
            if (mQueryResult.length() > 1 && mQueryResult.matches("\\d+(\\.\\d+)?") && !isDestroyed())
            {
                // Versions are compared as whole hundredths, so "1.5" becomes 150 and "1.23"
                // becomes 123. Digits past the second decimal are dropped, so "1.234" also becomes
                // 123. The app's own version name must be a plain number too.
                int       marketVer = (int)(100.0F * Float.parseFloat(mQueryResult));
                int       myVer     = (int)(100.0F * Float.parseFloat(getVerName()));
                
                if (AppInfo.DEBUG) Log.e("TableTennisTime", "MainMenu.handleMessage(): marketVer = " + marketVer + ", myVer = " + myVer);
                // Only a strictly higher store number prompts the user. For example, store "2.0"
                // gives 200 against an installed "1.5" at 150, so the dialog appears. Equal
                // numbers, such as "1.5" against "1.5" (both 150), fall through to the toast.
                if (marketVer > myVer)
                {
                    // MainMenu.this is needed because this code sits inside the anonymous Handler.
                    // The dialog is not cancelable, so the user must pick one of its two buttons.
                    new AlertDialog.Builder(MainMenu.this)
                        .setTitle("Table Tennis Time v" + getVerName())
                        .setIcon(R.drawable.ttticon1)
                        .setMessage("There is a new version " + mQueryResult + " available.  Do you want to get it?\n")
                        .setCancelable(false)
                        .setPositiveButton("Yes, please", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialoginterface, int i)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The market: scheme asks an installed store app, not a browser,
                                // to open the details for this package id.
                                intent.setData(Uri.parse("market://details?id=com.jallevo.tabletennistime"));
                                startActivity(intent);
                            }
                        })
                        .setNeutralButton("No, thanks", new DialogInterface.OnClickListener()
                        {
                            // Nothing is done here; clicking any button closes the dialog.
                            public void onClick(DialogInterface dialoginterface, int i)
                            {
                            }
                        })
                        .create()
                        .show();
                }
                else
                {
                    // Also reached when the store number is lower than the installed one.
                    showMyToast("Your app version is up-to-date!");
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * --------------------------------------------------------------------------------------------
     * Handler functions
     ***********************************************************************************************/
    // lengthy query calc
    private void doLengthyCalc()
    {
        // The network fetch runs on its own plain thread, because the platform refuses network I/O
        // on the UI thread on newer versions. Each call starts a new thread, and none is joined or
        // cancelled.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                lengthy_s = "";
                try
                {
                    // queryServer catches its own exceptions and returns "", so the message is
                    // normally sent even when the fetch fails. mQueryResult is written before
                    // sendMessage, so the handler reads this run's value.
                    mQueryResult = queryServer();

                    // send message to main thread
                    Message msg = new Message();
                    msg.what    = HANDLER_ID_QUERY;
                    mHandler.sendMessage(msg);
                }
                catch (Exception e)
                {
                    // This is reached only if something in the try block throws outside
                    // queryServer's own catch. In that case no message is sent, and the handler
                    // never runs for this query.
                    lengthy_s = "[ERROR]: " + e.toString();
                }
                return;
            }
        };

        thread.start();

        return;
    }

    // get latest version from website
    private String queryServer()
    {
        // res stays "" on any early return or caught exception, and the handler treats an empty
        // result as no result.
        String res = "";
        String url = "https://play.google.com/store/apps/details?id=com.jallevo.tabletennistime";

        if (AppInfo.DEBUG) Log.e("TableTennisTime", "MainMenu.queryServer(): url = '" + url + "'");


        HttpClient httpclient    = new DefaultHttpClient();
        HttpGet    requesthttpget = new HttpGet(url);

        // The User-Agent header is made from two fixed literals; nothing here varies per device.
        requesthttpget.setHeader("User-Agent", String.format("%s/%s (Linux; Android)", "x", "1.00"));

        try
        {
            // execute blocks the calling thread until the response arrives, which is why this
            // method is only called from the worker thread.
            HttpResponse response   = httpclient.execute(requesthttpget);
            int          statuscode = response.getStatusLine().getStatusCode();
            // Any status other than 200 returns before the body is read.
            if (statuscode != HTTP_STATUS_SUCCESS)
            {
                return "";
            }

            // entity is convenience method to wrap HttpResponse
            HttpEntity    entityhttpresponse = response.getEntity();

            // Returns a content stream of the entity.
            InputStream           in         = entityhttpresponse.getContent();
            // Both stream buffers are sized for a large page; the loop below moves the data in 32
            // KB chunks.
            BufferedInputStream   bis        = new BufferedInputStream(in, 512 * 1024);
            ByteArrayOutputStream baos       = new ByteArrayOutputStream();
            BufferedOutputStream  bos        = new BufferedOutputStream(baos, 512 * 1024);
            byte[]                buffer     = new byte[32 * 1024];
            int                   bytesRead;
            int                   totalRead  = 0;

            while ((bytesRead = bis.read(buffer)) != -1)
            {
                bos.write(buffer, 0, bytesRead);
                totalRead += bytesRead;

                // The size check follows each write, so up to one extra chunk can be kept. If
                // every read fills the buffer, 24 chunks of 32768 bytes total 786432, and the 25th
                // brings the total to 819200 and ends the loop. The version marker must fall
                // within that prefix to be found.
                if (totalRead >= 800000)
                {
                    break;
                }
            }

            // The flush pushes any bytes still held in bos into baos; without it, toByteArray
            // could miss the tail.
            bos.flush();

            // The bytes are decoded with the platform default charset; only the ASCII marker and
            // the version digits matter here.
            String body = new String(baos.toByteArray());

            in.close();
            bis.close();
            bos.close();
            baos.close();

            // retrieve current version
            String startToken = "Current Version</div>";
            String endToken   = "</div>";

            // Worked case: for the text "Current Version</div><div><span>1.5</span></div>", s
            // points just past the first "</div>", and e finds the "</div>" after "</span>". The
            // substring taken below is then "<div><span>1.5</span></div>", before tag removal.
            int    f          = body.indexOf(startToken);
            // s and e are computed even when f is -1, but they are used only inside the guarded
            // block and in the debug log.
            int    s          = f + startToken.length();
            int    e          = body.indexOf(endToken, s);

            // When the marker is missing, res stays "". When the marker is present but no closing
            // tag follows, e is -1, substring throws, the catch logs it, and res stays "".
            if (f > -1)
            {
                res = body.substring(s, e + endToken.length()).trim();

                // Span removal is applied twice and div removal once. The handler's pattern check
                // then accepts only a bare number, so any markup left in res makes the result
                // ignored.
                res = CliuUtils.RemoveTagsFfromHTML(res, "span");
                res = CliuUtils.RemoveTagsFfromHTML(res, "span");
                res = CliuUtils.RemoveTagsFfromHTML(res, "div");
            }

            if (AppInfo.DEBUG)
            {
            	Log.e("TableTennisTime", "MainMenu.queryServer(): startPos = " + f + ", endPos = " + e);
            	Log.e("TableTennisTime", "MainMenu.queryServer(): res = " + res);
            }
            
        }
        catch (Exception e)
        {
            // Errors are logged whether or not DEBUG is set, and the method still returns res.
            Log.e("TableTennisTime", "MainMenu.queryServer(): Error: " + e.toString());
        }

        return res;
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Activity init
     ***********************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before any content is added, so it comes before the
        // tab layout is inflated.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final TabHost tabHost = getTabHost();
        // All four tab bodies are inflated into the host's content view with attachToRoot true, so
        // the tab specs below can refer to them by the ids tab1 to tab4.
        LayoutInflater.from(this).inflate(R.layout.mainmenutabs, tabHost.getTabContentView(), true);
        final Resources res = getResources();
        // The first tab starts with the highlighted icon and the others with the plain one,
        // matching tab 0 being current; the change listener keeps the icons in step after that.
        tabHost.addTab(tabHost.newTabSpec("USATT")
            .setIndicator("USATT", res.getDrawable(R.drawable.infoon))
            .setContent(R.id.tab1));
        tabHost.addTab(tabHost.newTabSpec("ITTF")
            .setIndicator("ITTF", res.getDrawable(R.drawable.infooff))
            .setContent(R.id.tab2));
        tabHost.addTab(tabHost.newTabSpec("More")
            .setIndicator("More", res.getDrawable(R.drawable.infooff))
            .setContent(R.id.tab3));
        // The tag "WWWW" differs from the label "WWW". The listener works by index, not by tag, so
        // nothing here depends on the tag.
        tabHost.addTab(tabHost.newTabSpec("WWWW")
            .setIndicator("WWW", res.getDrawable(R.drawable.infooff))
            .setContent(R.id.tab4));
        tabHost.getTabWidget().setCurrentTab(0);
        tabHost.getTabWidget().setGravity(Gravity.BOTTOM);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
            {

                @Override
                public void onTabChanged(String tabId)
                {
                    int i, currentTab;
                    currentTab = tabHost.getCurrentTab();

                    // highlight the icon of the current tab only
                    for (i = 0; i < tabHost.getTabWidget().getTabCount(); i++)
                    {
                        // An indicator built from a label and a drawable exposes its icon under
                        // android.R.id.icon; the cast expects that view to be an ImageView.
                        ImageView iv = (ImageView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.icon);
                        if (i == currentTab)
                        {
                            iv.setImageDrawable(res.getDrawable(R.drawable.infoon));
                        }
                        else
                        {
                            iv.setImageDrawable(res.getDrawable(R.drawable.infooff));
                        }
                    }
                }

            });

        tabHost.setup();

        // event handlers for buttons
        MyImageButton objb;
        // The buttons on the first tab each start an activity of this app through an explicit
        // intent. mColor2 is set after the listener: 0xCCCC for this group, 0xCC00 for the second
        // group and 0x888888 for the search buttons, while the other buttons keep their own value.
        objb = (MyImageButton) findViewById(R.id.bratings);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, RatingsTeamUSAActivity.class);
                    startActivity(intent);
                }

            });
        objb.mColor2 = 0xCCCC;
        
        objb = (MyImageButton) findViewById(R.id.bumpire);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, UmpireTeamUSAActivity.class);
                    startActivity(intent);
                }

            });
        objb.mColor2 = 0xCCCC;
        
        objb = (MyImageButton) findViewById(R.id.bclub);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, ClubTeamUSAActivity.class);
                    startActivity(intent);
                }

            });
        objb.mColor2 = 0xCCCC;
        
        objb = (MyImageButton) findViewById(R.id.bcoach);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, CoachTeamUSAActivity.class);
                    startActivity(intent);
                }

            });
        objb.mColor2 = 0xCCCC;
        
        objb = (MyImageButton) findViewById(R.id.breferee);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, RefereeTeamUSAActivity.class);
                    startActivity(intent);
                }

            });
        objb.mColor2 = 0xCCCC;
        
        objb = (MyImageButton) findViewById(R.id.btourney);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, TourneyTeamUSAActivity.class);
                    startActivity(intent);
                }

            });
        objb.mColor2 = 0xCCCC;
        
        //
        // ITTF sites
        //
        objb = (MyImageButton) findViewById(R.id.bratingsittf);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// These buttons do not open the page directly. They show a notice dialog whose
                	// neutral button, labeled with the second argument, opens the address in the
                	// first.
                	showCovid("https://www.ittf.com/rankings/","Go to ITTF Rankings");
                }

            });
        objb.mColor2 = 0xCC00;
        
        objb = (MyImageButton) findViewById(R.id.btourneyittf);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	showCovid("https://www.ittf.com/tournaments/","Go to ITTF Tournaments");
                }

            });
        objb.mColor2 = 0xCC00;
        
        objb = (MyImageButton) findViewById(R.id.bcoachittf);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	showCovid("https://www.ittf.com/hpd/hpd-databases/","Go to ITTF Coaches");
                }

            });
        objb.mColor2 = 0xCC00;
        
        objb = (MyImageButton) findViewById(R.id.bumpireittf);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	showCovid("https://www.ittf.com/hpd/hpd-databases/","Go to ITTF Umpire/Referees");
                }

            });
        objb.mColor2 = 0xCC00;

        // The buttons from here through blink, about and player leave mColor2 unchanged.
        objb = (MyImageButton) findViewById(R.id.bscribble);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, ScribbleActivity.class);
                    startActivity(intent);
                }

            });
        
        objb = (MyImageButton) findViewById(R.id.bscore);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, ScoreActivity.class);
                    startActivity(intent);
                }

            });

        objb = (MyImageButton) findViewById(R.id.bratingscentral);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, RatingsCentralActivity.class);
                    startActivity(intent);
                }

            });

        objb = (MyImageButton) findViewById(R.id.blink);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, SponsorListActivity.class);
                    startActivity(intent);
                }

            });

        objb = (MyImageButton) findViewById(R.id.babout);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showAbout();
                }

            });

        objb = (MyImageButton) findViewById(R.id.bplayer);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(MainMenu.this, PlayerListActivity.class);
                    startActivity(intent);
                }

            });

        objb = (MyImageButton) findViewById(R.id.btopvideo);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	// Date.getYear counts from 1900 and getMonth from 0, hence the added 1900 and
                	// the direct array index. The query reads as the year, the month name, then
                	// fixed words.
                	Date    d = new Date();
                    Intent intent = new Intent(Intent.ACTION_SEARCH);
                    // setPackage limits the search intent to the named video app's package, so
                    // other apps that handle search are not offered.
                    intent.setPackage("com.google.android.youtube");
                    intent.putExtra(SearchManager.QUERY, (1900 + d.getYear()) + " " + mMonths[d.getMonth()] + ", Table Tennis");
                    // FLAG_ACTIVITY_NEW_TASK starts the video app in its own task instead of on
                    // top of this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

            });
        objb.mColor2 = 0x888888;

        objb = (MyImageButton) findViewById(R.id.btopphoto);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Date   d = new Date();
                    String s;
                    // Spaces are written as '+' because the text is placed into the q parameter of
                    // a search URL.
                    s = (1900 + d.getYear()) + "+" + mMonths[d.getMonth()] + ",+World+Top+Ranked+Table+Tennis+Player";

                    Intent sendIntent = new Intent(Intent.ACTION_WEB_SEARCH);
                    // An explicit component of the quick search box app is used. The QUERY extra
                    // carries a whole search URL rather than plain terms; the photo and news
                    // buttons differ only in their words and their tbm value.
                    sendIntent.setClassName("com.google.android.googlequicksearchbox",
                        "com.google.android.googlequicksearchbox.SearchActivity");
                    sendIntent.putExtra(SearchManager.QUERY,
                        "https://www.google.com/search?q=" + s + "&biw=964&bih=568&source=lnms&sa=X&dpr=1.25&tbm=isch");
                    startActivity(sendIntent);
                }

            });
        objb.mColor2 = 0x888888;

        objb = (MyImageButton) findViewById(R.id.btopnews);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Date   d = new Date();
                    String s;
                    s = (1900 + d.getYear()) + "+" + mMonths[d.getMonth()] + ",+Table+Tennis";

                    Intent sendIntent = new Intent(Intent.ACTION_WEB_SEARCH);
                    sendIntent.setClassName("com.google.android.googlequicksearchbox",
                        "com.google.android.googlequicksearchbox.SearchActivity");
                    sendIntent.putExtra(SearchManager.QUERY,
                        "https://www.google.com/search?q=" + s + "&biw=964&bih=568&source=lnms&sa=X&dpr=1.25&tbm=nws");
                    startActivity(sendIntent);
                }

            });
        objb.mColor2 = 0x888888;

        objb = (MyImageButton) findViewById(R.id.btopapp);
        objb.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Date    d = new Date();
                    String  s;
                    // Unlike the other search buttons, this query uses only the year and fixed
                    // words, with no month name.
                    s = (1900 + d.getYear()) + "+,+Table+Tennis,+ITTF,+USATT,+Android,+Free+App,+Rating,+4";

                    Intent sendIntent = new Intent(Intent.ACTION_WEB_SEARCH);

                    sendIntent.setClassName("com.google.android.googlequicksearchbox",
                        "com.google.android.googlequicksearchbox.SearchActivity");
                    sendIntent.putExtra(SearchManager.QUERY, "https://www.google.com/search?q=" + s + "&biw=964&bih=568&source=lnms&sa=X");
                    startActivity(sendIntent);
                }

            });
        objb.mColor2 = 0x888888;

        //--------------------------------------------------------------------------------------------------------------------------
        // Do lengthy calc here !!
        mQueryResult = "";
        doLengthyCalc();

        //--------------------------------------------------------------------------------------------------------------------------
        // tab layouts
        RelativeLayout rlzz1  = (RelativeLayout)findViewById(R.id.tab1);
        RelativeLayout rlzz2  = (RelativeLayout)findViewById(R.id.tab2);
        RelativeLayout rlzz3  = (RelativeLayout)findViewById(R.id.tab3);
        RelativeLayout rlzz4  = (RelativeLayout)findViewById(R.id.tab4);

        // static banner
        {
        	// The banner uses a bundled drawable, and clicking it opens a fixed web page through
        	// ACTION_VIEW.
        	ImageButton ibzz1  = (ImageButton) findViewById(R.id.zzz1);
        	ibzz1.setImageResource(R.drawable.xiombanner);
        	ibzz1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent myintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://xiom.tt/"));
                    startActivity(myintent);
                }

            });
        }

        return;
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Android Assets
     ***********************************************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu resource is inflated before super runs; returning true lets the menu be shown.
        getMenuInflater().inflate(R.menu.menuitems, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // This branch covers API levels above 11, meaning 12 and up. invalidateOptionsMenu asks
        // the platform to rebuild the menu, and both items are then set visible. Below 12,
        // visibility stays as the menu resource defines it.
        if (Build.VERSION.SDK_INT>11) {
        	invalidateOptionsMenu();

            menu.findItem(R.id.menuabout).setVisible(true);
            menu.findItem(R.id.menuhelp).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Android Menu actions
     ***********************************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The method returns true for every item, including ids not listed here, so no selection
        // is passed on to super.
        switch (item.getItemId())
        {
        case R.id.menuhelp:
            // The help dialog's title and text come from string resources, and its OK button only
            // dismisses it.
            new AlertDialog.Builder(MainMenu.this)
                .setIcon(R.drawable.ttticon1)
                .setTitle(R.string.s_menu_help)
                .setMessage(R.string.s_help)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialoginterface, int i)
                        {
                        }
                    })
                .create()
                .show();
            break;

        case R.id.menuabout:
            showAbout();
            break;
        }

        return true;
    }

    private void showAbout()
    {
        LayoutInflater li  = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        // Both dialog helpers inflate the same mydialog layout and put their text into its mytext1
        // view, leaving the builder's message empty.
        View           v   = li.inflate(R.layout.mydialog, (ViewGroup)findViewById(R.id.mydialoglayout));

        AlertDialog.Builder bld = new AlertDialog.Builder(MainMenu.this);
        bld.setView(v);
        bld.setIcon(R.drawable.ttticon1);
        bld.setTitle("Table Tennis Time");
        bld.setMessage("");
        TextView tv = (TextView)v.findViewById(R.id.mytext1);
        // The version comes from getVerName, which gives "?" if the package lookup fails; the
        // other lines are fixed text.
        tv.setText("\n[VERSION]: " + getVerName() + "\n[AUTHOR]: Alex Example\n[LOCATION]: Kansas, USA\n" + "[USATT}: Regional Referee; State Coach; Regional Umpire");

        // The dialog has three buttons. Close only dismisses it, while Author and Site each open a
        // fixed page through ACTION_VIEW.
        bld.setPositiveButton("Close", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialoginterface, int i)
                {
                }
            });
        bld.setNeutralButton("Author", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialoginterface, int i)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://profile.example/author"));
                    startActivity(intent);
                }
            });
        bld.setNegativeButton("Site", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialoginterface, int i)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://site.example/apps"));
                    startActivity(intent);
                }
            });
        bld.create().show();
        return;
    }
    
    /**
     * Each caller passes its own site and button label; the dialog's neutral button shows the
     * label and opens the site.
     */
    private void showCovid(String site, String button) 
    {
        LayoutInflater li  = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View           v   = li.inflate(R.layout.mydialog, (ViewGroup)findViewById(R.id.mydialoglayout));

        AlertDialog.Builder bld = new AlertDialog.Builder(MainMenu.this);
        bld.setView(v);
        bld.setIcon(R.drawable.ttticon1);
        bld.setTitle("Table Tennis Time");
        bld.setMessage("");
        TextView tv = (TextView)v.findViewById(R.id.mytext1);
        tv.setText("\nDue to COVID-19, info at ITTF site is not as organized as in the past. For now, you can press the following button and visit their pages directly to sort out the info you need. Hope to provide better software options here once ITTF is back to normal operations.\n\nThanks.\n-A. Example");

        // "Cancel" sits in the positive slot and only dismisses the dialog.
        bld.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialoginterface, int i)
                {
                }
            });
        bld.setNeutralButton(button, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialoginterface, int i)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // site is parsed as given, so callers must pass a full address with its
                    // scheme.
                    intent.setData(Uri.parse(site));
                    startActivity(intent);
                }
            });
        bld.create().show();
        return;
    }

    
    /**
     * --------------------------------------------------------------------------------------------
     * Activity functions
     ***********************************************************************************************/
    // get APK version
    private String getVerName()
    {
        // "?" is the fallback when the package lookup fails; otherwise versionName comes from the
        // installed package's info.
        String verName = "?";
        try
        {
            verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }

        catch (PackageManager.NameNotFoundException e)
        {

        }

        return verName;
    }

    void showMyToast(String str)
    {
        // inflate toast layout
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, because the Toast takes the view itself as its
        // content.
        View           layout   = inflater.inflate(R.layout.my_toast, null);
        ImageView      iv       = (ImageView)layout.findViewById(R.id.ivtoasticon);
        iv.setImageResource(R.drawable.ttticon2);

        TextView tv = (TextView)layout.findViewById(R.id.tvtoasttext);
        tv.setText(str);

        // build toast
        Toast toast = new Toast(this);
        toast.setView(layout);
        // A custom view replaces the standard toast text, so the duration must be set on the Toast
        // object.
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
        return;
    }

    // get Host IP
    public static String getHostIP()
    {
        // The method is static and blocking: it fetches on the calling thread, so callers must run
        // it off the UI thread. It returns "" on a non-200 status, a missing tag or any caught
        // exception.
        String hostip = "";
        
        String url = "https://www.teamusa.org/USA-Table-Tennis/Ratings";
        if (AppInfo.DEBUG) Log.e("TableTennisTime", "MainMenu.getHostIP(): url = '" + url + "'");
        
    	HttpClient httpclient    = new DefaultHttpClient();
        HttpGet    requesthttpget = new HttpGet(url);

        requesthttpget.setHeader("User-Agent", String.format("%s/%s (Linux; Android)", "x", "1.00"));

        try
        {
            HttpResponse response   = httpclient.execute(requesthttpget);
            int          statuscode = response.getStatusLine().getStatusCode();
            if (statuscode != HTTP_STATUS_SUCCESS)
            {
                return "";
            }

            // entity is convenience method to wrap HttpResponse
            HttpEntity    entityhttpresponse = response.getEntity();

            // Returns a content stream of the entity.
            InputStream           in         = entityhttpresponse.getContent();
            // Unlike queryServer, this reads the whole body with no size cap.
            BufferedInputStream   bis        = new BufferedInputStream(in, 1024 * 1024);
            ByteArrayOutputStream baos       = new ByteArrayOutputStream();
            BufferedOutputStream  bos        = new BufferedOutputStream(baos, 1024 * 1024);
            byte[]                buffer     = new byte[4096];
            int                   bytesRead;

            while ((bytesRead = bis.read(buffer)) != -1)
            {
                bos.write(buffer, 0, bytesRead);
            }

            bos.flush();

            String content = new String(baos.toByteArray());

            in.close();
            bis.close();
            bos.close();
            baos.close();

            // found hostip
            String fkey = "<iframe src=\"http";
            // fkey ends at "http", so it matches both http and https sources.
            int    f    = content.indexOf(fkey);
            if (f > -1)
            {
                // This moves f back so it points at the "http" inside fkey, the start of the
                // iframe's src value, and then past its "://", whether http or https.
                f    += fkey.length() - "http".length();
                f     = content.indexOf("://", f) + "://".length();

                // Worked case: if fkey starts at 100, f becomes 113 at "http"; for an https
                // source, "://" sits at 118, so f becomes 121, the first host character. The
                // search for "/history" starts at 131, ten characters on, so hostip is the text
                // from 121 up to that match. If no match exists, l is -1, substring throws, and
                // hostip stays "".
                int l = content.indexOf("/history", f + 10);
                hostip = content.substring(f, l).trim();
            }
            else
            {
                if (AppInfo.DEBUG) Log.e("TableTennisTime", "MainMenu.getHostIP(): no <iframe tag");
            }
            
            if (AppInfo.DEBUG) Log.e("TableTennisTime", "MainMenu.getHostIP(): hostip = '" + hostip + "'");
        }
        catch (Exception e)
        {
            Log.e("TableTennisTime", "MainMenu.getHostIP(): Error: " + e.toString());
        }

        return hostip;
    }

    /**
     * --------------------------------------------------------------------------------------------
     * Background image
     ***********************************************************************************************/
    private class downloadBackgroundImageTask extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * These are the layouts that all receive the downloaded image as their background.
         */
        RelativeLayout[] rl;
        public downloadBackgroundImageTask(RelativeLayout[] rl)
        {
            this.rl = rl;
        }

        /**
         * This runs on a background thread and uses only urls[0]. decodeStream gives null for data
         * it cannot decode, and any exception is logged, with null returned.
         */
        protected Bitmap doInBackground(String... urls)
        {
            String url     = urls[0];
            Bitmap bmpback = null;
            try
            {
                URL aURL = new URL(url);
                bmpback  = BitmapFactory.decodeStream(aURL.openStream());
            }
            catch (Exception e)
            {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return bmpback;
        }

        /**
         * onPostExecute runs on the UI thread. A null bitmap leaves every background unchanged;
         * otherwise one BitmapDrawable instance is shared by all the layouts.
         */
        protected void onPostExecute(Bitmap result)
        {
            if (result != null)
            {
                BitmapDrawable bmback = new BitmapDrawable(result);
                for (int i = 0; i < rl.length; i++)
                {
                    rl[i].setBackgroundDrawable(bmback);
                }
            }
        }
    }

    /**
     * The download path matches the background task, but the bitmap goes onto a single image
     * button.
     */
    private class downloadAdImageTask extends AsyncTask<String, Void, Bitmap>
    {
        ImageButton ib;
        public downloadAdImageTask(ImageButton ib)
        {
            this.ib = ib;
        }

        protected Bitmap doInBackground(String... urls)
        {
            String url   = urls[0];
            Bitmap bmpad = null;

            try
            {
                URL aURL = new URL(url);
                bmpad    = BitmapFactory.decodeStream(aURL.openStream());
            }
            catch (Exception e)
            {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return bmpad;
        }

        protected void onPostExecute(Bitmap result)
        {
            // A failed download returns null, which leaves the button's current image in place.
            if (result != null)
            {
                ib.setImageBitmap(result);
            }
        }
    }

}
