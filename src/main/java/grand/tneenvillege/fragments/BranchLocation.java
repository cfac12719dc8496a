/*
 * Activity that shows a map route from the device's last known network location to a target whose
 * name, lat, lng, image and isItem flag come from intent extras. onCreate reads the extras and
 * starts the map load. In normal mode, each location update from the ready map calls showRoute
 * until a route zoom succeeds. In item mode, only the showLocation button or refresh calls it.
 * showRoute starts a RouteTask whose callback adds the target marker, the route line and the
 * distance and time texts. The map, bounds builder, loading dialog and zoomPending flag are shared
 * across these callbacks.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.joooonho.SelectableRoundedImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.MapRoute;
import grand.tneenvillege.maps.directions.RouteTask;

@SuppressLint({"NewApi", "InflateParams"})
public class BranchLocation extends android.support.v4.app.FragmentActivity
{
	com.google.android.gms.maps.GoogleMap map;
	MapFragment mapFragment;
	// Created once in onCreate and never reset, so points from every showRoute call accumulate in
	// it.
	LatLngBounds.Builder boundsBuilder;
	Dialog loadingDialog;
	TextView distanceView, timeView;
	// Overwritten in onCreate by getDoubleExtra, so a missing extra gives 0.0 rather than these
	// initial values.
	Double lat = 30.1195983, lng = 31.4189158;
	// zoomPending stays true until onRouteReady's bounds zoom succeeds. itemMode stops location
	// updates from starting routes.
	Boolean zoomPending = true, itemMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.branch_location);
		
		// Points the shared static JsonRequestTask.context at this activity.
		JsonRequestTask.context = this;
		boundsBuilder = new LatLngBounds.Builder();

		TextView textView = (TextView)findViewById(R.id.textView1);
		distanceView = (TextView)findViewById(R.id.distance);
		timeView = (TextView)findViewById(R.id.time);
		
		try
		{
			itemMode = getIntent().getBooleanExtra("isItem", false);
		}
		catch(Exception e) {}
		
		textView.setText(getIntent().getStringExtra("name") + " " + getResources().getString(R.string.location));

		ImageView imageView = (ImageView)findViewById(R.id.imageView1);
		
		// Under the "ar" locale, imageView1 is turned half a turn so it points the other way.
		if(AppHelper.locale.equals("ar"))
			imageView.setRotation(180);
		
		ImageView refresh = (ImageView)findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Removes the markers and route line from earlier runs before a new route is
				// drawn.
				if(map != null)
					map.clear();

				// Non-cancelable dialog. onRouteReady, or showRoute failing, cancels it.
				loadingDialog = new Dialog(BranchLocation.this);
				loadingDialog.setCancelable(false);
				loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				loadingDialog.setContentView(R.layout.loadingbar);
				loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				loadingDialog.show();
				showRoute();
			}
		});
		
		try
		{
			lat = getIntent().getDoubleExtra("lat", 0.0);
			lng = getIntent().getDoubleExtra("lng", 0.0);
		}
		catch(Exception r) {}
		
		// In normal mode the dialog blocks the screen until the first route arrives or showRoute
		// fails. Item mode waits for a button tap instead.
		if(!itemMode)
		{
			loadingDialog = new Dialog(this);
			loadingDialog.setCancelable(false);
			loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			loadingDialog.setContentView(R.layout.loadingbar);
			loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			loadingDialog.show();
		}
		else
		{
			// Show Button To Show Location ..
			Button button = (Button)findViewById(R.id.showLocation);
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showRoute();
				}
			});
			button.setVisibility(View.VISIBLE);
		}

		initMap();
	}
	
	@SuppressLint("NewApi")
	public static Bitmap viewToBitmap(Context context, View view)
	{
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity)context).getWindowManager()
		.getDefaultDisplay()
		.getMetrics(displaymetrics);
		view.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
		view.measure(displaymetrics.widthPixels, displaymetrics.heightPixels);
		view.layout(0, 0, displaymetrics.widthPixels, displaymetrics.heightPixels);
		view.buildDrawingCache();
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		
		return bitmap;
	}
	
	// Takes a View so it can serve as a click handler. It just finishes the activity.
	public void back(View view)
	{
		finish();
	}
	
	public void initMap()
	{
		mapFragment = (MapFragment)getFragmentManager().
				findFragmentById(R.id.directionMap);
		
		mapFragment.getMapAsync
		(
			new com.google.android.gms.maps.OnMapReadyCallback() // OnMapReady
			{
				@Override
				public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap)
				{
					// The map is stored only here, so showRoute calls made before the map is ready
					// fail inside its try block.
					map = googleMap;
					map.setMyLocationEnabled(true);
					map.setOnMyLocationChangeListener(new com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener()
					{						
						@Override
						public void onMyLocationChange(Location arg0)
						{
							// Location changes keep arriving, so showRoute runs again on each one
							// while zoomPending is true.
							if(zoomPending)
							{
								if(!itemMode)
									showRoute();
							}
						}
					});
				}
			}
		);
	}
	
	// Marks the current position, adds it and the target to the bounds, then runs a RouteTask
	// between them. onRouteReady draws the result later on the main thread.
	public void showRoute()
	{
		MapRoute route = new MapRoute();
		
		LocationManager locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// This may return null when no network fix is known; the next line then throws, and the
		// catch at the end cancels the dialog.
		Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		try
		{
			Double currentLat = loc.getLatitude(), currentLng = loc.getLongitude();
			
			com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions();
			marker.position(new LatLng(currentLat, currentLng));
			marker.title("You Here");
			marker.getZIndex();
			map.addMarker(marker);
			
			boundsBuilder.include(new LatLng(currentLat, currentLng));
			boundsBuilder.include(new LatLng(lat, lng));
			
			route.setOrigin(new LatLng(currentLat, currentLng));
			route.setDestination(new LatLng(lat, lng));
			
			RouteTask task = new RouteTask(new RouteTask.OnRouteListener()
			{				
				@Override
				public void onRouteReady(MapRoute route)
				{
					try
					{
						LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.custom_marker, null);
						SelectableRoundedImageView icon = (SelectableRoundedImageView)view.findViewById(R.id.image);
						icon.setBorderColor(Color.parseColor(AppHelper.themeColor));

						DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
						// An empty or failing image URI leaves the marker photo transparent.
						optionsBuilder.showImageForEmptyUri(android.R.color.transparent);
						optionsBuilder.showImageOnFail(android.R.color.transparent);
						optionsBuilder.cacheInMemory(true);
						optionsBuilder.cacheOnDisk(true);
						DisplayImageOptions options = optionsBuilder.build();
						ImageLoaderConfiguration.Builder conf = new ImageLoaderConfiguration.Builder(getApplicationContext());
						conf.threadPriority(3);
						conf.denyCacheImageMultipleSizesInMemory();
						conf.diskCacheFileNameGenerator(new Md5FileNameGenerator());
						conf.tasksProcessingOrder(QueueProcessingType.LIFO);
						conf.build();
						ImageLoader.getInstance().displayImage(getIntent().getStringExtra("image"), icon, options);
						
						com.google.android.gms.maps.model.MarkerOptions marker = new com.google.android.gms.maps.model.MarkerOptions();
						marker.position(new LatLng(lat, lng));
						// The inflated custom_marker view, with its themed border, becomes the
						// marker icon through a bitmap snapshot.
						marker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(viewToBitmap(BranchLocation.this, view)));
						marker.title(getIntent().getStringExtra("name"));
						marker.getZIndex();

						map.addMarker(marker);
						
						// A close zoom on the target first. The bounds zoom below replaces it when
						// it succeeds.
						com.google.android.gms.maps.CameraUpdate update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15f);
						map.animateCamera(update);

						// In item mode no loading dialog was shown
						if(loadingDialog != null)
							loadingDialog.cancel();
						
						com.google.android.gms.maps.model.PolylineOptions overlay = route.getOverlay();
						overlay.color(Color.parseColor(AppHelper.themeColor));
						map.addPolyline(overlay);
						
						distanceView.setText("  " + route.getTitle());
						timeView.setText("  " + route.getSnippet());
						
						RelativeLayout layout = (RelativeLayout)findViewById(R.id.detailsLayout);
						layout.setVisibility(View.VISIBLE);
						
						try
						{
							int width = getResources().getDisplayMetrics().widthPixels;
							LatLngBounds bounds = boundsBuilder.build();
							// The padding is a tenth of the screen width, for example 108 px on a
							// 1080 px display. build throws if no points were included, and
							// newLatLngBounds can throw before the map is laid out; either way
							// zoomPending stays true.
							int padding = (int) (width * 0.1);
							update = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, padding);
							map.animateCamera(update);
							zoomPending = false;
						}
						catch(Exception r) {}
					}
					catch(Exception e) {}
				}
			});
			
			task.execute(route);
		}
		catch(Exception e)
		{
			// Also reached when the map is not ready yet or no location is known; cancelling the
			// dialog keeps the screen from staying blocked.
			if(loadingDialog != null)
				loadingDialog.cancel();
		}
	}
}
