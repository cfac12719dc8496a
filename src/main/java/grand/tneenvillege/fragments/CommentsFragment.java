/*
 * Shows the comments on one post under a parallax header image and loads them page by page.
 * onCreateView reads the post's name, image and id from the arguments, then calls loadComments.
 * The callback of loadComments appends the parsed comments to the shared list and calls setupList
 * to rebind the list view. A CommentsScrollListener on that list calls loadComments again when the
 * last rows come into view, and an answer with fewer than 20 comments clears hasMore so no more
 * pages are requested. onScrollChanged moves the image and the list background as the list
 * scrolls.
 */
package grand.tneenvillege.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import grand.tneenvillege.AppHelper;
import grand.tneenvillege.R;
import grand.tneenvillege.adapters.CommentAdapter;
import grand.tneenvillege.models.Comment;
import grand.tneenvillege.network.JsonRequestTask;
import grand.tneenvillege.network.ServiceResponse;

public class CommentsFragment extends BaseFragment implements ObservableScrollViewCallbacks {
	
    ArrayList<Comment> comments = null;

    private View imageLayout, listBackground;
    
    View commentsView, headerView;
    
    TextView nameView;
    
    ImageView imageView;

    /**
     * Cleared once a page holds fewer than 20 comments; the scroll listener checks it before
     * asking for more.
     */
    Boolean hasMore = true;
    
    /**
     * Sent as "from" in each request, so the server is asked for the comments after the ones
     * already shown.
     */
    int loadedCount = 0;
    
    private int imageHeight;
    		
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        commentsView = inflater.inflate(R.layout.comments, container, false);

        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.comment_header, null);

        imageLayout = commentsView.findViewById(R.id.imageLayout);
        
        imageView = (ImageView) commentsView.findViewById(R.id.image);
        
        nameView = (TextView) commentsView.findViewById(R.id.name);

        nameView.setText(getArguments().getString("name"));
        
        AppHelper helper = new AppHelper();
        
        // The image name from the arguments is joined to the "posts/" prefix before
        // AppHelper.showImage loads it.
        helper.showImage(getActivity(), imageView, "posts/" + getArguments().getString("image"));
        
        imageHeight = getResources().getDimensionPixelSize(R.dimen.animation_image);
        
        listBackground = commentsView.findViewById(R.id.list_background);
        
        loadComments();
    
        return commentsView;
    	
    }
	
    /**
     * Builds a new adapter over the whole comments list for each page and installs a fresh scroll
     * listener, so that listener's counters start over with every response.
     */
    public void setupList() {
		
		CommentAdapter adapter = new CommentAdapter(getActivity(), comments);
    
    	ObservableListView list = (ObservableListView) commentsView.findViewById(R.id.list);
    	
    	// The header is added only once, because setupList runs again for every page.
    	if (list.getHeaderViewsCount() == 0) list.addHeaderView(headerView);
    	
    	list.setScrollViewCallbacks(this);
    	
		list.setAdapter(adapter);

		list.setOnScrollListener(new CommentsScrollListener());

    }
	 
	public void loadComments() {
		
		// Made once; each page's comments are added to it.
		if (comments == null) comments = new ArrayList<Comment>();
		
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
								        
								        Comment item = new Comment();
								        
								        item.setName(object.getString("name"));
								        item.setComment(object.getString("comment"));
								        item.setCreated(object.getString("created"));
								        item.setAttach(object.getString("attach"));
								        
								        comments.add(item);
								    }
	    		            
								    // Set to the number of comments received so far, which becomes the
								    // next request's "from" (0 on the first call).
								    loadedCount = comments.size();
								    
									setupList();
								    
							    	// A full page of 20 keeps hasMore true; a page of 7 ends
							    	// paging.
							    	if (result.length() < 20)
							    		hasMore = false;
								    
								} catch (JSONException e) {
									e.printStackTrace();
								}
	        		            
	    					}
					    }
					});
	    	
				JSONObject params = new JSONObject();
					
				try {
					params.put("method", "items_comments");
					params.put("post_id", getArguments().getString("id"));
					// After two full pages loadedCount is 40, so the third request asks from 40.
					params.put("from", loadedCount);
				} catch (JSONException e) {
					e.printStackTrace();
				}
					 
		task.execute(params);

	}

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // The image moves up at half the scroll speed, which gives the parallax effect.
        ViewHelper.setTranslationY(imageLayout, -scrollY / 2);
        // The background starts imageHeight below the top, rises with the scroll and stops at 0;
        // with imageHeight 300, scrollY 100 places it at 200 and scrollY 400 pins it at 0.
        ViewHelper.setTranslationY(listBackground, Math.max(0, -scrollY + imageHeight));
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Asks for the next page when the user nears the end of the list, at most once each time the
     * list grows.
     */
    public class CommentsScrollListener implements AbsListView.OnScrollListener {

        /**
         * second or less from the bottom
         */
        private int threshold = 1;
    		
        /**
         * Row count seen when the last page arrived; a larger total means new rows have come in.
         */
        private int previousTotal = 0;
        
        /**
         * True while waiting for new rows; it starts true and becomes false on the first callback
         * whose total exceeds previousTotal.
         */
        private boolean waitingForScroll = true;
       
    	@Override
   	    public void onScroll(AbsListView view, int first, int count, int total) {
     		 			
    		if (waitingForScroll) {
    			if (total > previousTotal) {
    				waitingForScroll = false;
    				
    				previousTotal = total;
    			}
    		}
    			
    	    if (hasMore) {
    	    					
    	        // Fires when fewer rows lie outside the visible window than first + threshold;
    	        // with total 21, count 10 and first 11, 11 < 12, so the next page is loaded.
    	        if (!waitingForScroll && (total - count) < (first + threshold)) {
    	        	    	        	
    	        	loadComments();
  	        	
    	        	// first reset to enable loading again
    	        	waitingForScroll = true;

	 	        }
	 	        
    		}
    			
    	 }
    			
    	@Override  
    	public void onScrollStateChanged(AbsListView view, int scrollState) {
    		    	
    	}
    	    
    }
    
}
