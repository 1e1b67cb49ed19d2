/*
 * Abstract base activity that screens extend for shared startup, the side drawer and app-wide
 * messages. onCreate applies the stored language, sets up the custom action bar and, if the
 * launching intent asks for it, clears the caches. It also registers two local broadcast
 * receivers, which onDestroy must unregister. Subclasses call initDrawer once their layout is set;
 * drawer clicks are routed by position to the protected clickMenu hooks, which subclasses
 * override. The receivers toggle the LAN indicator, run automatic synchronisation, rebuild the
 * drawer, or offer a server domain switch that rewrites the stored username and returns to
 * ConnexionActivity.
 */
package com.galvitra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitra.app.data.GeneralCache;
import com.galvitra.app.dialogs.DomainChangeDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The drawer fields stay null until initDrawer runs, so every drawer use outside selectItem checks
 * for null first.
 */
public abstract class BaseActivity extends AppCompatActivity
{
	//******************************************
	// variables globales
	//******************************************
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	/**
	 * Filled by the domain-change message and read later by changeDomainListener when the dialog
	 * is clicked; it holds only the latest domain received.
	 */
	private String serverDomain = null;
	/**
	 * Chooses between two menu layouts; MenuListAdapter, selectItem and getView all branch on it,
	 * and their position numbers must agree.
	 */
	private boolean isPeriphShow = true;
	
	/**
	 * Boolean intent extra; when true, onCreate clears the caches through clickMenuSynchronize
	 * before the screen shows anything.
	 */
	public static final String	ARG_NEEDS_SYNCHRO				= "com.galvitra.needsSynchro";
	/**
	 * Controller id that getActionUrl-style callers use to ask for every known LAN path instead of
	 * a single one.
	 */
	public static final int RANDOM_CONTROLLER_ID = -1;
	
	public enum UrlOption
	{
		NO_LAN_MOD,
		ALLOW_LAN_WHEN_WAN_LOST,
		ALLOW_LAN
	}
	//******************************************
	// Fonction onCreate
	//******************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		// Both receivers are registered here and unregistered in onDestroy, so they live as long
		// as the activity, including while it is paused.
		super.onCreate(savedInstanceState);
		
		// Récupère les notifications
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("com.galvitra.app.LanModChange"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiverRefresh,
				new IntentFilter("refresh_menu"));
		
		// Vérifie que la configuration est à la bonne localisation
        String configLocale = PreferenceManager.getDefaultSharedPreferences(this).getString("lng", getResources().getConfiguration().locale.getLanguage());
        // The stored "lng" value falls back to the device language, so this branch is skipped only
        // when an empty string was saved.
        if (configLocale != null && !configLocale.isEmpty())
        {
            // The current resources language is compared with the value in AppSettings; when they
            // differ, configLocale is applied to the default Locale and to the base context
            // resources.
            if (! getBaseContext().getResources().getConfiguration().locale.getLanguage().equals(AppSettings.getLocale()))
            {
                AppSettings.setLocale(configLocale);
                Locale locale = new Locale(configLocale);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            }
        }
        else
        {
            // With no stored choice, AppSettings records the device language instead.
            AppSettings.setLocale(getResources().getConfiguration().locale.getLanguage());
        }
        
        // Actionbar
        try{
	        // Any failure while setting up the custom action bar is swallowed, so a screen without
	        // an action bar still opens.
	        ActionBar actionBar = getSupportActionBar();
	        if (actionBar != null)
	        {
	        	actionBar.setCustomView(R.layout.actionbar);
	        	actionBar.setDisplayShowTitleEnabled(false);
	            actionBar.setDisplayShowCustomEnabled(true);
	            actionBar.setHomeButtonEnabled(true);
	            actionBar.setDisplayHomeAsUpEnabled(true);
	        }
        }catch(Exception e){}
        
