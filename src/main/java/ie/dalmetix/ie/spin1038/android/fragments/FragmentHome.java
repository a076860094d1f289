/*
 * Shows the home screen, a layout of rows fetched from the web service with an ad and
 * pull-to-refresh, and keeps those rows current through two local broadcasts. Loading and the API
 * session are tied to attachment: onAttach starts the session, registers for update broadcasts and
 * requests the rows, and onDetach unregisters and ends the session. The fetched rows therefore
 * outlive any one view, and a view created later shows rows already held in response. A
 * home-screen broadcast refetches everything while a view exists. An update broadcast carrying an
 * updateID fetches one module, which is merged into the held rows and redrawn.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.customUI.HomeLayout;
import ie.dalmetix.ie.spin1038.android.customUI.SwipeRefreshLayout;
import ie.dalmetix.ie.spin1038.android.helpers.AdHelper;
import ie.dalmetix.ie.spin1038.android.helpers.ApiSessionManager;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.helpers.ObservableScrollListener;
import ie.dalmetix.ie.spin1038.android.models.HomeModule;
import ie.dalmetix.ie.spin1038.android.models.HomeRow;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetHomeScreen;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetHomeScreenUpdate;

import java.util.List;

public class FragmentHome extends FragmentBaseChild implements View.OnClickListener, HomeLayout.Listener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollListener.Listener {

    private HomeLayout homeLayout;
    private RequestQueue requestQueue;
    /**
     * Last full home screen received; kept across view recreation and changed in place by
     * updateModules.
     */
    private List<HomeRow> response;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ApiSessionManager sessionManager;
    private LinearLayout bottomContainer;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fetching from onAttach means rows can arrive before onViewCreated, which is why the
        // response listener checks homeLayout.
        requestQueue = Crossbow.get(activity).requestQueue;
        sessionManager = ApiSessionManager.from(activity);
        sessionManager.startSession();
        BroadcastHelper.registerHomescreenUpdateReceiver(activity, updateReceiver);
        getHomeScreen();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered per view and unregistered in onDestroyView, so broadcast refetches only
        // happen while a view exists; the update receiver instead lives from attach to detach.
        BroadcastHelper.registerHomescreenReceiver(getActivity(), homeScreenReceiver);
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll_container);
        ObservableScrollListener listener = new ObservableScrollListener(this, scrollView);
        scrollView.setScrollViewCallbacks(listener);

        bottomContainer = (LinearLayout) view.findViewById(R.id.bottom_container);

        homeLayout = (HomeLayout) view.findViewById(R.id.home_layout);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.pink, R.color.gray, R.color.pink, R.color.gray);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setOffsets();

        // The bottom part stays invisible, keeping its space, until rows are shown, either just
        // below from held data or when the request answers.
        bottomContainer.setVisibility(View.INVISIBLE);

        homeLayout.setListener(this);
        if (response!=null){
            homeLayout.setData(response);
            bottomContainer.setVisibility(View.VISIBLE);
        }

        // A new ad is requested each time a view is created; the pause, resume and destroy calls
        // below pass AdHelper the same view id.
        AdHelper.requestNewAd(this, R.id.ad_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        AdHelper.onPause(this, R.id.ad_view);
    }

    @Override
    public void onResume() {
        super.onResume();
        AdHelper.onResume(this, R.id.ad_view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdHelper.onDestroy(this, R.id.ad_view);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BroadcastHelper.unregisterLocalReceiver(getActivity(), homeScreenReceiver);
    }

    @Override
    public void onDetach() {
        // Mirrors onAttach: the update receiver and the API session both end here.
        BroadcastHelper.unregisterLocalReceiver(getActivity(), updateReceiver);
        super.onDetach();
        sessionManager.endSession();
    }

    private void getHomeScreen() {

        RequestGetHomeScreen getHomeScreen = new RequestGetHomeScreen(new Response.Listener<List<HomeRow>>() {
            @Override
            public void onResponse(List<HomeRow> response) {
                // Rows are stored even without a view so onViewCreated can show them later;
                // bottomContainer is set in the same onViewCreated as homeLayout, so the one null
                // check covers both.
                FragmentHome.this.response = response;
                if (homeLayout != null) {
                    bottomContainer.setVisibility(View.VISIBLE);
                    homeLayout.setData(response);
                }

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the refresh spinner is cleared; rows already shown stay on screen.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        requestQueue.add(getHomeScreen);
    }


    private BroadcastReceiver homeScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getHomeScreen();
        }
    };

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update broadcasts without an updateID are ignored.
            if (intent.hasExtra("updateID")) {
                String updateID = intent.getStringExtra("updateID");
                FragmentHome.this.onUpdate(updateID);
            }
        }
    };


    @Override
    public void onNewFragment(FragmentBaseChild fragmentBaseChild) {
        getContainer().replaceFragment(fragmentBaseChild);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){

        }
    }

    @Override
    public void onRefresh() {
        getHomeScreen();
    }



    /**
     * Each row is handed the module and applies whatever concerns it. The whole layout is then
     * redrawn from the updated rows, once it exists. Before the home screen has arrived there are
     * no rows to update, and the update is dropped: the home screen loaded later is newer.
     */
    private void updateModules(HomeModule homeModule) {
        if (response == null) {
            return;
        }
        for (HomeRow row : response) {
            row.update(homeModule);
        }
        if (homeLayout != null) {
            homeLayout.setData(response);
        }
    }


    private void onUpdate(String updateID) {
        RequestGetHomeScreenUpdate getHomeScreenUpdate = new RequestGetHomeScreenUpdate(updateID, new Response.Listener<HomeModule>() {
            @Override
            public void onResponse(HomeModule response) {
                FragmentHome.this.updateModules(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the rows stay as they were.
                RWLog.i("Error getting update " + error);
            }
        });

        requestQueue.add(getHomeScreenUpdate);
    }
}
