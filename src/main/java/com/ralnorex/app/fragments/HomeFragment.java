/*
 * Home screen that lists the user's active rentals and any stored downloads. onCreateView builds
 * the list once and reuses that view later, while onResume reloads everything. For a non-anonymous
 * user with internet, onResume fills a fresh adapter through the background ActiveMovies fetch;
 * otherwise it shows stored downloads or the empty frame. UserSettingsTask fetches missing
 * settings so the first name can become the action bar title. onPause cancels the running fetch
 * and unbinds the adapter's download listener, and the adapter's callback reruns onResume through
 * updateMoviesList.
 */
package com.ralnorex.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnorex.app.R;
import com.ralnorex.app.adapters.RentalsMovieAdapter;
import com.ralnorex.app.callback.UpdateMoviesCallback;
import com.ralnorex.app.models.RentalsMovie;
import com.ralnorex.app.models.User;
import com.ralnorex.app.services.Film2HomeDownloadService;
import com.ralnorex.app.services.ServiceManager;
import com.ralnorex.app.services.download.pojos.DownloadState;
import com.ralnorex.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends MovieInfoContainer implements UpdateMoviesCallback {

	private RentalsMovieAdapter rentalsMovieAdapter;

	private ListView mActiveMoviesList;

	/**
	 * The one running rentals fetch; refresh and onPause cancel it before it is replaced or
	 * dropped.
	 */
	private ActiveMovies activeMoviesTask;
	
	private LayoutInflater mLayoutInflater;
	private RelativeLayout mNoActiveMoviesFrame;
	private TextView mOfflineText;

	/**
	 * Static, so it holds the activity from the latest onCreate of any HomeFragment instance.
	 */
	public static Activity mThis;

	private SwipeRefreshLayout mPullToRefresh;

	private User user;

	private boolean opened = true;
	/**
	 * Cached root view that onCreateView returns again on later calls.
	 */
	private View view;
	

	
	public HomeFragment(){
		super(R.string.empty_string);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mThis = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuse the existing view only when it is still attached to a FrameLayout
		if (view != null && view.getParent() != null && view.getParent() instanceof FrameLayout) {
			// A View can have only one parent, so it is detached from the old FrameLayout before
			// being handed back to be added again.
			FrameLayout parrentLayout = (FrameLayout) view.getParent();
			if (parrentLayout != null) {
				parrentLayout.removeView(view);
			}
			return view;
		}
	    
	    // Inflate the layout for this fragment
	    view = inflater.inflate(R.layout.fragment_home_list, null);
	    if (view == null) {
	    	throw new IllegalStateException();
	    }
	    
	    mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    mOfflineText = (TextView) view.findViewById(R.id.textViewOffline);
	    mActiveMoviesList = (ListView) view.findViewById(R.id.home_list_view);
	    mPullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.home_pull_to_refresh);
	    mNoActiveMoviesFrame = (RelativeLayout) view.findViewById(R.id.home_no_active_movies_frame);
	    
	    if(Utils.isInternetAvailable(getActivity())){
	    	mOfflineText.setVisibility(View.GONE);
	    }else{
	    	mOfflineText.setVisibility(View.VISIBLE);
	    }
	    // Starts empty; onResume replaces this adapter with a new one each time it runs.
	    rentalsMovieAdapter = new RentalsMovieAdapter(getActivity(), new ArrayList<RentalsMovie>());
	    mActiveMoviesList.setAdapter(rentalsMovieAdapter);
	    rentalsMovieAdapter.setUpdateMoviesCallback(this);
	    return view;
	}
	
	
	/**
	 * A cancelled AsyncTask skips onPostExecute, so cancelling the old fetch first leaves only the
	 * new task to fill the adapter and stop the spinner.
	 */
	SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			
			if (activeMoviesTask != null) {
				activeMoviesTask.cancel(true);
				activeMoviesTask = null;
			}

			activeMoviesTask = new ActiveMovies(HomeFragment.this);
			activeMoviesTask.execute();

		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// The user is read again on each resume, so a login or logout made elsewhere is picked up.
		user = ServiceManager.getInstance().userService().getUser();

        if(user != null){
        	// Missing settings are fetched only when online; stored settings set the title
        	// straight away.
        	if(user.getUserSettings() == null){
        		if(Utils.isInternetAvailable(getActivity())){
        			new UserSettingsTask().execute();        			
        		}
        	}else{
        		if(user.getUserSettings().getFirstname() != null){
        			getActivity().getActionBar().setTitle(user.getUserSettings().getFirstname());   
        		}
        	}
        }

		List<DownloadState> downloads = Film2HomeDownloadService.getInstance(getActivity()).getDownloads();
		
		// The old adapter's downloads are cleared and a new adapter is attached before the fetch
		// starts, so the task's result goes into the adapter the list now shows.
		if(user != null && user.getType() != User.TYPE_ANONYMOUS && Utils.isInternetAvailable(getActivity())){
			rentalsMovieAdapter.clearDownloads();
			rentalsMovieAdapter = new RentalsMovieAdapter(getActivity(), new ArrayList<RentalsMovie>());
			mActiveMoviesList.setAdapter(rentalsMovieAdapter);
			rentalsMovieAdapter.setUpdateMoviesCallback(this);
			activeMoviesTask = new ActiveMovies(this);
			activeMoviesTask.execute();
			mNoActiveMoviesFrame.setVisibility(View.GONE);	    			
		} else if(downloads.size() > 0) {
			rentalsMovieAdapter.removeAllItems();
			rentalsMovieAdapter = new RentalsMovieAdapter(getActivity(), new ArrayList<RentalsMovie>());
			mActiveMoviesList.setAdapter(rentalsMovieAdapter);
			rentalsMovieAdapter.setUpdateMoviesCallback(this);
			rentalsMovieAdapter.setDownloads(downloads);
			rentalsMovieAdapter.bindBroadcastListener();
		} else {
			mNoActiveMoviesFrame.setVisibility(View.VISIBLE);	    			
		}
		
		// Binds the current adapter's broadcast listener; onPause undoes this with
		// unbindDownloadListener.
		if(rentalsMovieAdapter != null){
			rentalsMovieAdapter.bindBroadcastListener();
		}
		
		if(Utils.isInternetAvailable(getActivity())){
			mOfflineText.setVisibility(View.GONE);
		}else{
			mOfflineText.setVisibility(View.VISIBLE);
		}		

		mActiveMoviesList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Allow pull-to-refresh only when the list is scrolled to the very top
                int topRowVerticalPosition = (mActiveMoviesList == null || mActiveMoviesList.getChildCount() == 0) ? 0 : mActiveMoviesList.getChildAt(0).getTop();
                // With the first item at index 0 and its top at -12 px, the row is partly scrolled
                // off, so refresh stays off until the top reaches 0.
                mPullToRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

		// Clears any refresh spinner still showing from before the pause.
		mPullToRefresh.setRefreshing(false);
		
		mPullToRefresh.setOnRefreshListener(mOnRefreshListener);

	}



	@Override
	public void onPause() {
		
		// Cancelling keeps a late fetch result from touching the views after pause, and removing
		// the scroll listener stops it toggling refresh meanwhile.
		if (activeMoviesTask != null) {
			activeMoviesTask.cancel(true);
			activeMoviesTask = null;
		}
		if(rentalsMovieAdapter != null){
			rentalsMovieAdapter.unbindDownloadListener();
		}
		
		mActiveMoviesList.setOnScrollListener(null);
		
		super.onPause();
	}

	
	class UserSettingsTask extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			// Overwrites the fragment's user field with the fetched user; a null result leaves the
			// title unchanged.
			user = ServiceManager.getInstance().userService().getUserSettings(getActivity());
			if(user != null){
				return true;
			}else{
				return false;				
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// The activity may have finished or detached while the task ran, so each link is
				// checked before the title is set.
				if(getActivity() != null && !getActivity().isFinishing() && user != null && user.getUserSettings() != null && user.getUserSettings().getFirstname() != null){
        			getActivity().getActionBar().setTitle(user.getUserSettings().getFirstname());        			
				}
			}
		}
	}

	
	class ActiveMovies extends AsyncTask<Void, Void, List<RentalsMovie>> {
		
		HomeFragment homeFragment;
		
		public ActiveMovies(HomeFragment homeFragment) {
			this.homeFragment = homeFragment;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected List<RentalsMovie> doInBackground(Void... params) {
			// The network fetch runs off the UI thread; the result is handled in onPostExecute.
			return ServiceManager.getInstance().previousRentalService().fetchRentalsMovies(getActivity());
		}

		@Override
		protected void onPostExecute(List<RentalsMovie> result) {
			// isAdded guards against a result that arrives after the fragment has left its
			// activity.
			if (isAdded() && (result != null) && (result.size() > 0)) {
				ArrayList<RentalsMovie> tempResult = new ArrayList<RentalsMovie>();
				// Walks from last to first and keeps active rentals only, so fetched [A active, B
				// inactive, C active] is shown as [C, A].
				for (int i = result.size() -1; i >= 0 ; i--)
					if(result.get(i).isActive())
						tempResult.add(result.get(i));
				if (!tempResult.isEmpty()) {
					if (rentalsMovieAdapter.getCount() > 0)
						rentalsMovieAdapter.removeAllItems();
					rentalsMovieAdapter.addAllItems(tempResult);
					rentalsMovieAdapter.bindBroadcastListener();
					initActiveList(rentalsMovieAdapter);
				} else {
					// With no active rentals, the empty frame shows only if the adapter holds no
					// downloads either.
					if(rentalsMovieAdapter.getDownloads().size() == 0){
						mNoActiveMoviesFrame.setVisibility(View.VISIBLE);
					}			
				}
			} else {
				// A null or empty result still goes through initActiveList, which falls back to
				// stored downloads.
				initActiveList(rentalsMovieAdapter);
			}
			// Ends the pull-to-refresh spinner whatever the outcome.
			mPullToRefresh.setRefreshing(false);
		}
	}

	/**
	 * Chooses what the list shows from the adapter count: any items hide the empty frame;
	 * otherwise stored downloads go to the adapter; otherwise the empty frame is shown.
	 */
	private void initActiveList(RentalsMovieAdapter adapter) {
		int countActiveList = adapter.getCount();
		List<DownloadState> downloads = Film2HomeDownloadService.getInstance(getActivity()).getDownloads();
		if (countActiveList > 0) {
			mNoActiveMoviesFrame.setVisibility(View.GONE);	    			
		} else if (downloads.size() > 0){
			rentalsMovieAdapter.setDownloads(downloads);
		} else {
			mNoActiveMoviesFrame.setVisibility(View.VISIBLE);	    			
		}
	}

	@Override
	protected boolean isHomeFragment() {
		return true;
	}

	@Override
	public void updateMoviesList() {
		// Reruns the whole resume path, which rebuilds the adapter and restarts the fetch.
		this.onResume();		
	}



}
