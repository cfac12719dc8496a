/*
 * Screen shown while offline that runs a DNS lookup in the background and, once a lookup succeeds,
 * closes itself and starts SplashScreen. The reload button and reLoad both cancel any running
 * ConnectivityTask and start a new one, so only the latest check acts. No check runs on its own;
 * each retry needs a press.
 */
package grand.tneenvillege;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import grand.tneenvillege.activities.SplashScreen;

import java.net.InetAddress;

public class NoConnection extends Activity {
/**
 * Null until the first retry, so the first cancel throws and the empty catch passes over it.
 */
ConnectivityTask connectionTask=null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_connection);
        // From Lollipop on, the status and navigation bars take a darkened theme color; any
        // failure here, such as a bad color string, is silently ignored.
        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.themeColor),3));
                window.setNavigationBarColor(AppHelper.darkenColor(Color.parseColor(AppHelper.themeColor),3));
            }}catch (Exception e){}

        Button reload = (Button) findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try{
                    connectionTask.cancel(true);
                }catch (Exception e){}
                connectionTask=new ConnectivityTask();
                connectionTask.execute(true);
                
                
            }
        });


    }

    /**
     * Same retry as the reload button's listener, taking the pressed view as a click handler does.
     */
    public void reLoad(View v) {

        try{
            connectionTask.cancel(true);
        }catch (Exception e){}
        connectionTask=new ConnectivityTask();
        connectionTask.execute(true);

    }


    /**
     * Reports offline as true when the host name lookup throws, for example without a network;
     * onPostExecute runs on the main thread and acts only when offline is false.
     */
    private class ConnectivityTask extends AsyncTask<Boolean,Void,Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... params) {
            Boolean offline = false;

            try {

                InetAddress ipAddr = InetAddress.getByName("google.com");

                if (ipAddr.equals("")) {
                    offline = true;
                } else {
                    offline = false;
                }

            } catch (Exception e) {
                offline = true;

            }

            return offline;
        }

        @Override
        protected void onPostExecute(Boolean offline) {

            // Finishing first removes this screen from the back stack; the SplashScreen start that
            // follows still goes through.
            if (offline==false){

                NoConnection.this.finish();
                Intent in=new Intent(NoConnection.this,SplashScreen.class);
                NoConnection.this.startActivity(in);
            }

            super.onPostExecute(offline);
        }
    }

}
