/*
 * Logs a user in against the subscription server and holds the active subscriptions it returns as
 * map entries, plus a list of redeemed edition credits. initialise must run first, because every
 * preferences read and the login request use the stored context and package name. login hands the
 * credentials to PS_LoginPoster, whose callback feeds the raw response to loginResult. loginResult
 * parses it, fills the map, saves or wipes the credentials in a private preference file, and
 * reports success or failure to the LoginListener. doLoginCheck replays saved credentials and
 * always ends by notifying its verified listener.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.R;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.utilities.DeviceUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PS_LoginManager extends LinkedHashMap<String, PS_SubscriptionPurchase>
{
    private static final long serialVersionUID = 1L;
    /**
     * Key used for every subscription when the universal_login resource is set; its presence makes
     * containsKey true for any key.
     */
    protected static String UNIVERSAL_SUB = "00000000-0000-0000-0000-000000000000";
    private static String PREFS_NAME = "login_prefs_file";
    protected Context mContext;
    protected String mApplicationPackage;
    protected boolean isDestroyed = false;
    private ArrayList<String> mCredits = new ArrayList<String>();

    public void initialise(Context context)
    {
        this.mContext = context;
        this.mApplicationPackage = context.getApplicationContext().getPackageName();
    }

    public void destroy()
    {
        isDestroyed = true;
        mContext = null;
    }

    /**
     * Example: with one entry under UNIVERSAL_SUB, containsKey of any publication GUID returns
     * true; without it this is a plain lookup.
     */
    @Override
    public boolean containsKey(Object key)
    {
        // Any parent class overrides must pick up the PS UNIVERSAL SUB key
        if (super.containsKey(UNIVERSAL_SUB))
            return true;
        else
            return super.containsKey(key);
    }

    public boolean containsCredit(String editionguid)
    {
        return mCredits.contains(editionguid);
    }

    /**
     * Success and failure both end in onSubscriptionsVerified, so the caller only learns that
     * checking has finished; the outcome shows in the map contents.
     */
    public void doLoginCheck(final PS_Misc.SubscriptionsVerifiedListener listener)
    {
        //We are logged in, so lets do a login
        if (this.isLoggedIn())
        {
            Login login = this.getLogin();
            this.login(login, new LoginListener()
            {
                @Override
                public void success()
                {
                    listener.onSubscriptionsVerified();
                }

                @Override
                public void failure(String error)
                {
                    listener.onSubscriptionsVerified();
                }
            });
        } else
        {
            //Let the caller know verification is done
            listener.onSubscriptionsVerified();
        }
    }

    public void login(Login login, LoginListener loginlistener)
    {
        login(login.username, login.password, loginlistener);
    }

    //Public methods
    public void login(final String username, final String password, final LoginListener listener)
    {
        String udidKey = DeviceUtils.getUdid(mContext);
        // The poster runs the request off the main thread. finished receives a non-empty response
        // body, while cancelled covers an empty body or a failed request and becomes a failure
        // with an empty message.
        PS_LoginPoster poster = new PS_LoginPoster(username, password, mApplicationPackage, udidKey, new PS_LoginPoster.HttpRetrieverListener()
        {
            @Override
            public void finished(String results)
            {
                loginResult(username, password, results, listener);
            }

            @Override
            public void cancelled()
            {
                if (listener != null)
                    listener.failure("");
            }
        });
        poster.execute();
    }

    //Parses the login response; may be overridden by subclasses
    protected void loginResult(String username, String password, String rs, LoginListener listener)
    {
        if (!isDestroyed)
        {
            // Entries from any earlier login are dropped before parsing, so the map reflects only
            // this response.
            clear();
            Log.d("LoginTrace", " " + rs);

            //If the server has responded
            try
            {
                JSONObject jobj = new JSONObject(rs);
                //If the error is an invalid login
                if (jobj.has("status"))
                {
                    // Status 403 means the credentials were rejected: the saved login is wiped,
                    // and the server's message, or an empty string when it is absent, goes to the
                    // listener.
                    int status = jobj.getInt("status");
                    if (status == 403)
                    {
                        logout();//Wipe out the previously logged in user, passed data didn't work so forget it.
                        String message = jobj.optString("message");
                        if (listener != null)
                            listener.failure(message);
                        return;
                    }
                    if (status == 200)
                    {
                        //If we have subscriptions
                        if (jobj.has("subscriptions"))
                        {
                            JSONArray subs = jobj.getJSONArray("subscriptions");
                            //If the subscriptions list has subscriptions
                            if (subs.length() > 0)
                            {

                                //Loop around each row storing those as truthful subs
                                for (int z = 0; z < subs.length(); z++)
                                {
                                    JSONObject subObject = subs.getJSONObject(z);
                                    String publication_guid = subObject.getString("publicationGUID");
                                    String endDate = subObject.getString("endDate");
                                    // An endDate of the literal text null stores no entry, though
                                    // that row's redeemed credits are still read.
                                    if (!endDate.equalsIgnoreCase("null"))
                                    {
                                        // With universal_login set, every row goes under
                                        // UNIVERSAL_SUB, so a later row overwrites an earlier one,
                                        // and that single entry satisfies containsKey for all
                                        // keys.
                                        PS_SubscriptionPurchase purchased = new PS_SubscriptionPurchase(publication_guid, endDate);
                                        //Now lets put that into our objects!
                                        if (mContext.getResources().getBoolean(R.bool.universal_login))
                                            put(UNIVERSAL_SUB, purchased);
                                        else
                                            put(publication_guid, purchased);

                                    }
                                    if (subObject.has("redeemedCredits"))
                                    {
                                        //we also have redeeemed credits
                                        JSONArray creditsArr = subObject.getJSONArray("redeemedCredits");
                                        for (int i = 0; i < creditsArr.length(); i++)
                                        {
                                            JSONObject credit = creditsArr.getJSONObject(i);
                                            if (credit.has("editionGUID"))
                                            {
                                                String editionGUID = credit.getString("editionGUID");
                                                // Edition GUIDs are appended to mCredits, which
                                                // clear() and logout do not touch, and are looked up
                                                // through containsCredit.
                                                mCredits.add(editionGUID);
                                            }
                                        }
                                    }

                                }
                            } else
                            {
                                //Wipe any saved data!
                                logout();
                                // A 200 with an empty subscriptions array counts as expired: saved
                                // credentials and map entries are wiped before the failure is
                                // reported.
                                if (listener != null)
                                    listener.failure("Subscription Expired");
                                return;
                            }
                        }
                        // Reached for a 200 with subscriptions, or with no subscriptions key at
                        // all; the credentials are saved so doLoginCheck can replay them later.
                        saveLogin(username, password); //Save our login details
                        if (listener != null)
                            listener.success();
                        return;
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // Reached when destroyed, when the status is missing or is neither 403 nor 200, or when
        // the JSON fails to parse; every one of these reports failure with an empty message.
        if (listener != null)
            listener.failure("");

    }

    //Save the login data
    protected void saveLogin(String username, String password)
    {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean("loggedin", true);
        editor.putString("username", username);
        editor.putString("password", password);
        // commit writes synchronously, so isLoggedIn sees the flag as soon as this returns.
        editor.commit();
    }

    public Boolean isLoggedIn()
    {
        SharedPreferences shared = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return shared.getBoolean("loggedin", false);
    }

    /**
     * Missing values come back as empty strings; doLoginCheck calls this only when the loggedin
     * flag is set.
     */
    public Login getLogin()
    {
        SharedPreferences shared = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String username = shared.getString("username", "");
        String password = shared.getString("password", "");
        return new Login(username, password);
    }

    /**
     * Every key in the preference file is removed, including the loggedin flag, and then the map
     * is emptied.
     */
    public void logout()
    {
        //Wipe the saved login
        SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        //Also clear our sub manager
        this.clear();
    }

    public interface LoginListener
    {
        public void success();

        public void failure(String error);
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing manager; getLogin builds one
     * from the saved preferences.
     */
    public class Login
    {

        public String username;
        public String password;

        public Login(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

    }

}
