/*
 * Shows the products returned for the string stored under "likes". onCreateView reuses the basket
 * layout, hides its total bar and relabels its empty state. With no stored likes it only shows
 * that empty state; otherwise loadFavourites sends the stored string with a "favourites" request.
 * The callback parses each product, marks it as a favourite and hands the list to setupListView,
 * whose row taps open the product's page.
 */
package grand.tneenvillege.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.adapters.PostListAdapter;
import grand.tneenvillege.models.Product;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

public class FavouritesFragment extends Fragment {
	
    /**
     * The "userItems" preferences; their "likes" value decides whether anything is requested.
     */
    SharedPreferences preferences;

    View rootView;
    
    RelativeLayout totalLayout;
    
    ArrayList<Product> products = null;

    TextView emptyText;
    
    LinearLayout emptyLayout;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        preferences = getActivity().getSharedPreferences("userItems", 
        		Context.MODE_PRIVATE);
    	 	
        rootView = inflater.inflate(R.layout.basket, container, false);
        
        totalLayout = (RelativeLayout) rootView.findViewById(R.id.totalLayout);
        
        emptyText = (TextView) rootView.findViewById(R.id.noCart);
        
        emptyText.setText(getResources().getString(R.string.favourite_empty));
        
        ImageView emptyTextImage = (ImageView) rootView.findViewById(R.id.emptyCartImage);
        
        emptyTextImage.setImageResource(R.drawable.empty_favorite);
        
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.noCartLayout);
        
        // The total bar belongs to the basket layout and is hidden on this page.
        totalLayout.setVisibility(View.GONE);

        // An empty or missing "likes" value skips the request entirely and only shows the empty
        // message.
        if (preferences.getString("likes", "").equals(""))
        	emptyLayout.setVisibility(View.VISIBLE);
        else
            loadFavourites();
        
        return rootView;
    	
    }
	
    @SuppressLint("ClickableViewAccessibility")
	public void setupListView() {
    		
    	PostListAdapter adapter = new PostListAdapter(getActivity(), 6, true, true, products, "posts_mid/");
		
    	ListView list = (ListView) rootView.findViewById(R.id.list);
		
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    	   		    
    		@Override
   		    public void onItemClick(AdapterView<?> parent,
   		    
    		View view, int position, long id) {
   		
				// The list has no header rows, so position indexes products directly.
				new AppHelper().openItemPage(getActivity(), products.get(position));
   		        	
   		    }
   		
    	});

    }
	 
	public void loadFavourites() {
		
		// Replaced on each load, so the adapter never sees items from an earlier request.
		products = new ArrayList<Product>();
	
		AsyncTask<JSONObject, Integer, ServiceResponse> task = 
	    		new JsonRequestTask(getActivity(), 
	    			new JsonRequestTask.ResponseCallback(){
	    				
				@Override
				public void onResponse(
						ServiceResponse response) {
	    		        
					if (!response.getStatus().equals("ConnectionError")) {
	    		            
						JSONArray result;
						try {
							result = new JSONArray(response.getBody());
	    		            
							for (int i = 0; i < result.length(); i++) {

								JSONObject object = result.getJSONObject(i);

								Product item = new Product();

								item.setProductQuantity(object.getInt("product_quantity"));

								item.setId(object.getInt("id"));

								item.setSold(object.getInt("sold"));

								item.setCategoryId(object.getInt("category_id"));

								item.setType(object.getInt("type"));

								item.setName(""
										+ object.getString("name_" + AppHelper.locale));

								item.setDetails(""
										+ object.getString("details_" + AppHelper.locale));

								item.setImage(""
										+ object.getString("image"));

								item.setType(object.getInt("type"));

								item.setPrice(object.getDouble("price_after_disc"));

								item.setPrice(object.getDouble("price_after_disc"));

								// A discounted price of 0 falls back to the plain price, so
								// price_after_disc 0 and price 50 give 50.
								if (item.getPrice() == 0)
									item.setPrice(object.getDouble("price"));

								// These fields are read one by one: the first missing or mistyped
								// field ends the block and leaves the rest unset, but the item is
								// still added.
								try {
									item.setCommentsNum(object.getInt("comments_num")); 
									item.setLikesNum(object.getInt("likes_num")); 
									item.setCommentsActive(object.getString("comments_active")); 
									item.setLikesActive(object.getString("likes_active")); 
									item.setPostUrl(object.getString("post_url"));
									item.setPostFile(object.getString("post_file"));              													
									item.setLatitude(object.getDouble("location_lat"));
									item.setLongitude(object.getDouble("location_lng"));
									item.setFileText(object.getString("file_text_" + AppHelper.locale));
									item.setUrlText(object.getString("url_text_" + AppHelper.locale));
									item.setLocationText(object.getString("location_text_" + AppHelper.locale));
									item.setImageShow(object.getInt("image_show"));
								} catch (Exception e) {
									e.getStackTrace();
								}

								// Every item on this page is flagged as a favourite, because the
								// list comes from the stored likes.
								item.setFavourite(true);

								products.add(item);	   	

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Runs after a parse error too, so the products read before the bad entry
						// are still shown.
						setupListView();

					}
				}
			});
	    	
				JSONObject params = new JSONObject();
					
				try {
					params.put("method", "favourites");
					// The stored likes string is sent as it is.
					params.put("favourite", preferences.getString("likes", ""));
				} catch (JSONException e) {
					e.printStackTrace();
				}
					 
		task.execute(params);
		
	}

}
