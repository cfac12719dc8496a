/*
 * Shows the splash animation, gets the permissions it asks for, waits four seconds, then asks the
 * server for app settings and caches them in the "cacheSetting" preferences and in static fields
 * of AppHelper, AVLoadingIndicatorView and JsonRequestTask. Parsing the settings picks the
 * language and builds the side-menu entries and banners, and only then is a GCM token fetched.
 * With the token it either logs in with the saved mail or phone and password, or registers a
 * device-based account, then saves the returned user into the "userSetting" preferences and opens
 * MainPage, passing on any "bundle" extra it was started with. Each step starts the next from a
 * callback, so they run strictly in this order.
 */
package grand.tneenvillege.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import com.google.android.gms.iid.InstanceID;

import grand.tneenvillege.R;
import grand.tneenvillege.avlloading.wang.avi.AVLoadingIndicatorView;
import grand.tneenvillege.LocaleResources;
import grand.tneenvillege.AppHelper;
import grand.tneenvillege.NoConnection;
import grand.tneenvillege.models.Banner;
import grand.tneenvillege.models.MenuEntry;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {
    SharedPreferences preferences;
    LinearLayout bottomLayout;
    private LocaleResources resourceWrapper;
    /**
     * Filled on a background thread by fetchTokenThenRoute and read on the main thread after it;
     * it stays "" when the token request fails.
     */
    String token = "";
    /**
     * Copy of token taken just before routing; login and loginFakeAccount send it as "google_id".
     */
    String googleId = "";
    TextView arabicButton, englishButton;

    // Fetches the GCM token, then logs in with the stored account or a device-based one.
    private void fetchTokenThenRoute(){
        // The token call blocks, so it runs in doInBackground; routing waits for onPostExecute,
        // which runs on the main thread afterwards.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                InstanceID instanceID = InstanceID.getInstance(SplashScreen.this);
                try {
                    // An IOException is only printed, so routing still goes ahead with whatever
                    // token is already held, which is "" on first use.
                    token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // When the cached "app_website" setting is "2", neither login runs and the splash
                // screen stays open.
                if(!AppHelper.getCachedSetting(SplashScreen.this,"app_website").equals("2")) {
                    SharedPreferences prefs = getSharedPreferences("userSetting", MODE_PRIVATE);
                    googleId = token;
                    // Saved credentials are used only when the "login" flag is true and a mail or
                    // a phone is stored; for example, login true with mail "" and phone "" still
                    // goes to the device-based account.
                    if (prefs.getBoolean("login", false) && (!prefs.getString("mail", "").equals("") || !prefs.getString("phone", "").equals(""))) {
                        login();
                    } else {
                        loginFakeAccount();
                    }
                }
            }
        }.execute((Void) null);
    }
    public void loadSettings(){
        // Any JSONException from the outer or inner block opens the offline screen through
        // showNoConnection and stops the chain before fetchTokenThenRoute.
        JsonRequestTask request = new JsonRequestTask(null, new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                try {
                    // Throws here, into the outer catch, when the body is not a JSON object or has
                    // no "settings" array.
                    JSONObject json = new JSONObject(response.getBody());
                    JSONArray data = json.getJSONArray("settings");
                    try{
                        // Runs first so that every cached-setting lookup below reads from the map
                        // and preferences just filled from the first "settings" object.
                        saveCacheSettings(data.getJSONObject(0));
                        SharedPreferences prefs = getSharedPreferences("userSetting", MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        // The server color comes without '#', so it is added here; for example,
                        // "ff0000" is stored as "#ff0000", which onCreate hands to
                        // Color.parseColor on the next launch.
                        edit.putString("color","#"+AppHelper.getCachedSetting(SplashScreen.this,"app_color"));
                        edit.putString("splashscreen_name",AppHelper.getCachedSetting(SplashScreen.this,"splashscreen_name"));
                        edit.putString("copyright",AppHelper.getCachedSetting(SplashScreen.this,"copyright"));
                        JSONArray menuArray = json.getJSONArray("menu");
                        // The array is sized now but filled only after applyLanguage, because each
                        // name is read from a "name_<locale>" key; a missing key in any entry
                        // throws and leaves the later slots null.
                        AppHelper.menuItems = new MenuEntry[menuArray.length()];
                        AVLoadingIndicatorView.indicatorStyle = Integer.parseInt(AppHelper.getCachedSetting(SplashScreen.this,"loading"));
                        // Must come before the banner, currency, name and menu reads below, which
                        // all append AppHelper.locale to their keys.
                        applyLanguage();
                        // Banners are parsed in the language just applied.
                        try{
                            // A missing or malformed "banners" array is ignored, and
                            // AppHelper.banners then keeps whatever it held before.
                            loadBanners(json.getJSONArray("banners"));
                        }catch (Exception e){}
                        // The key is built from the locale; for example, "currency_ar" when the
                        // locale is "ar".
                        AppHelper.currency = AppHelper.loadCacheSettings.get("currency_"+AppHelper.locale);
                        // Stored under "name_en" whatever the language: with locale "ar" it holds
                        // the cached "name_ar".
                        edit.putString("name_en",AppHelper.getCachedSetting(SplashScreen.this,"name_"+AppHelper.locale));
                        // Committed before the menu loop, so these values stay saved even if a
                        // menu entry fails to parse.
                        edit.commit();
                        for(int i = 0 ;i < menuArray.length();i++){
                            JSONObject menuJson = menuArray.getJSONObject(i);

                            MenuEntry menuEntry = new MenuEntry();
                            menuEntry.setId(menuJson.getInt("id"));
                            menuEntry.setMenuId(menuJson.getInt("menu_id"));
                            menuEntry.setIcon(menuJson.getString("icon"));
                            menuEntry.setType(menuJson.getInt("type"));
                            menuEntry.setTypeId(menuJson.getInt("type_id"));
                            menuEntry.setStyleType(menuJson.getInt("style_type"));
                            menuEntry.setLineBefore(menuJson.getInt("line_before"));
                            menuEntry.setExtLink(menuJson.getString("ext_link"));

                            menuEntry.setName(menuJson.getString("name_"+AppHelper.locale));
                            AppHelper.menuItems[i] = menuEntry;
                        }

                        // Reached only after settings, language, banners and every menu entry are
                        // in place.
                        fetchTokenThenRoute();
                    }catch (JSONException e){
                        e.printStackTrace();
                        showNoConnection(response);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showNoConnection(response);
                }
            }
        });
        // The request body is just {"method":"setting"}.
        JSONObject request_data = new JSONObject();
        try {
            request_data.put("method",("setting"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.execute(request_data);
    }

    /**
     * Sets AppHelper.themeColor and AppHelper.locale, and switches both the base context and this
     * activity to the chosen language.
     */
    public void applyLanguage(){
        AppHelper.themeColor = "#"+AppHelper.getCachedSetting(this,"app_color");
        SharedPreferences prefs = getSharedPreferences("userSetting", MODE_PRIVATE);
        boolean first = prefs.getBoolean("firstTime",true);
        if(first) {
            SharedPreferences.Editor edit = prefs.edit();
            // On first run the language follows the server's "d_lang": "1" gives "ar" and any
            // other value gives "en". The choice is saved and "firstTime" is cleared, so later
            // runs take the else branch.
            String language = "ar";
            if(AppHelper.getCachedSetting(this,"d_lang").equals("1"))
                language = "ar";
            else{
                language = "en";
            }
            edit.putString("language",language);
            edit.putBoolean("firstTime",false);
            edit.commit();
            setLocale(getBaseContext(),language);
            setLocale(this,language);
            AppHelper.locale = language;
        }else{
            // Later runs use the saved language, falling back to "ar" if none is stored.
            setLocale(getBaseContext(),prefs.getString("language", "ar"));
            setLocale(this,prefs.getString("language", "ar"));
            AppHelper.locale = prefs.getString("language", "ar");
        }
    }

    /**
     * Sends the saved credentials. A reply of "null" wipes the stored user and opens MainPage as a
     * guest, while a user array saves its first user and opens MainPage as that user.
     */
    public void login() {
        final Intent intent = new Intent(SplashScreen.this, MainPage.class);
        JsonRequestTask request = new JsonRequestTask(null, new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                overridePendingTransition(0,0);
                // On a connection error nothing happens here, and the splash screen stays in
                // place.
                if(!response.getStatus().equals("ConnectionError")){
                    if (response.getBody().equals("null")) {
                        SharedPreferences prefs = getSharedPreferences("userSetting", MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("id", 0);
                        edit.putString("mail", "");
                        edit.putString("name", "");
                        edit.putString("active", "0");
                        edit.putString("phone", "");
                        edit.putString("image", "");
                        edit.putString("googleId", "");
                        edit.commit();


                        // fragmentType 1 is used for the guest and for the device-based account,
                        // and 2 for a real login.
                        intent.putExtra("fragmentType",1);
                        MenuEntry entry = new MenuEntry();
                        entry.setName("guest");
                        try{
                            // Forwards the "bundle" extra this activity was started with;
                            // "hasBundle" tells MainPage whether one came.
                            Bundle bundle = getIntent().getBundleExtra("bundle");
                            if(bundle != null){
                                intent.putExtra("hasBundle",true);
                                intent.putExtra("bundle",bundle);
                            }else{
                                intent.putExtra("hasBundle",false);
                            }
                        }catch (Exception e){
                            intent.putExtra("hasBundle",false);
                        }
                        finish();
                        startActivity(intent);
                    }else {
                        try {
                            // A body that is not a JSON array, or an empty one, ends in the catch
                            // and the offline screen.
                            JSONArray data = new JSONArray(response.getBody());
                            JSONObject userData = data.getJSONObject(0);
                            saveUserData(userData);

                            intent.putExtra("fragmentType",2);
                            MenuEntry entry = new MenuEntry();
                            entry.setName("guest");
                            try{
                                Bundle bundle = getIntent().getBundleExtra("bundle");
                                if(bundle != null){
                                    intent.putExtra("hasBundle",true);
                                    intent.putExtra("bundle",bundle);
                                }else{
                                    intent.putExtra("hasBundle",false);
                                }
                            }catch (Exception e){
                                intent.putExtra("hasBundle",false);
                            }
                            finish();
                            // "isActive" is true only for an "active" value of exactly "1"; for
                            // example, "0" or "2" give false.
                            if(userData.getString("active").equals("1")){
                                intent.putExtra("isActive",true);

                            }else{
                                intent.putExtra("isActive",false);

                            }
                            startActivity(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showNoConnection(response);
                        }
                    }
                }
            }
        });
        JSONObject request_data = new JSONObject();
        String email = "";
        String phone = "";
        SharedPreferences prefs = getSharedPreferences("userSetting", MODE_PRIVATE);
        if (!prefs.getString("phone", "").equals(""))
            phone = prefs.getString("phone", "");
        if (!prefs.getString("mail", "").equals(""))
            email = prefs.getString("mail", "");
        try {
            request_data.put("method",("login"));
            // Sends the mail when one is stored, otherwise the phone; for example, mail "a" and
            // phone "b" send "a", while mail "" and phone "b" send "b".
            request_data.put("mail_phone",(email != "") ? email : phone);
            request_data.put("password",(prefs.getString("password", "")) );
            request_data.put("google_id",googleId);
            request_data.put("device_id",AppHelper.getDeviceId(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.execute(request_data);
    }
    /**
     * The 4000 ms sleep runs off the main thread, so the splash animation keeps playing for at
     * least four seconds before onPostExecute starts loadSettings.
     */
    public void delayThenLoadSettings(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(4000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                loadSettings();
            }
        }.execute((Void) null);
    }

    @Override
    public Resources getResources() {
        if (resourceWrapper == null) {
            resourceWrapper = new LocaleResources(super.getResources());
        }
        return resourceWrapper;
    }

    @Override
    public void onBackPressed() {
        try{
            // Pressing back on the splash screen ends the whole app process instead of returning
            // to an earlier screen.
            Process.killProcess(Process.myPid());
            System.exit(0);
        }catch (Exception e){}
        super.onBackPressed();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout direction follows the JVM default language, which setLocale changes; Arabic gives
        // right-to-left.
        if(Locale.getDefault().getLanguage().equals("ar")) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }else{
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        setContentView(R.layout.splash_screen);
        ((RelativeLayout)findViewById(R.id.fakeLayout)).setVisibility(View.GONE);
        arabicButton = (TextView)findViewById(R.id.arabic);
        englishButton = (TextView)findViewById(R.id.english);
        // The language buttons start hidden; their click handlers below save a choice and restart
        // the delayed settings load.
        arabicButton.setVisibility(View.GONE);
        englishButton.setVisibility(View.GONE);

        preferences = getSharedPreferences("userSetting", MODE_PRIVATE);
        ((ImageView)findViewById(R.id.companyLogo)).setVisibility(View.GONE);
        ImageView animationImage = (ImageView)findViewById(R.id.animationImage);
        animationImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GlideDrawableImageViewTarget splashTarget = new GlideDrawableImageViewTarget(animationImage);
        // The splash image is a raw resource loaded through Glide into an ImageView target.
        Glide.with(this).load(Integer.valueOf(R.raw.img_splash)).into(splashTarget);
        // If every listed permission is already granted, the delayed settings load starts here;
        // otherwise the chain starts from onRequestPermissionsResult.
        if(hasPermission(Manifest.permission.READ_PHONE_STATE) && hasPermission(Manifest.permission.RECORD_AUDIO)
                && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && hasPermission(Manifest.permission.ACCESS_NETWORK_STATE) && hasPermission(Manifest.permission.WAKE_LOCK)
                && hasPermission(Manifest.permission.ACCESS_NETWORK_STATE) && hasPermission(Manifest.permission.CALL_PHONE)
                && hasPermission(Manifest.permission.GET_ACCOUNTS) && hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            delayThenLoadSettings();
        }else{
            // Request code 1 is not checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WAKE_LOCK,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            },1);
        }

        // Saving the language and clearing "firstTime" makes applyLanguage use this choice instead
        // of the server default.
        arabicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("language","ar");
                edit.putBoolean("firstTime",false);
                edit.commit();
                delayThenLoadSettings();
            }
        });
        englishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("language","en");
                edit.putBoolean("firstTime",false);
                edit.commit();
                delayThenLoadSettings();
            }
        });
        // Static context used by JsonRequestTask; onDestroy clears it again.
        JsonRequestTask.context = SplashScreen.this;
        preferences = getSharedPreferences("userSetting", MODE_PRIVATE);
        bottomLayout = (LinearLayout)findViewById(R.id.bottomLayout);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        // Until settings arrive, the color saved on an earlier run is used, with a fixed fallback
        // on the first run.
        AppHelper.themeColor = preferences.getString("color", "#d23001");
        if(preferences.getString("copyright","").equals("1"))
            bottomLayout.setVisibility(View.VISIBLE);
        // Opens a web page through ACTION_VIEW; any failure, such as no app to handle it, is
        // ignored.
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example"));
                    startActivity(i);
                }catch (Exception e){

                }
            }
        });
        bottomLayout.setVisibility(View.GONE);
        mainLayout.setBackgroundColor(Color.parseColor(AppHelper.themeColor));
        // Status and navigation bar colors can only be set from API 21, so older devices keep
        // their defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.themeColor), 3));
            window.setNavigationBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.themeColor), 3));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only these six permissions are needed to go on; the location, audio and wake-lock
        // permissions asked for in onCreate may be denied.
        if(hasPermission(Manifest.permission.ACCESS_NETWORK_STATE) && hasPermission(Manifest.permission.CALL_PHONE) && hasPermission(Manifest.permission.GET_ACCOUNTS)
                && hasPermission(Manifest.permission.READ_PHONE_STATE) && hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            delayThenLoadSettings();
        } else {
            // without the permissions it needs the app cannot go on: close it rather than wait
            finish();
        }
    }

    /** A reply the app cannot use opens the offline screen, whose reload starts the app again; a failed connection opens it already. */
    private void showNoConnection(ServiceResponse response) {
        if (!response.getStatus().equals("ConnectionError"))
            startActivity(new Intent(this, NoConnection.class));
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer activity that has since set it keeps
        // its own.
        if (JsonRequestTask.context == this)
            JsonRequestTask.context = null;
        super.onDestroy();
    }

    // Registers (or reuses) an account derived from the device id.
    public void loginFakeAccount() {
        // The device id serves as both device id and password, and the email is formed from it.
        String id = AppHelper.getDeviceId(this);
        final Intent intent = new Intent(SplashScreen.this, MainPage.class);
        JsonRequestTask request = new JsonRequestTask(null, new JsonRequestTask.ResponseCallback() {
            @Override
            public void onResponse(ServiceResponse response) {
                overridePendingTransition(0,0);
                if(!response.getStatus().equals("ConnectionError")){
                    // A "null" reply opens the offline screen; any other body must be a JSON array
                    // whose first object is the user.
                    if (!response.getBody().equals("null")) {
                        try {
                            JSONArray data = new JSONArray(response.getBody());
                            JSONObject userData = data.getJSONObject(0);
                            saveUserData(userData);

                            // Unlike login, no "isActive" extra is set here.
                            intent.putExtra("fragmentType",1);
                            MenuEntry entry = new MenuEntry();
                            entry.setName("guest");
                            try{
                                Bundle bundle = getIntent().getBundleExtra("bundle");
                                if(bundle != null){
                                    intent.putExtra("hasBundle",true);
                                    intent.putExtra("bundle",bundle);
                                }else{
                                    intent.putExtra("hasBundle",false);
                                }
                            }catch (Exception e){
                                intent.putExtra("hasBundle",false);
                            }


                            finish();
                            startActivity(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showNoConnection(response);
                        }
                    } else showNoConnection(response);
                }
            }
        });
        JSONObject request_data = new JSONObject();
        try {
            request_data.put("method",("fake_account"));
            request_data.put("device_id",(id));
            request_data.put("password",(id) );
            request_data.put("email",(id + "@mail.com") );
            request_data.put("active",(1) );
            request_data.put("type",(1) );
            request_data.put("google_id",(googleId) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.execute(request_data);
    }
    /**
     * Copies every field of the user object except "password" into "userSetting", choosing the
     * preference type from the value.
     */
    private void saveUserData(JSONObject data) {
        SharedPreferences prefs = getSharedPreferences("userSetting", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        try {
            for(int i = 0;i < data.names().length();i++){
                if(!data.names().getString(i).equals("password")){
                    // Numeric values become ints, except "active" and "phone", which stay strings.
                    // For example, {"id":"15","phone":"0100","active":"1"} stores id as int 15 and
                    // keeps phone "0100" and active "1" as strings, so leading zeros in a phone
                    // survive.
                    if(isNumeric(data.getString(data.names().getString(i))) && !data.names().getString(i).equals("active") && !data.names().getString(i).equals("phone")){
                        edit.putInt(data.names().getString(i),data.getInt(data.names().getString(i)));
                    }else{
                        edit.putString(data.names().getString(i),data.getString(data.names().getString(i)));
                    }
                }
            }
            // "mail" mirrors the "email" field, because login and fetchTokenThenRoute read the
            // address under "mail".
            edit.putString("mail",data.getString("email"));
        }catch (Exception e){
            e.printStackTrace();
        }
        edit.commit();
    }

    /**
     * Sets the JVM default locale and updates the given context's resource configuration; it has
     * to be called for each context whose resources should switch.
     */
    public static void setLocale(Context context,String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
    /**
     * Anything Double.parseDouble accepts counts as numeric, so "3", "-2.5" and "1e3" are numeric
     * and "" is not.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Replaces AppHelper.loadCacheSettings with a fresh map and mirrors each key into the
     * "cacheSetting" preferences. A key whose value cannot be read is skipped without stopping the
     * rest.
     */
    public void saveCacheSettings(JSONObject data) {
        AppHelper.loadCacheSettings = new HashMap<>();
        SharedPreferences prefs = getSharedPreferences("cacheSetting", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        for(int i = 0;i < data.names().length(); i++){
            try {
                AppHelper.loadCacheSettings.put(data.names().getString(i),""+data.getString(data.names().getString(i)));
                edit.putString(data.names().getString(i),data.getString(data.names().getString(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        edit.commit();
    }

    /**
     * Rebuilds AppHelper.banners from scratch. An item missing any field is skipped, so three
     * items with the second one malformed leave two banners.
     */
    public void loadBanners(JSONArray data){
        AppHelper.banners = new ArrayList<>();
        for(int i = 0;i < data.length(); i++){
            try {
                JSONObject item = data.getJSONObject(i);
                Banner banner = new Banner();
                banner.setId(item.getInt("id"));
                banner.setLink(item.getString("link"));
                banner.setIcon(item.getString("icon"));
                // Title and details come from the keys for the current locale, such as "title_en"
                // and "details_en", so applyLanguage must have run first.
                banner.setTitle(item.getString("title_"+AppHelper.locale));
                banner.setDetails(item.getString("details_"+AppHelper.locale));
                banner.setType(item.getInt("type"));
                banner.setTypeId(item.getInt("type_id"));
                banner.setStyleType(item.getInt("style_type"));
                AppHelper.banners.add(banner);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * True only when the permission is currently granted to this app.
     */
    private boolean hasPermission(String permission){
        return (android.support.v4.content.ContextCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED);
    }
}
