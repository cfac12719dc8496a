/*
 * Hosts the app's main screen: a navigation drawer built from the server-supplied menu in
 * AppHelper.menuItems, an action bar of icons switched by cached settings, and one frame_container
 * where each page is added as a fragment. onCreate applies the saved language, then initPage fills
 * menuGroups and menuChildren, builds the drawer from them and reads the launching Intent's extras
 * to pick the first fragment. Drawer taps do not swap fragments in place: openChildPage starts a
 * fresh MainPage, whose initPage resolves the tapped entry through openMenuItem. Each back-stack
 * entry is named "title,marker", and onBackPressed restores the title from the text before the
 * comma. Login state lives in the "userSetting" preferences, and redirectIfLoginRequired checks it
 * before drawer, basket, favourite, notification and chat pages open.
 */
package grand.tneenvillege.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.LocaleResources;
import grand.tneenvillege.R;
import grand.tneenvillege.adapters.ExpandableMenuAdapter;
import grand.tneenvillege.fragments.BasketFragment;
import grand.tneenvillege.fragments.FavouritesFragment;
import grand.tneenvillege.fragments.BranchFragment;
import grand.tneenvillege.fragments.BranchesTabsFragment;
import grand.tneenvillege.fragments.ChatFragment;
import grand.tneenvillege.fragments.EmptyFragment;
import grand.tneenvillege.fragments.EventDetailsFragment;
import grand.tneenvillege.fragments.FaqFragment;
import grand.tneenvillege.fragments.FormDetailsFragment;
import grand.tneenvillege.fragments.HomeFragment;
import grand.tneenvillege.fragments.ItemDetailsFragment;
import grand.tneenvillege.fragments.ItemsFragment;
import grand.tneenvillege.fragments.LoginFragment;
import grand.tneenvillege.fragments.NotificationFragment;
import grand.tneenvillege.fragments.NotificationsFragment;
import grand.tneenvillege.fragments.OrdersFragment;
import grand.tneenvillege.fragments.PartnersFragment;
import grand.tneenvillege.fragments.SaidAboutFragment;
import grand.tneenvillege.fragments.UpdateProfileFragment;
import grand.tneenvillege.fragments.SearchFragment;
import grand.tneenvillege.fragments.SocialMediaFragment;
import grand.tneenvillege.fragments.TeamsFragment;
import grand.tneenvillege.like.LikeButton;
import grand.tneenvillege.models.MenuEntry;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.UiUtils;
import grand.tneenvillege.network.ValidationUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Single activity that owns the drawer, the action bar views and the fragment back stack. Several
 * instances can sit in the task at once, because every drawer navigation starts a new one.
 */
@SuppressLint({"NewApi",
		"InflateParams"})
public class MainPage extends FragmentActivity
{
	// Static, so each new MainPage overwrites it in initPage with its own title view. onRestart
	// re-reads it so a resumed older instance writes to its own views again.
	public static TextView titleView;
	// Created lazily by getResources and then reused for the activity's lifetime.
	private LocaleResources localeResources;
	private  DrawerLayout drawerLayout;
	// Static like titleView, and re-read in updateItemCount, initPage and onRestart for the same
	// reason.
	public static TextView itemCountView;
	private  ExpandableListView drawerList;
	private  ExpandableMenuAdapter menuAdapter;
	 // Top-level drawer entries: menu items whose parent id is 0, followed by the member entries
	 // that buildMenuItems appends.
	 ArrayList<MenuEntry> menuGroups;
	 // One child list per menu group, in the same order as the groups. The member entries appended
	 // at the end of menuGroups get no entry here, so this list can be one or two shorter than
	 // menuGroups.
	 ArrayList<Object> menuChildren;
	 // The "userSetting" preferences, which hold the login fields (mail, password, id, active) and
	 // the chosen language.
	 SharedPreferences userPrefs;
	 RelativeLayout basketLayout;

