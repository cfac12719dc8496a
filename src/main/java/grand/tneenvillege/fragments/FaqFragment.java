/*
 * Fetches the frequently asked questions and shows them in a list. onCreateView inflates the
 * layout and calls loadFaqs, which sends a "faqs" request. Its callback builds Faq items from the
 * answer and then calls setupListView to bind them through a FaqAdapter.
 */
package grand.tneenvillege.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.adapters.FaqAdapter;
import grand.tneenvillege.models.Faq;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

public class FaqFragment extends Fragment {

    ArrayList<Faq> faqs = null;
    
    ListView listView;
    
    View rootView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        rootView = inflater.inflate(R.layout.faq, container, false);

        loadFaqs();
    
        return rootView;
    	
    }
	
    public void setupListView() {
			
		FaqAdapter adapter = new FaqAdapter(getActivity(), faqs);
			
		listView = (ListView) rootView.findViewById(R.id.list);

		listView.setAdapter(adapter);

    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   		    
    		@Override
   		    public void onItemClick(AdapterView<?> parent,
   		    
    		View view, int position, long id) {
   		        	
   		    }
   		
    	});
    
    }
	 
    public void loadFaqs() {
		
		// A new list on each call, so a repeated load replaces the earlier questions instead of
		// appending to them.
		faqs = new ArrayList<Faq>();
		
		AsyncTask<JSONObject, Integer, ServiceResponse> task = 
	    		new JsonRequestTask(getActivity(), 
	    			new JsonRequestTask.ResponseCallback(){
	    				@Override
						public void onResponse(
								ServiceResponse response) {
	    					// The page was left before the answer came: there is nothing to fill.
	    					if (getActivity() == null)
	    						return;
	    		        
	    					// On a connection error the list view is left without an adapter.
	    					if (!response.getStatus().equals("ConnectionError")) {
	    						
	        		            JSONArray result;
								try {
									result = new JSONArray(response.getBody());
									
								    for (int i = 0; i < result.length(); i++) {
								        JSONObject object = result.getJSONObject(i);
								        
								        Faq item = new Faq();
								        
								        item.setId(object.getInt("id"));
								        // Field names are built from the locale, so locale "en"
								        // reads title_en and details_en.
								        item.setTitle(object.getString("title_" + AppHelper.locale));
								        item.setDetails(object.getString("details_" + AppHelper.locale));
								        
								        faqs.add(item);
								    }
	    		            
								} catch (JSONException e) {
									e.printStackTrace();
								}
	        		            
								// Runs even after a parse error, so the questions parsed before
								// the bad entry are still shown.
								setupListView();
								
	    					}
					    }
					});
	    	
				JSONObject params = new JSONObject();
					
				try {
					params.put("method", "faqs");
				} catch (JSONException e) {
					e.printStackTrace();
				}
					 
		task.execute(params);

	}

}