        // Récupère si on est en mode synchronisation
        boolean needsSynchro = getIntent().getBooleanExtra(ARG_NEEDS_SYNCHRO, false);
        // This runs during onCreate, before the subclass has set its layout, so an override of
        // clickMenuSynchronize cannot count on views being present yet.
        if (needsSynchro)
        {
        	clickMenuSynchronize();
        }

		fillDataToShow();
	}

	private void fillDataToShow() {
		// Reads the "rights" preference as a JSON array; text that is not valid JSON is treated as
		// an empty array.
		String sRoles = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("rights", "[]");
		JSONArray roles;
		try {
			roles = new JSONArray(sRoles);
        } catch (JSONException e1) {
			roles = new JSONArray();
        }
		// Each entry is read as an int, and entries that are not ints are skipped silently.
		for (int i = 0; i < roles.length(); ++i) {
			try {
				roles.getInt(i);
			} catch (JSONException e) {

			}
		}
	}

	/**
	 * Must mirror the two registrations in onCreate; a receiver left registered would keep this
	 * activity reachable after it is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		// Désabonnemnt du service de message
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiverRefresh);
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with activityPaused below, so BackgroundDetect sees the app in the background
		// once the last resumed screen pauses.
		BackgroundDetect.activityResumed();
    }

	@Override
	protected void onPause()
	{
		super.onPause();
        BackgroundDetect.activityPaused();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	// Appui sur la touche Menu
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware menu key toggles the drawer, and returns true even when no drawer exists,
		// so the key never reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (mDrawerLayout != null && mDrawerList != null)
			{
				if (mDrawerLayout.isDrawerOpen(mDrawerList))
				{
					mDrawerLayout.closeDrawer(mDrawerList);
				}
				else
				{
					mDrawerLayout.openDrawer(mDrawerList);
				}
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	//******************************************
	// Fonction post traitement de la création
	//******************************************
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// Runs after the state is restored, so the drawer icon matches whether the drawer was left
		// open or closed.
		super.onPostCreate(savedInstanceState);
		// Synchronize the Toggle state
		if(mDrawerToggle != null)
		{
			mDrawerToggle.syncState();
		}
	}

	//******************************************
	// Fonction chargement configuration
	//******************************************
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		if(mDrawerToggle != null)
		{
			// Pass any configuration change to the drawer
			// toggle
			mDrawerToggle.onConfigurationChanged(config);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// On charge toujours le menu de base est on ajoute des boutons ensuite
		MenuInflater inflater = getMenuInflater();
		// The base menu is always inflated first; subclasses add their own items after calling
		// super.
		inflater.inflate(R.menu.basemenu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	//******************************************
	// Fonction appui option d'un menu
	//******************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Gère le menu latéral
		if(mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		// Toggle fermée on enlève à la main
		switch(item.getItemId())
		{
			// Only these two items are handled here, through hooks that do nothing unless
			// overridden; every item still goes on to super below.
			case R.id.actionmenu_favorite:
				clickMenuFavorite();
				break;
			case R.id.actionmenu_size:
				clickMenuChangeSize();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	//******************************************
	// Fonction clic bouton menu
	//******************************************
	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The position is the raw list position, section headers included, which is why
			// selectItem and getView number cases the same way.
			selectItem(position);
		}
	}

	//******************************************
	// Fonction de sélection de l'item du menu
	//******************************************
	private void selectItem(int position)
	{
		// The drawer is closed before the action runs, so a hook that starts another activity does
		// not leave the drawer open behind it.
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);

		// Positions count the section headers: with two display entries the configuration header
		// sits at 1+2 = 3, so its six entries in this layout take 4 to 9, the last header 10, and
		// its entries 11 and 12; header positions fall through with no action.
		if (isPeriphShow)
		{
			switch(position)
			{
				// Accueil
				case 1:
					clickMenuHome();
					break;
				// Notifications
				case 2:
					clickMenuNotif();
					break;
				// Périphéiques
				case 4:
					clickMenuDevices(AppSettings.getPeriphWebviewURL(this));
					break;
				// Agenda
				case 5:
					clickMenuDevices(AppSettings.getAgendaWebviewURL(this));
					break;
				// Programmation
				case 6:
					clickMenuDevices(AppSettings.getProgrammingWebviewURL(this));
					break;
				// Préférences
				case 7:
					clickMenuPreferences();
					break;
				// Controleur Zwave
				case 8:
					clickMenuZwave();
					break;
				// Diagnostique
				case 9:
					clickMenuDiagnostic();
					break;
				// Synchronisation
				case 11:
					clickMenuSynchronize();
					break;
				// Déconnexion
				case 12:
					clickMenuLogOut();
					break;
			}
		}
		else
		{
			// The shorter configuration list has three entries (4 to 6), which moves the last
			// header to 7 and its entries to 8 and 9.
			switch(position)
			{
				// Accueil
				case 1:
					clickMenuHome();
					break;
				// Notifications
				case 2:
					clickMenuNotif();
					break;
				// préférences
				case 4:
					clickMenuPreferences();
					break;
				// Controleur Zwave
				case 5:
					clickMenuZwave();
					break;
				// Diagnostique
				case 6:
					clickMenuDiagnostic();
					break;
				// Synchronisation
				case 8:
					clickMenuSynchronize();
					break;
				// Déconnexion
				case 9:
					clickMenuLogOut();
					break;
			}
		}


	}

	//******************************************
	// Création du menu latéral
	//******************************************
	protected void initDrawer()
	{

		// Both lookups return null if the subclass layout lacks these ids, in which case the list
		// setup and the listener hookup below are skipped.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_drawer);

		// Traite les clics
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.activate, R.string.desactivate)
		{
			// Open and close callbacks are left empty, so the drawer changes nothing else on
			// screen.
			@Override
			public void onDrawerClosed(View view)
			{
			}

			@Override
			public void onDrawerOpened(View view)
			{
			}
		};

		// Set the adapter for the list view
		if (mDrawerList != null)
		{
			// A new adapter is built on each call, so it rereads the string arrays and
			// isPeriphShow; the refresh receiver relies on this to rebuild the menu.
			mDrawerList.setAdapter(new MenuListAdapter());
			mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		}

		if (mDrawerLayout != null)
		{
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}
	}
	
	//******************************************
	// Action appui sur le bouton menu 'synchro'
	//******************************************
	protected void clickMenuSynchronize()
	{
		// On vire tout le cache
		GeneralCache.clearAllExceptLoginInfo();
		// The cache is emptied except the login information, so the session survives; an override
		// that skips super loses this clearing.
		GeneralCache.clearDatabaseCache(true);
		ImageLoader.getInstance().clearMemoryCache();
	}
	
	//******************************************
	// Action appui sur le bouton menu 'Favoris'
	//******************************************
	protected void clickMenuFavorite()
	{
	}
	
	//******************************************
	// Action appui sur le bouton menu 'changer de taille de bouton'
	//******************************************
	protected void clickMenuChangeSize()
	{
	}
	
	//******************************************
	// Action appui sur le bouton menu 'Accueil'
	//******************************************
	protected void clickMenuHome()
	{
		
	}
	
	//******************************************
	// Action appui sur le bouton menu 'notifications'
	//******************************************
	protected void clickMenuNotif()
	{
		
	}
	
	//******************************************
	// Action appui sur le bouton menu 'périphériques'
	//******************************************
	protected void clickMenuDevices(String url)
	{
		
	}
	
	//******************************************
	// Action appui sur le bouton menu 'préférences'
	//******************************************
	protected void clickMenuPreferences()
	{
		
	}
	
	//******************************************
	// Action appui sur le bouton menu 'zwave'
	//******************************************
	protected void clickMenuZwave()
	{
		
	}
	
	//******************************************
	// Action appui sur le bouton menu 'diagnostic'
	//******************************************
	protected void clickMenuDiagnostic()
	{
		
	}
	
	//******************************************
	// Action appui sur le bouton menu 'Déconnexion'
	//******************************************
	protected void clickMenuLogOut()
	{
		
	}
	
	//******************************************
	// Action appui sur le bouton menu 'Test'
	//******************************************
	protected void clickMenuTest()
	{
	
	}
	
	//******************************************
	// Réception des messages
	//******************************************
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// An intent without "message_type" reads as 0 and is handled as a LAN reachability
			// change.
			int messageType = intent.getIntExtra("message_type", 0);
			if (messageType == LanModService.BROADCAST_TYPE_LAN) // LanMod
			{
				boolean inLanMod = intent.getBooleanExtra("is_lan_reachable", false);
				
				try {
					// If there is no action bar or no custom view, the exception lands in the
					// empty catch and the indicator is left unchanged.
					View lanModView = BaseActivity.this.getSupportActionBar().getCustomView().findViewById(R.id.lanMod);
					if (lanModView != null)
					{
						if (inLanMod)
						{
							// Affiche le bouton
							lanModView.setVisibility(View.VISIBLE);
						}
						else
						{
							// Cache le bouton
							lanModView.setVisibility(View.GONE);
						}
					}
				}
				catch(Exception e)
				{
				}
			}
			else if (messageType == LanModService.BROADCAST_TYPE_SYNCHRO) // Synchronisation automatique
			{
				// The date is stored with commit, which writes synchronously, before the caches
				// are cleared.
				String lastModifDate = intent.getStringExtra("auto_synchro_date");
				PreferenceManager.getDefaultSharedPreferences(BaseActivity.this)
					.edit()
					.putString("server_last_modif", lastModifDate)
					.commit();
				clickMenuSynchronize();
			}
			else if (messageType == LanModService.BROADCAST_TYPE_ENV) // Changement de domaine serveur d'un même compte
			{
				String newServerDomain = intent.getStringExtra("new_server_domain");
				// A message without a domain is ignored, and no dialog is shown.
				if (newServerDomain != null)
				{
					serverDomain = newServerDomain;
					Bundle arg = new Bundle();
					arg.putString("domaine", newServerDomain);
					DomainChangeDialog domainChangeDialog = new DomainChangeDialog();
					domainChangeDialog.setArguments(arg);
					// The listener reads serverDomain when clicked, so a second message arriving
					// before the click replaces the domain the first dialog shows.
					domainChangeDialog.setClickListener(changeDomainListener);
					domainChangeDialog.show(getSupportFragmentManager(), "domain_change");
				}
			}
		}
    };
    
    /**
     * Receives "refresh_menu" intents and rebuilds the drawer with a fresh adapter.
     */
    private BroadcastReceiver mMessageReceiverRefresh = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// On va ici que si on modifie les données dans ce cas on vient ici pour récupérer les modifications à afficher
			fillDataToShow();
			// Needs the drawer views in the current layout; on a screen without them the new
			// toggle is created but never attached to a drawer.
			initDrawer();
		}};
	
	//**************************************************************************
    // Changement des paramètres de connexion
    //**************************************************************************
	private DialogInterface.OnClickListener changeDomainListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int whichButton)
		{	
			// Any button of the dialog runs this code, since whichButton is not checked.
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
			String username = sharedPrefs.getString("username", null);
			if (username == null || serverDomain == null)
				return;
			boolean done = true;
			if (serverDomain.equals("prd"))
			{
				// A prefix is a single character followed by a colon, and the name must be longer
				// than two characters: "r:user1" becomes "user1" for "prd", while "r:" alone is
				// left as it is.
				if (username.length() > 2 && username.charAt(1) == ':')
					username = username.substring(2);
			}
			else if (serverDomain.equals("rec"))
			{
				// For "rec", "d:user1" becomes "r:user1" and a plain "user1" becomes "r:user1";
				// "dev" does the same with "d:".
				if (username.length() > 2 && username.charAt(1) == ':')
					username = "r:" + username.substring(2);
				else
					username = "r:" + username;
			}
			else if (serverDomain.equals("dev"))
			{
				if (username.length() > 2 && username.charAt(1) == ':')
					username = "d:" + username.substring(2);
				else
					username = "d:" + username;
			}
			else
				done = false;
			
			if (done)
			{
				// The new username and domain are committed synchronously before ConnexionActivity
				// starts, so that screen reads them.
				sharedPrefs.edit()
					.putString("username", username)
					.putString("server_domain", serverDomain)
					.commit();
				
				GeneralCache.clearAllExceptLoginInfo();
				ImageLoader.getInstance().clearMemoryCache();
	            // The disk image cache is cleared here as well, unlike in clickMenuSynchronize,
	            // since images from the old domain no longer apply.
	            ImageLoader.getInstance().clearDiscCache();
	            Intent intent = new Intent(BaseActivity.this, ConnexionActivity.class);
				// CLEAR_TOP removes the activities above an existing ConnexionActivity instance in
				// the task.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
			}
		}
	};
	
	//**************************************************************************
    // Listadapter pour le menu de gauche
    //**************************************************************************
	private static class MenuViewHolder
	{
		/**
		 * Stays null for section header rows, and getView uses that null to skip setting an icon.
		 */
		ImageView	menuicon;
		TextView	label;
	}

	private class MenuListAdapter extends BaseAdapter
	{
		/**
		 * The two view-type values must stay 0 and 1, because getViewTypeCount returns 2 and
		 * ListView needs type numbers below that count.
		 */
		private static final int			TYPE_SECTION_HEADER			= 1;
		private static final int			TYPE_ITEM					= 0;

		private LayoutInflater				mInflater;

		/**
		 * Entries of the three sections, each shown after its own header row.
		 */
		private String[] mDisplayMenu;
		private String[] mConfMenu;
		private String[] mGalvitraMenu;

		public MenuListAdapter()
		{
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDisplayMenu = getResources().getStringArray(R.array.menu_display);
			// Read once per adapter, so a later change to isPeriphShow only shows up after
			// initDrawer builds a new adapter.
			if (isPeriphShow)
				mConfMenu = getResources().getStringArray(R.array.menu_configuration_with_devices);
			else
				mConfMenu = getResources().getStringArray(R.array.menu_configuration);
			mGalvitraMenu = getResources().getStringArray(R.array.menu_galvitra);
		}

		/**
		 * getCount adds the three header rows to the entries: with 2, 6 and 2 entries that gives
		 * 13 rows.
		 */
		@Override
		public int getCount()
		{
			// Trois en-têtes de section en plus des entrées
			return (3 + mDisplayMenu.length + mConfMenu.length + mGalvitraMenu.length);
		}

		@Override
		public String getItem(int position)
		{
			// Headers sit at 0, at display length + 1 and at that plus configuration length + 1;
			// with 2 and 6 entries those are 0, 3 and 10.
			int displayHeader = 0;
			int configHeader = displayHeader + mDisplayMenu.length + 1;
			int galvitraHeader = configHeader + mConfMenu.length + 1;
			if (position == displayHeader)
			{
				return getString(R.string.menu_display_title);
			}
			else if (position > displayHeader && position < configHeader)
			{
				return mDisplayMenu[position - 1];
			}
			else if (position == configHeader)
			{
				return getString(R.string.menu_configuration_title);
			}
			else if (position > configHeader && position < galvitraHeader)
			{
				// Entries are indexed from the row after their header: with the header at 3, row 4
				// maps to mConfMenu[0].
				return mConfMenu[position - configHeader - 1];
			}
			else if (position == galvitraHeader)
			{
				return getString(R.string.menu_galvitra_title);
			}
			else if (position > galvitraHeader && position < getCount())
			{
				return mGalvitraMenu[position - galvitraHeader - 1];
			}

			// Rows outside 0 to getCount()-1 get null, and setText then shows nothing.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// The id is the position itself, so ids change if the arrays change length.
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			int displayHeader = 0;
			int configHeader = displayHeader + mDisplayMenu.length + 1;
			int galvitraHeader = configHeader + mConfMenu.length + 1;
			// Uses the same header offsets as getItem; the two must change together.
			return (position == displayHeader || position == configHeader || position == galvitraHeader) ? TYPE_SECTION_HEADER : TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int type = getItemViewType(position);
			MenuViewHolder holder;

			// Si pas encore créé on charge le layout
			if(convertView == null)
			{
				// A holder is made only for freshly inflated rows; recycled rows carry theirs in
				// the view tag.
				holder = new MenuViewHolder();

				switch(type)
				{
					case TYPE_ITEM:
						convertView = mInflater.inflate(R.layout.rowmenu, parent, false);
						holder.menuicon = (ImageView) convertView.findViewById(R.id.menuicon);
						break;
					case TYPE_SECTION_HEADER:
						convertView = mInflater.inflate(R.layout.rowmenusection, parent, false);
						holder.menuicon = null;
						break;
				}

				// Both row layouts must contain a label view with this id, otherwise setText below
				// fails.
				holder.label = (TextView) convertView.findViewById(R.id.label);
				convertView.setTag(holder);
			}
			else
			{
				// ListView only passes back a recycled view of the same type, so the holder shape
				// matches the row type.
				holder = (MenuViewHolder)convertView.getTag();
			}

			// Attribue le texte
			holder.label.setText(getItem(position));
			// Attribue les images
			if (holder.menuicon != null)
			{
				// Icon positions mirror selectItem for each layout, so moving an entry means
				// updating both switches.
				if (isPeriphShow)
				{
					switch(position)
					{
						case 1: // Accueil
							holder.menuicon.setImageResource(R.drawable.ic_menu_hompage);
							break;

						case 2: // Notifications
							holder.menuicon.setImageResource(R.drawable.ic_menu_notif);
							break;

						case 4: // Périphériques
							holder.menuicon.setImageResource(R.drawable.ic_menu_tools);
							break;
						
						case 5: // Agendas
							holder.menuicon.setImageResource(R.drawable.ic_menu_agenda);
							break;
							
						case 6: // Programmation
							holder.menuicon.setImageResource(R.drawable.ic_menu_programming);
							break;
	
						case 7: // Préférences
							holder.menuicon.setImageResource(R.drawable.ic_menu_preferences);
							break;
	
						case 8: // Controleur zwave
							holder.menuicon.setImageResource(R.drawable.ic_menu_zwave);
							break;
	
						case 9: // Diagnostique
							holder.menuicon.setImageResource(R.drawable.ic_menu_info_details);
							break;
	
						case 11: // Synchronisation
							holder.menuicon.setImageResource(R.drawable.ic_menu_refresh);
							break;
	
						case 12: // Déconnexion
							holder.menuicon.setImageResource(R.drawable.ic_menu_power_off);
							break;
					}
				}
				else
				{
					switch(position)
					{
						case 1: // Accueil
							holder.menuicon.setImageResource(R.drawable.ic_menu_hompage);
							break;
	
						case 2: // Notifications
							holder.menuicon.setImageResource(R.drawable.ic_menu_notif);
							break;
	
						case 4: // Préférences
							holder.menuicon.setImageResource(R.drawable.ic_menu_preferences);
							break;
	
						case 5: // Controleur zwave
							holder.menuicon.setImageResource(R.drawable.ic_menu_zwave);
							break;
	
						case 6: // Diagnostique
							holder.menuicon.setImageResource(R.drawable.ic_menu_info_details);
							break;
	
						case 8: // Synchronisation
							holder.menuicon.setImageResource(R.drawable.ic_menu_refresh);
							break;
	
						case 9: // Déconnexion
							holder.menuicon.setImageResource(R.drawable.ic_menu_power_off);
							break;
					}
				}
			}

			return convertView;
		}
	}
}
