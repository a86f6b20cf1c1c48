/*
 * Shows a single alert's web page in a WebView, handles links from that page, and lets the user
 * close the alert or return to the screen that opened it. onCreateView reads the alert ID and
 * parent name from the arguments and loads the mobile page with the stored access token as an
 * "atok" header. It also wires the close text and the two buttons. Callback keeps every navigation
 * in the app's hands: tel: links go to the dialer and web links load in the same view.
 * closeChildAlert posts a "closealert" action with the Gson-encoded alert ID and navigates back on
 * success.
 */
package com.evrelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.AlertRequest;
import com.evrelor.service.json.GetDataStuffRequest;
import com.evrelor.service.json.GetDataStuffResponse;

import java.util.Collections;

public class WebViewAlertFragment extends Fragment{

    private WebView webView;
    private String alertID;
    /**
     * Chooses which back-stack entry returnParentFragment pops to.
     */
    private String parentFragment;
    private ProgressDialog pb;
    private TextView closeAlertText;
    private Button backIcon;
    private Button evrelorLogo;
    private TextView evrelorAlertText;
    private SharedPreferences spref;
    Context context;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onActivityCreated(savedInstanceState);
        View view = inflater.inflate(R.layout.webviewalert, container, false);
        webView = (WebView) view.findViewById(R.id.webalert);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new Callback());
        Bundle arguments = getArguments();
        // Alert identifier used in the page URL and in the close request's payload.
        alertID = arguments.getString("lassyid");
        parentFragment = arguments.getString("parentfragment");
        spref = getActivity().getSharedPreferences("com.evrelor.prefs", Context.MODE_PRIVATE);
        closeAlertText = (TextView) view.findViewById(R.id.closealertText);
        backIcon = (Button) view.findViewById(R.id.backIcon);
        evrelorLogo = (Button) view.findViewById(R.id.evrelorLogo);
        // Read before the connectivity check, so it is fetched even when nothing is loaded; it is
        // null if never stored.
        String aToken = spref.getString("accessTokenVillager", null);
        // Headers passed to loadUrl apply only to this first request. Pages later opened through
        // Callback's view.loadUrl(url) are requested without the atok header.
        if(isNetworkAvailable()) {
            // The token goes in a header, not the URL, which logs, history and referrers keep.
            webView.loadUrl("https://www.village-app.example/m/alert/"+alertID+"?mobile=1",
                    Collections.singletonMap("atok", aToken));
        } else {
            Toast toast = Toast.makeText(getActivity(), "Check your network connection",Toast.LENGTH_SHORT);
            toast.show();
        }
        closeAlertText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeChildAlert();
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnParentFragment();
            }
        });
        evrelorLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnParentFragment();
            }
        });

        pb = new ProgressDialog(this.getActivity(),AlertDialog.THEME_HOLO_LIGHT);
        pb.setMessage("Loading...");
        pb.setCancelable(false);
        pb.setCanceledOnTouchOutside(false);

        return view;
    }

    private class Callback extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Returning true for every URL stops the WebView from navigating by itself. tel: URLs
            // open the dialer through ACTION_DIAL, which does not place the call, and http and
            // https URLs are reloaded here explicitly. Any other scheme, such as mailto:, is
            // silently dropped.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    private void closeChildAlert() {
        pb.show();
        String aToken = spref.getString("accessTokenVillager", null);
        String userID = spref.getString("userID", null);
        GetDataStuffRequest request = new GetDataStuffRequest();
        Gson gson = new Gson();
        AlertRequest alertRequest = new AlertRequest();
        alertRequest.aid = alertID;
        // For alertID "7" this gives {"aid":"7"}; a null ID gives {} because Gson omits null
        // fields by default.
        String json = gson.toJson(alertRequest);
        request.userID = userID;
        request.accessToken = aToken;
        request.action = "closealert";
        request.payload = json;
        class ChildAlertCloseListener implements RequestResultListener {
            @Override
            public void fireResponse(RestResponse response) {
                GetDataStuffResponse r = (GetDataStuffResponse) response.data;
                // On success, navigation happens before the dialog is dismissed. A false result
                // leaves the user here with no message.
                if(r.success) {
                    returnParentFragment();
                }
                pb.dismiss();
            }

            @Override
            public void fireResponseError(RestError error) {
                // The message is shown, and the dialog dismissed, whatever the kind of RestError.
                Toast toast = Toast.makeText(getActivity(), "Unable to fetch the data.Please try again later.",Toast.LENGTH_SHORT);
                toast.show();
                pb.dismiss();
            }
        }
        RequestResultListener listener = new UIThreadResultTransferListener(getActivity(), new ChildAlertCloseListener());
        EvrelorRestServices svc = EvrelorRestServices.service;
        svc.getDatastuff(request,listener);
    }

    /**
     * True only when an active network exists and reports itself connected; a null NetworkInfo
     * means no active network.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * At most one branch matches. Flag 0 pops the stack down to the named entry and leaves that
     * entry visible; unknown or null parent names leave the stack as it is.
     */
    public void returnParentFragment() {
        if("homescreenfragment".equals(parentFragment)){
            getFragmentManager().popBackStack("EvrelorFragment",0);
        }
        if("escalatefragment".equals(parentFragment)){
            getFragmentManager().popBackStack("EscalateFragment",0);
        }
    }
}