	// Must run after buildMenuItems, because the adapter is built over menuGroups and menuChildren
	// as they stand. It assigns drawerList before addFooter, which adds its footer to that list.
	// Color settings are hex digits without '#', so a malformed value makes parseColor throw and
	// abandons the rest of the setup inside initPage's try block.
	private void setupDrawer()
	{
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		menuAdapter = new ExpandableMenuAdapter(this, menuGroups, menuChildren);
		AppHelper.getCachedSetting(this, "menu_line_check").equals("1");
		drawerList.setBackgroundColor(Color.parseColor("#"+ AppHelper.getCachedSetting(this, "menu_bgcolor")));
		View view = LayoutInflater.from(this).inflate(R.layout.menu_header,null);
		ImageView img = (ImageView) view.findViewById(R.id.image);
		ImageView mainImg = (ImageView) view.findViewById(R.id.headerImage);
		View shadowView = view.findViewById(R.id.shadow);
		TextView companyNameView = (TextView) view.findViewById(R.id.companyName);
		RelativeLayout headerLayout = (RelativeLayout) view.findViewById(R.id.headerLayout);
		companyNameView.setTextColor( Color.parseColor("#"+ AppHelper.getCachedSetting(this, "menutop_text_color")));
		companyNameView.setText(AppHelper.getCachedSetting(this, "name_"+AppHelper.locale));
		// With the header logo turned off, the shadow and the company name are hidden as well, not
		// just the image.
		if(AppHelper.getCachedSetting(this, "menutop_logo_check").equals("1")){
			img.setVisibility(View.VISIBLE);
			new AppHelper().showAdminImage(this, img, "img/"+AppHelper.getCachedSetting(this, "menutop_logo"));

		}else{
			shadowView.setVisibility(View.GONE);
			companyNameView.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
		}



		if(AppHelper.getCachedSetting(this, "menutop_image_check").equals("1")){
			mainImg.setVisibility(View.VISIBLE);
			new AppHelper().showAdminImage(this, mainImg, "img/"+AppHelper.getCachedSetting(this, "menutop_image"));
		}else{
			mainImg.setVisibility(View.GONE);
		}

		headerLayout.setBackgroundColor(Color.parseColor("#" + AppHelper.getCachedSetting(this, "menutop_bgcolor")));
		RelativeLayout fakeeLayout = (RelativeLayout)view.findViewById(R.id.fakeeLayout);
		// Tapping the header closes the drawer and adds a HomeFragment on top of the current page,
		// using the same back-stack name the start-up path gives the home page.
		fakeeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(drawerList);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				Fragment fragment = new HomeFragment();
				fragmentTransaction.add(R.id.frame_container, fragment);
				fragmentTransaction.addToBackStack(getResources().getString(R.string.main_page)+",mm67"+"mp11"+"pp");
				fragmentTransaction.commit();
			}
		});
		// Called before the adapter is set, so the footer view is in place when the list first
		// binds.
		addFooter();
		drawerList.addHeaderView(view);
		drawerList.setAdapter(menuAdapter);
		// A group with no children has nothing to expand, so the expand tap itself opens that
		// group's page. childPosition -2 marks it as a group entry for openChildPage and initPage.
		drawerList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition)
			{
				if (menuAdapter.getChildrenCount(groupPosition) == 0)
				{
					drawerLayout.closeDrawer(drawerList);
					openChildPage(groupPosition, -2);
				}
			}
		});

		// ExpandableListView may report the tap as a collapse, so childless groups get the same
		// handling here and the tap still navigates.
		drawerList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
		{
			@Override
			public void onGroupCollapse(int groupPosition)
			{
				if (menuAdapter.getChildrenCount(groupPosition) == 0)
				{
					drawerLayout.closeDrawer(drawerList);
					openChildPage(groupPosition, -2);
				}
			}
		});


		drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long
					id)
			{
				drawerLayout.closeDrawer(drawerList);
				openChildPage(groupPosition, childPosition);

				// Returning true consumes the click, so the list does no default child-click
				// handling.
				return true;
			}
		});
	}

	// Unlike the other action-bar pages, the basket uses replace, which removes the fragments
	// currently in frame_container before adding BasketFragment. The back-stack name begins with
	// the basket title so onBackPressed can restore it.
	public void basket(View v){
		if(!redirectIfLoginRequired()){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.frame_container, new BasketFragment());
			fragmentTransaction.addToBackStack(getResources().getString(R.string.basket)+",30" + "bs"+"14");
			fragmentTransaction.commit();
			titleView.setText(getResources().getString(R.string.basket));
		}
	}
	// The chosen code is saved as "language". All activities in the task are finished and the app
	// restarts from SplashScreen, so onCreate applies the new locale to a fresh MainPage.
	public void changeLanguage(View v){
		PopupMenu popup = new PopupMenu(MainPage.this, v);
		popup.getMenuInflater().inflate(R.menu.language_menu, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				SharedPreferences.Editor editor = getSharedPreferences("userSetting", 0).edit();
				if(item.getItemId() == R.id.arabic)
				{
					editor.putString("language", "ar");
				}else{
					editor.putString("language", "en");
				}

				// commit writes synchronously, so the new language is stored before finishAffinity
				// tears the task down.
				editor.commit();
				finishAffinity();
				UiUtils.startActivity(MainPage.this, SplashScreen.class);
				return true;
			}
		});

		popup.show();
	}
	// There are two gates. member_app forces login for everything through redirectIfLoginRequired.
	// chat_for_members_only additionally shows the register alert to an incomplete or inactive
	// user. Otherwise a new MainPage opens with pageType 5, and its initPage adds ChatFragment.
	public void chat(View v)
	{
		if(!redirectIfLoginRequired()){

			if(AppHelper.getCachedSetting(this, "chat_for_members_only").equals("1") && (userPrefs.getString("mail", "").equals("") || userPrefs.getString("password", "").equals("")
					|| userPrefs.getInt("id", 0) == 0 ||userPrefs.getString("active", "").equals("0")))
			{
				AppHelper t = new AppHelper();
				t.showRegisterAlert(this);

			}else{
				Intent page = new Intent(MainPage.this, MainPage.class);
				page.putExtra("pageType", 5);
				page.putExtra("goPage", true);
				overridePendingTransition(0, 0);
				startActivity(page);
			}

		}
	}

	// Adds FavouritesFragment on top of the current page, so back returns to it, and sets the
	// title to match the back-stack name.
	public void favourite(View v)
	{
		if(!redirectIfLoginRequired()){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.frame_container, new FavouritesFragment());
			fragmentTransaction.addToBackStack(getResources().getString(R.string.favourite)+",20" + "fv"+"04");
			fragmentTransaction.commit();
			titleView.setText(getResources().getString(R.string.favourite));
		}
	}

	// Every getResources().getString in this class goes through the LocaleResources wrapper, built
	// once around the platform resources on first use.
	@Override
	public  Resources getResources(){
		if (localeResources == null)
		{
			localeResources = new LocaleResources(super.getResources());
		}
		return localeResources;
	}

	// Resets each login field to the values the login checks treat as logged out: id 0, empty mail
	// and password, and active "0". It then closes every activity in the task and restarts from
	// SplashScreen, so the drawer is rebuilt with the log-in entry.
	public void clearSession(){
		SharedPreferences.Editor editor = getSharedPreferences("userSetting", 0).edit();
		editor.putInt("id", 0);
		editor.putString("mail", "");
		editor.putString("password", "");
		editor.putString("active", "0");
		editor.putString("phone", "");
		editor.putString("image", "");
		editor.putString("googleId", "");
		editor.putBoolean("login", false);
		editor.commit();
		finishAffinity();
		UiUtils.startActivity(this, SplashScreen.class);
	}
	public void updateItemCount()
	{
		// itemsCount holds comma-separated per-item quantities. For example, "2,1,3" shows 6. An
		// empty basket shows 0; a non-numeric value makes parseInt throw, and the label keeps its text.
		SharedPreferences prefs = getSharedPreferences("userItems", 0);
		int itemsCount = 0;
		String[] items = prefs.getString("itemsCount", "").split("\\,");
		for (int c = 0; c < items.length; c++)
		{
			if (items[c].equals("")) continue;
			itemsCount += Integer.parseInt(items[c]);
		}

		itemCountView = (TextView) findViewById(R.id.itemCount);
		itemCountView.setText(itemsCount + "");
	}
	// Scans the whole menu array once per top-level entry. With ids 1 (parent 0), 2 (parent 1) and
	// 3 (parent 0), groups become [1, 3] and menuChildren becomes [[2], []]. Entry 3 therefore
	// opens directly through the group-expand listener.
	public void buildMenuItems()
	{
		for (int group = 0; group < AppHelper.menuItems.length; group++)
		{
			MenuEntry entry = AppHelper.menuItems[group];
			ArrayList<MenuEntry> children = new ArrayList<MenuEntry>();
			int menuRef = entry.getId();

			// top-level entries collect every entry whose parent id matches their id
			if (entry.getParentId() == 0)
			{
				menuGroups.add(entry);
				for (int c = 0; c < AppHelper.menuItems.length; c++)
				{
					if (menuRef == AppHelper.menuItems[c].getParentId())
					{
						children.add(AppHelper.menuItems[c]);
					}
				}
				menuChildren.add(children);
			}

		}

		// The member entries are shown only when both "members" and "member_admin" are "1". The
		// log-in/out entry has type 0, which openMenuItem treats as a session action.
		if(AppHelper.getCachedSetting(this, "members").equals("1") && AppHelper.getCachedSetting(this, "member_admin").equals("1")){
			MenuEntry m = new MenuEntry();
			m.setIcon("8364170db6521b15762f870bbc716cbf.png");
			m.setId(0);
			m.setType(0);
			m.setTypeId(0);
			// Logged in means mail and password are non-empty, id is non-zero and active is not
			// "0". This is the inverse of the test in redirectIfLoginRequired and chat.
			if (!userPrefs.getString("mail", "").equals("") && !userPrefs.getString("password", "").equals("")
					&& userPrefs.getInt("id", 0) != 0 &&!userPrefs.getString("active", "").equals("0"))
			{


				// Type 25 is routed by openMenuItem to UpdateProfileFragment with "update" set to true.
				MenuEntry m2 = new MenuEntry();
				m2.setIcon(AppHelper.getCachedSetting(this, "register_icon"));
				m2.setId(287654321);
				m2.setType(25);
				m2.setTypeId(25);
				m2.setStyleType(25);
				m2.setTitle(getResources().getString(R.string.update_profile));
				menuGroups.add(m2);



				// openMenuItem compares the title with the log_out string to choose between
				// clearSession and opening LoginFragment, so the title is the only thing that
				// separates the two cases.
				m.setTitle(getResources().getString(R.string.log_out));
			}else{
				m.setTitle(getResources().getString(R.string.log_in));

			}
			// Appended after the update-profile entry, so the log-in/out entry is always the last
			// drawer group.
			menuGroups.add(m);
		}
	}
	// Each icon's visibility comes from its cached settings, and some icons also need an admin
	// switch. The icon images load even when the view is hidden.
	public void updateActionBarIcons(){
		ImageView searchIcon = (ImageView)findViewById(R.id.search);
		if(AppHelper.getCachedSetting(this, "search_icon").equals("1")){
			searchIcon.setVisibility(View.VISIBLE);
		}else{
			searchIcon.setVisibility(View.GONE);
		}
		ImageView languageIcon = (ImageView)findViewById(R.id.language);
		if(AppHelper.getCachedSetting(this, "lang").equals("3")){
			languageIcon.setVisibility(View.VISIBLE);
		}else{
			languageIcon.setVisibility(View.GONE);
		}

		ImageView chatIcon = (ImageView)findViewById(R.id.chat);
		if(AppHelper.getCachedSetting(this, "chat_icon").equals("1")
				&& AppHelper.getCachedSetting(this, "chat").equals("1") && AppHelper.getCachedSetting(this, "chat_admin").equals("1")){
			chatIcon.setVisibility(View.VISIBLE);
		}else{
			chatIcon.setVisibility(View.GONE);
		}

		ImageView notificationIcon = (ImageView)findViewById(R.id.notification);
		if(AppHelper.getCachedSetting(this, "notification_icon").equals("1")){
			notificationIcon.setVisibility(View.VISIBLE);
		}else{
			notificationIcon.setVisibility(View.GONE);
		}
		ImageView basketIcon = (ImageView)findViewById(R.id.basket);
		if(AppHelper.getCachedSetting(this, "carts").equals("1") && AppHelper.getCachedSetting(this, "cart_icon").equals("1") && AppHelper.getCachedSetting(this, "cart_admin").equals("1")){
			basketIcon.setVisibility(View.VISIBLE);
			basketLayout.setVisibility(View.VISIBLE);
		}else{
			// With cart_admin "0", the cached "cart_icon" entry in AppHelper.loadCacheSettings is
			// overwritten with "0" for the rest of the process.
			if(AppHelper.getCachedSetting(this, "cart_admin").equals("0"))AppHelper.loadCacheSettings.put("cart_icon", "0");
			basketIcon.setVisibility(View.GONE);
			basketLayout.setVisibility(View.GONE);

		}
		ImageView favouriteIcon = (ImageView)findViewById(R.id.favourite);
		if(AppHelper.getCachedSetting(this, "fav_icon").equals("1") && AppHelper.getCachedSetting(this, "fav_admin").equals("1")){
			favouriteIcon.setVisibility(View.VISIBLE);
		}else{
			favouriteIcon.setVisibility(View.GONE);
		}

		ImageView companyLogoView = (ImageView) findViewById(R.id.companyLogo);
		if(AppHelper.getCachedSetting(this, "logo_action").equals("1")){
			companyLogoView.setVisibility(View.VISIBLE);
		}else{
			companyLogoView.setVisibility(View.GONE);
		}
		new AppHelper().showImage(this, favouriteIcon, "menu/"+AppHelper.getCachedSetting(this, "actionbar_fav_icon"));
		new AppHelper().showImage(this, languageIcon, "menu/"+AppHelper.getCachedSetting(this, "actionbar_language_icon"));
		new AppHelper().showImage(this, searchIcon, "menu/"+AppHelper.getCachedSetting(this, "actionbar_search_icon"));
		new AppHelper().showImage(this, basketIcon, "menu/"+AppHelper.getCachedSetting(this, "actionbar_cart_icon"));
		new AppHelper().showImage(this, notificationIcon, "menu/"+AppHelper.getCachedSetting(this, "actionbar_notification_icon"));
		new AppHelper().showImage(this, chatIcon, "menu/"+AppHelper.getCachedSetting(this, "actionbar_chat_icon"));
	}

	public void addFooter(){
		LayoutInflater inflater = getLayoutInflater();
		View footer = inflater.inflate(R.layout.by_grand, null, false);
		footer.setBackgroundColor(Color.parseColor("#"+ AppHelper.getCachedSetting(this, "menu_bgcolor")));
		LinearLayout creditLayout = (LinearLayout)footer.findViewById(R.id.bygrand);
		ImageView footerLogo = (ImageView)footer.findViewById(R.id.grandLogo);
		creditLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				View view = LayoutInflater.from(MainPage.this).inflate(R.layout.grandstyle, null);
				TextView siteText = (TextView) view.findViewById(R.id.grandSite);
				TextView mobileET = (TextView) view.findViewById(R.id.mobile);
				LinearLayout callWhatsApp = ( LinearLayout)view.findViewById(R.id.callWhatsApp);
				LinearLayout callPhone = ( LinearLayout)view.findViewById(R.id.callPhone);
				ImageView close = (ImageView)view.findViewById(R.id.close);
				mobileET.setPaintFlags(siteText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				mobileET.setText(AppHelper.getCachedSetting(MainPage.this, "grand_phone"));
				mobileET.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							UiUtils.makeCall(MainPage.this, AppHelper.getCachedSetting(MainPage.this, "grand_phone"));
						}catch (Exception e)
						{
							e.getStackTrace();
						}

					}
				});

				callPhone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							UiUtils.makeCall(MainPage.this, AppHelper.getCachedSetting(MainPage.this, "grand_phone"));
						}catch (Exception e)
						{
							e.getStackTrace();
						}

					}
				});




				// Opens the activity named in the ComponentName with the number as a jid. Any
				// failure, such as a number shorter than two characters or the app not being
				// installed, is caught and shows the setup_whats toast.
				callWhatsApp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String number = AppHelper.getCachedSetting(MainPage.this, "grand_phone");
							// strip the international "00" prefix
							if(number.charAt(0) == '0' && number.charAt(1) == '0')
							{
								// For example, "00123" becomes "123". Only the first "00" is
								// removed.
								number = number.replaceFirst("00", "");
							}

							Intent sendIntent = new Intent("android.intent.action.MAIN");
							sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
							sendIntent.putExtra("jid", number + "@s.whatsapp.net");
							startActivity(sendIntent);
						}
						catch(Exception e) {
							UiUtils.showToast(MainPage.this, getResources().getString(R.string.setup_whats));
						}
					}
				});



				siteText.setText(Html.fromHtml(
						"<a href=\"http://www.developer-site.example/\"><font color='red'>www.developer-site.example</font> </a> "));
				// LinkMovementMethod makes the HTML link in the text tappable.
				siteText.setMovementMethod(LinkMovementMethod.getInstance());

				AlertDialog.Builder alert = new AlertDialog.Builder(MainPage.this,R.style.CustomDialog);
				alert.setView(view);
				alert.setCancelable(true);
				final  AlertDialog dialog = alert.create();
				// The dialog closes by back, by an outside touch or by the close icon.
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});


		if(AppHelper.getCachedSetting(this, "copyright").equals("1"))drawerList.addFooterView(footer);
	}
	public void logOut(View v)
	{
		clearSession();
	}

	// The order matters. Shared statics and userPrefs are set first, then the menu lists are
	// created empty, then filled, then bound to the drawer, and only then is a fragment chosen
	// from the Intent. Each stage has its own try block, so a failure in one stage does not stop
	// the later ones.
	public void initPage()
	{
		// These statics are shared across the app, so the most recently initialized MainPage
		// replaces the previous instance's values.
		JsonRequestTask.context = this;
		BranchFragment.branchView = null;




		try
		{
			ValidationUtils.HEX_COLOR = AppHelper.themeColor;
			LikeButton.themeColor = AppHelper.themeColor;
			AppHelper.currency = AppHelper.getCachedSetting(this, "currency_" + AppHelper.locale);
			userPrefs = getSharedPreferences("userSetting", 0);

			AppHelper.mainPageActive = true;

			if (Build.VERSION.SDK_INT >= 21)
			{
				Window window = this.getWindow();

				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				// Status and navigation bars get a darkened theme color. An unparsable themeColor
				// throws here, and the catch below skips the rest of this block silently.
				window.setStatusBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.themeColor), 3.0f));
				window.setNavigationBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.themeColor), 3.0f));

			}
		}
		catch (Exception e)
		{

		}
		itemCountView = (TextView) findViewById(R.id.itemCount);
		titleView = (TextView) findViewById(R.id.title);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getBaseContext()));

		basketLayout = (RelativeLayout) findViewById(R.id.basketLayout);
		JsonRequestTask.SERVICE_URL = AppHelper.baseUrl + "web_service/go.php";
		ChatFragment.isChatVisible = false;
		menuGroups = new ArrayList<MenuEntry>();
		menuChildren = new ArrayList<Object>();
		try
		{
			// Building the menu, the drawer and the icons share one try, so an exception in
			// buildMenuItems also leaves the drawer and icons unset.
			buildMenuItems();
			setupDrawer();
			updateActionBarIcons();

		}
		catch (Exception e)
		{
			e.getStackTrace();
		}

		try
		{
			updateItemCount();
		}
		catch (Exception e)
		{
			e.getStackTrace();
		}

		try
		{
			// "goPage" marks an Intent that MainPage started for itself. pageType 1 and 2 open
			// details from the Intent's "bundle", pageType 5 comes from chat, and any other type,
			// including the 3 set by openChildPage, resolves a drawer entry.
			if (getIntent().getBooleanExtra("goPage", false))
			{
				if (getIntent().getIntExtra("pageType", 0) == 1)
				{

					ItemDetailsFragment f = new ItemDetailsFragment();
					f.setArguments(getIntent().getBundleExtra("bundle"));
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(R.id.frame_container, f);
					// The back-stack name is "title,i" plus the bundle's id, so back navigation
					// later shows this title again.
					ft.addToBackStack(getIntent().getBundleExtra("bundle").getString("title") + ",i"
										  + getIntent().getBundleExtra("bundle").getInt("id"));
					ft.commit();
					titleView.setText(getIntent().getBundleExtra("bundle").getString("title"));

				}
				else if (getIntent().getIntExtra("pageType", 0) == 2)
				{
					EventDetailsFragment f = new EventDetailsFragment();
					f.setArguments(getIntent().getBundleExtra("bundle"));
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(R.id.frame_container, f);
					ft.addToBackStack(getIntent().getBundleExtra("bundle").getString("title") + ",i"
										  + getIntent().getBundleExtra("bundle").getInt("id"));
					ft.commit();
					titleView.setText(getIntent().getBundleExtra("bundle").getString("title"));

				}
				else if (getIntent().getIntExtra("pageType", 0) == 5)
				{
					ChatFragment f = new ChatFragment();
					f.setArguments(getIntent().getBundleExtra("bundle"));
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(R.id.frame_container, f);
					ft.addToBackStack(getResources().getString(R.string.chat)+",67" + "mp"+"11");
					ft.commit();

				}
				else if (getIntent().getIntExtra("pageType", 0) == 6)
				{

					ItemDetailsFragment f = new ItemDetailsFragment();
					f.setArguments(getIntent().getBundleExtra("bundle"));
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.add(R.id.frame_container, f);
					ft.addToBackStack("fdsaf" + "SD" + ",m" + f.getId());
					ft.commit();

				}
				else
				{
					// "notSub" is set by openChildPage when childPosition is -2, meaning the
					// tapped group had no children. The group entry itself is opened instead of a
					// child.
					if(getIntent().getBooleanExtra("notSub",false)){
						openMenuItem(menuGroups.get(getIntent().getIntExtra("groupPosition", 0)));
					}else{
						openMenuItem((MenuEntry) menuAdapter.getChild(getIntent().getIntExtra("groupPosition", 0),
																	  getIntent().getIntExtra("childPosition", 0)));
					}


				}
			}
			else if (getIntent().getBooleanExtra("hasBundle", false))
			{
				handleNotificationIntent(getIntent());
			}

			else
			{

				// With no navigation extras, the start page depends on membership. fragmentType 2
				// opens Home when "isActive" is set and EmptyFragment otherwise, and every other
				// case opens Home.
				if(AppHelper.getCachedSetting(this, "member_admin").equals("1")){
					if(getIntent().getIntExtra("fragmentType",0) == 2){
						if(getIntent().getBooleanExtra("isActive",false)){
							FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
							Fragment fragment = new HomeFragment();
							fragmentTransaction.add(R.id.frame_container, fragment);
							fragmentTransaction.addToBackStack(getResources().getString(R.string.main_page)+",mm67" + "mp"+"11"+"pp");
							fragmentTransaction.commit();


						}else{
							FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
							Fragment fragment = new EmptyFragment();
							fragmentTransaction.add(R.id.frame_container, fragment);
							fragmentTransaction.addToBackStack(getResources().getString(R.string.accept)+",ra67" + "mp"+"11"+"ss");
							fragmentTransaction.commit();

						}

					}else{
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						Fragment fragment = new HomeFragment();
						fragmentTransaction.add(R.id.frame_container, fragment);
						fragmentTransaction.addToBackStack(getResources().getString(R.string.main_page)+",09" + "l"+"i"+"32");
						fragmentTransaction.commit();
						titleView.setText(getString(R.string.log_in));
					}
				}else{
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					Fragment fragment = new HomeFragment();
					fragmentTransaction.add(R.id.frame_container, fragment);
					fragmentTransaction.addToBackStack(getResources().getString(R.string.main_page)+",mm67" + "mp"+"11"+"pp");
					fragmentTransaction.commit();
				}

			}
		}
		catch (Exception e)
		{
			e.getStackTrace();
		}
	}
	// Returns true when "member_app" is "1" and the user is not fully logged in. In that case it
	// pops the top back-stack entry, adds LoginFragment with the log-in title, and the caller must
	// skip its own page. For example, with member_app "1" and id 0, basket() shows the login page
	// instead of the basket.
	public Boolean redirectIfLoginRequired(){
		if(AppHelper.getCachedSetting(this, "member_app").equals("1") && (userPrefs.getString("mail", "").equals("") || userPrefs.getString("password", "").equals("")
				|| userPrefs.getInt("id", 0) == 0 ||userPrefs.getString("active", "").equals("0"))){
			getSupportFragmentManager().popBackStack();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			Fragment fragment = new LoginFragment();
			fragmentTransaction.add(R.id.frame_container, fragment);
			fragmentTransaction.addToBackStack(getResources().getString(R.string.log_in)+",09" + "l"+"i"+"32");
			fragmentTransaction.commit();
			titleView.setText(getString(R.string.log_in));


			return true;
		}else{
			return false;
		}
	}
	// Adds NotificationsFragment on top and names the entry after the notification title for back
	// navigation.
	public void notifications(View v){
		if(!redirectIfLoginRequired()){
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.frame_container, new NotificationsFragment());
			fragmentTransaction.addToBackStack(getResources().getString(R.string.notification)+",20" + "fv"+"04");
			fragmentTransaction.commit();
			titleView.setText(getResources().getString(R.string.notification));
		}
	}
	// With one entry left the activity finishes, so back never shows an empty container. Otherwise
	// the title comes from the entry below the top, which becomes current after the pop. For
	// example, "Basket,30bs14" yields "Basket". With an empty stack, index -2 throws, the
	// exception is caught, and the platform back handling still runs.
	@Override
	public void onBackPressed()
	{
		int count = getSupportFragmentManager().getBackStackEntryCount();

		try{
			if(count==1)
			{
				this.finish();
			}else{
				// the back stack name starts with the page title
				final String[] tr =  getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()- 2).getName().split("\\,");
				titleView.setText(tr[0]);
			}
		}
		catch (Exception e){

		}

		super.onBackPressed();
	}
	// The saved language, "ar" by default, is applied to both the base context and the activity
	// before setContentView, so the layout inflates with it. The layout direction follows the
	// default locale's language: right-to-left for Arabic and left-to-right for anything else.
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		userPrefs = getSharedPreferences("userSetting", 0);
		SplashScreen.setLocale(getBaseContext(), userPrefs.getString("language", "ar"));
		SplashScreen.setLocale(this, userPrefs.getString("language", "ar"));

		if(Locale.getDefault().getLanguage().equals("ar")){
			getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}else{
			getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		setContentView(R.layout.main_page);
		initPage();
	}
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	{
		// menuItems is static. When it is null, the menu can't be built, so the app restarts from
		// SplashScreen. This is called for each inflated view, so only the first call, before finish(), acts.
		if (AppHelper.menuItems == null && !isFinishing())
		{
			finish();
			UiUtils.startActivity(this, SplashScreen.class);
		}
		return super.onCreateView(parent, name, context, attrs);
	}



	// Clears the flag that initPage sets to true.
	@Override
	protected void onDestroy()
	{
		AppHelper.mainPageActive = false;
		super.onDestroy();
	}

	// Zero animation resources turn off the transition animation when this activity is left.
	@Override
	public void onPause()
	{
		super.onPause();
		overridePendingTransition(0, 0);
	}
	// Re-points the static views at this instance, because a newer MainPage may have replaced
	// them. If the static menu was lost while stopped, the task is finished and restarted from
	// SplashScreen. The basket count is recomputed because items may have changed on other pages.
	@Override
	public void onRestart()
	{
		itemCountView = (TextView) findViewById(R.id.itemCount);
		titleView = (TextView) findViewById(R.id.title);


		if (AppHelper.menuItems == null)
		{
			finishAffinity();
			UiUtils.startActivity(this, SplashScreen.class);
		}
		super.onRestart();

		try
		{
			updateItemCount();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	// Toggles the drawer on the start edge, which is the left edge in left-to-right layouts and
	// the right edge in right-to-left layouts.
	public void openCloseMenue(View v)
	{
		if (drawerLayout.isDrawerOpen(Gravity.START))
		{
			drawerLayout.closeDrawer(drawerList);
		}
		else
		{
			drawerLayout.openDrawer(drawerList);
		}
	}

	// Search skips the login check. The drawer may not exist if setupDrawer failed, so closing it
	// is guarded.
	public void search(View v)
	{
		try
		{
			drawerLayout.closeDrawer(drawerList);
		}
		catch (Exception e)
		{
			e.getStackTrace();
		}
		titleView.setText(getResources().getString(R.string.search));
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment = new SearchFragment();
		fragmentTransaction.add(R.id.frame_container, fragment);
		fragmentTransaction.addToBackStack(getResources().getString(R.string.search)+",20" + "fv"+"04");
		fragmentTransaction.commit();
	}
	// pageId joins the positions with fixed text, so group 2, child 0 gives "225mywp660" and a
	// childless group 2 gives "225mywp66-2". A match with this activity's own pageId means the
	// tapped page is already shown, so only the drawer closes. Otherwise a new MainPage opens on
	// that entry.
	public void openChildPage(int groupPosition, int childPosition)
	{
		if ((groupPosition + "25" + "mywp" + "66" + childPosition).equals(getIntent().getStringExtra("pageId")))
		{
			drawerLayout.closeDrawer(drawerList);
		}
		else
		{
			// Called before startActivity, which turns off the transition animation into the new
			// instance.
			overridePendingTransition(0, 0);
			Intent page = new Intent(MainPage.this, MainPage.class);
			page.putExtra("groupPosition", groupPosition);
			page.putExtra("childPosition", childPosition);
			page.putExtra("pageId", groupPosition + "25" + "mywp" + "66" + childPosition);
			page.putExtra("pageType", 3);
			if(childPosition == -2){
				page.putExtra("notSub", true);
			}
			page.putExtra("goPage", true);
			startActivity(page);
		}
	}

	// An entry with a link opens it with ACTION_VIEW and finishes this activity. Otherwise the
	// login gate and isCurrentPage run, and the entry's type picks the page. Types 0, 21, 22, 23
	// and 25 commit their own transactions. The other mapped types set fragment, which receives
	// typeId and styleType and is named "title,m<id>" so the same entry is not stacked twice.
	public void openMenuItem(MenuEntry menuItem)
	{
		if (menuItem.getLink() != null && !menuItem.getLink().equals(""))
		{
			try
			{
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuItem.getLink()));
				startActivity(myIntent);
				finish();
			}
			catch (Exception e)
			{
				e.getStackTrace();
			}

		}
		else
		{
			if(!redirectIfLoginRequired()){
				final int type = menuItem.getType();

				// The tag matches the name given in the generic commit below, so re-opening the
				// page on top is a no-op. Pages that commit their own transactions use other names
				// and are not matched here.
				if (!isCurrentPage(menuItem.getTitle() + ",m" + menuItem.getId()))
				{
					Fragment fragment = null;
					Bundle bundle = new Bundle();
					bundle.putInt("typeId", menuItem.getTypeId());
					bundle.putInt("styleType", menuItem.getStyleType());
					if (type == 0)
					{ //log in or log out entry
						if (menuItem.getTitle().equals(getResources().getString(R.string.log_out)))
						{
							clearSession();
						}
						else
						{
							FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
							Fragment fragment3 = new LoginFragment();
							fragmentTransaction.add(R.id.frame_container, fragment3);
							fragmentTransaction.addToBackStack(getResources().getString(R.string.log_in)+",09" + "l"+"i"+"32");
							fragmentTransaction.commit();
							titleView.setText(getString(R.string.log_in));

						}

					}
					else if (type == 1)
					{
						fragment = new EventDetailsFragment();
					}
					else if (type == 2)
					{

						fragment = new PartnersFragment();

					}
					else if (type == 3)
					{
						fragment = new TeamsFragment();
					}
					else if (type == 4)
					{
						fragment = new ItemsFragment();
					}
					else if (type == 5)
					{
						fragment = new EventDetailsFragment();
					}
					else if (type == 6)
					{
						// Only type 6 gets "haveBasket". Type 13 opens the same fragment without
						// it.
						fragment = new ItemDetailsFragment();
						bundle.putBoolean("haveBasket", true);
					}
					else if (type == 7)
					{
						fragment = new FaqFragment();
					}
					else if (type == 13)
					{

						fragment = new ItemDetailsFragment();

					}
					else if (type == 9)
					{
						fragment = new BranchesTabsFragment();
					}
					else if (type == 10)
					{
						fragment = new NotificationsFragment();
					}else if (type == 12)
					{
						fragment = new SocialMediaFragment();
					}
					else if (type == 8)
					{
						fragment = new FormDetailsFragment();
					}else if (type == 15)
					{
						fragment = new SearchFragment();
					}else if (type == 16)
					{
						fragment = new ChatFragment();
					}else if (type == 17)
					{
						fragment = new OrdersFragment();
					}
					else if (type == 20)
					{
						fragment = new SaidAboutFragment();
					}
					else if (type == 21)
					{
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.frame_container, new BasketFragment());
						fragmentTransaction.addToBackStack(getResources().getString(R.string.basket)+",30" + "bs"+"14");
						fragmentTransaction.commit();
						titleView.setText(getResources().getString(R.string.basket));

					}else if (type == 22)
					{
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						fragmentTransaction.add(R.id.frame_container, new FavouritesFragment());
						fragmentTransaction.addToBackStack(getResources().getString(R.string.favourite)+",20" + "fv"+"04");
						fragmentTransaction.commit();
						titleView.setText(getResources().getString(R.string.favourite));

					}else if (type == 23)
					{
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						Fragment fragment3 = new HomeFragment();
						fragmentTransaction.add(R.id.frame_container, fragment3);
						fragmentTransaction.addToBackStack(getResources().getString(R.string.main_page)+",mm67" + "mp"+"11"+"pp");
						fragmentTransaction.commit();
					}else if (type == 25)
					{

						Fragment fragment5 = new UpdateProfileFragment();
						Bundle fbundle = new Bundle();
						fbundle.putBoolean("update", true);
						fragment5.setArguments(fbundle);
						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						fragmentTransaction.add(R.id.frame_container, fragment5);
						fragmentTransaction.addToBackStack("update");
						fragmentTransaction.commit();

					}
					// An unmapped type leaves fragment null, and nothing opens apart from the
					// drawer closing.
					if (fragment != null)
					{
						fragment.setArguments(bundle);

						FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
						fragmentTransaction.add(R.id.frame_container, fragment);
						fragmentTransaction.addToBackStack(menuItem.getTitle() + ",m" + menuItem.getId());
						fragmentTransaction.commit();
						titleView.setText(menuItem.getTitle());
					}

				}
			}
			// Runs whether or not a page opened, including when the login gate redirected.
			drawerLayout.closeDrawer(drawerList);
		}
	}

	// Compares only the top back-stack entry. An empty stack makes the index -1, which throws, and
	// the method returns false.
	public Boolean isCurrentPage(String tag)
	{
		try
		{
			String currentTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
			if (currentTag.equals(tag))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	// Routes a notification by its "notification_type" string. "25" opens chat, "1" opens event
	// details, "3" opens item details, and "2" opens chat only when the int "type" is 1. Any other
	// value opens NotificationFragment with "youtube" copied to "video". A null bundle or a null
	// type throws; when called from initPage, its try catches this.
	public void handleNotificationIntent(Intent intent)
	{
		Bundle bundle = intent.getBundleExtra("bundle");

		if (bundle.getString("notification_type").equals("25"))
		{
			ChatFragment f = new ChatFragment();
			f.setArguments(bundle);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.frame_container, f);
			ft.addToBackStack("" + ",m" + "1" + "243");
			ft.commit();
		}
		else
		{
			Fragment fragment = null;
			if (bundle.getString("notification_type").equals("1"))
			{

				fragment = new EventDetailsFragment();
				// target_id arrives as a string and is converted to the int typeId that the detail
				// fragments read. A non-numeric value throws NumberFormatException.
				bundle.putInt("typeId", Integer.parseInt(bundle.getString("target_id")));
			}
			else if (bundle.getString("notification_type").equals("3"))
			{
				fragment = new ItemDetailsFragment();
				bundle.putInt("typeId", Integer.parseInt(bundle.getString("target_id")));


			}else if (bundle.getString("notification_type").equals("2"))
			{
				 if (bundle.getInt("type") == 1){
					 FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					 Fragment fragment3 = new ChatFragment();
					 fragmentTransaction.add(R.id.frame_container, fragment3);
					 fragmentTransaction.addToBackStack(getResources().getString(R.string.chat)+",67" + "mp"+"11");
					 fragmentTransaction.commit();
				 }

			}
			else
			{
				fragment = new NotificationFragment();
				bundle.putString("video",bundle.getString("youtube"));

				fragment.setArguments(bundle);


			}

			if (fragment != null)
			{
				// The back-stack name embeds the parsed "id", so a missing or non-numeric id
				// throws before commit, and no page or title change happens.
				final String title = bundle.getString("title");
				fragment.setArguments(bundle);
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.frame_container, fragment);
				fragmentTransaction.addToBackStack(title+ ",m" + Integer.parseInt(bundle.getString("id")));
				fragmentTransaction.commit();
				titleView.setText(title);
			}
		}

	}

}
