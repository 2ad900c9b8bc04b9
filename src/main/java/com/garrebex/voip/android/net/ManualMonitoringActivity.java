/*
 * Shows the current network status while the activity is in the foreground. On resume it asks the
 * application's network monitor to start manual monitoring with this activity as the listener, and
 * on pause it stops that monitoring. Each status callback is forwarded to the fragment in the
 * content container, which maps the status to a text, a color and the visibility of a progress
 * indicator. The fragment is added only on a fresh creation, because on recreation the fragment
 * manager restores it.
 */
package com.garrebex.voip.android.net;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garrebex.voip.android.net.NetworkMonitor.MonitorStatus;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ResourceIds.LayoutIds;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.ResourceIds.StringResources;
import com.altaria.android.ims.call.ResourceIds.ViewIds;

/**
 * The Activity of Manual Network Monitoring
 */
public class ManualMonitoringActivity extends BaseActivity
                                      implements NetworkMonitor.MonitorStatusListener
{

    /**
     * The Fragment for UI of Connection Status
     */
    public static class ConnectionStatusFragment extends Fragment
    {
        public ConnectionStatusFragment()
        {
        }

        /**
         * Find View
         * @param _id the ID of View
         */
        private View findView(int _id)
        {
            // getView() is null before onCreateView or after the view is destroyed, so showStatus
            // must only be called while the fragment's view exists.
            return getView().findViewById(_id);
        }

        /**
         * Change UI according to states
         * @param status the status of network
         */
        public void showStatus(MonitorStatus status)
        {
            TextView statusText = (TextView)findView(ViewIds.statusText());
            ProgressBar statusMark = (ProgressBar)findView(ViewIds.statusProgress());
            int textVal = 0;
            // Stays 0 in the default case, which is harmless because that case also sets stopping
            // and the stopping branch never reads it.
            int textColorId = 0;
            boolean stopping = false;

            // GOOD, BAD and UNKNOWN keep the progress indicator visible with their own color.
            // EXPIRED and any other value hide it and use the neutral color.
            switch (status)
            {
                case GOOD:
                    textVal = StringIds.statusGood();
                    textColorId = StringResources.colorGood();
                    break;
                case BAD:
                    textVal = StringIds.statusBad();
                    textColorId = StringResources.colorBad();
                    break;
                case UNKNOWN:
                    textVal = StringIds.statusUnknown();
                    textColorId = StringResources.colorNeutral();
                    break;
                case EXPIRED:
                    textVal = StringIds.statusExpired();
                    textColorId = StringResources.colorNeutral();
                    stopping = true;
                    break;
                default:
                    textVal = StringIds.statusOther();
                    stopping = true;
                    break;
            }
            
            // When stopping, the chosen textColorId is ignored and the neutral color is always
            // used, so getString is never called with an id of 0.
            if(stopping) {
            	statusText.setText(textVal);
                // Color.parseColor throws IllegalArgumentException unless the string resource
                // holds a color such as "#RRGGBB".
                statusText.setTextColor(Color.parseColor(getString(StringResources.colorNeutral())));
            	statusMark.setVisibility(View.INVISIBLE);
            }else {
            	statusText.setText(textVal);
                statusText.setTextColor(Color.parseColor(getString(textColorId)));
            	statusMark.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // With a null parent, the layout params on the layout's root element are not applied.
            return inflater.inflate(LayoutIds.manualMonitoring(), null);

        }
    }

    @Override
    public void onStatusChanged(MonitorStatus status)
    {
        // The fragment is looked up by the content container id. It can be null until the add
        // transaction from onCreate has run, so the status is then dropped.
        ConnectionStatusFragment cf = (ConnectionStatusFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if(cf != null) {
            cf.showStatus(status);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager re-adds the saved fragment, so adding another here
        // would stack two.
        if (savedInstanceState != null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment cf = fm.findFragmentById(android.R.id.content);
        if(cf == null) {
            cf = new ConnectionStatusFragment();
            // commit() is asynchronous, so the fragment is not findable until the transaction
            // executes.
            fm.beginTransaction().add(android.R.id.content, cf).commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        ((BaseComApplication) getApplication()).getNetworkMonitor().startManualMonitoring(this);
    }

    @Override
    protected void onPause() {
        ((BaseComApplication) getApplication()).getNetworkMonitor().stopManualMonitoring();
        super.onPause();
    }
}
