/*
 * Shows the villages (networks) the signed-in user belongs to, fetched from the REST service. It
 * also turns a picked contact into a prefilled SMS invitation. onCreateView binds the views, uses
 * the "villagescount" argument for a first heading and builds a non-cancelable progress dialog. It
 * then calls getVillageInfo, which shows that dialog and sends the stored access token and user
 * ID. The response callback fills the list through a CustomVillageList adapter, rewrites the
 * heading and dismisses the dialog, which the adapter also receives. onActivityResult handles only
 * PICK_CONTACT results.
 */
package com.evrelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelor.rest.RequestResultListener;
import com.evrelor.rest.RestError;
import com.evrelor.rest.RestResponse;
import com.evrelor.rest.UIThreadResultTransferListener;
import com.evrelor.service.EvrelorRestServices;
import com.evrelor.service.json.GetVillageHoodRequest;
import com.evrelor.service.json.GetVillageHoodResponse;
import com.evrelor.service.json.VillagesRequest;
import com.evrelor.util.Constant;

import java.util.ArrayList;
import java.util.List;

public class VillagesJoinedFragment extends Fragment {

    /**
     * Request code checked in onActivityResult; only results returned with this code take the
     * contact-to-SMS path.
     */
    private static final int PICK_CONTACT = 3;

    private TextView villagesJoined = null;

    private Button villagesBtnBack;

    /**
     * Preferences holding the access token, user ID and mobile number; assigned in onCreateView,
     * so getVillageInfo and onActivityResult depend on that having run first.
     */
    SharedPreferences spref;

    private ListView listView;

    private String villagesCount = null;

    private List<VillagesRequest> villagesList;

    private ProgressDialog pb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        View v = inflater.inflate(R.layout.villages_joined, container, false);
        // Records in the shared static Constant.VILLAGEINDICATOR which screen last built its view.
        Constant.VILLAGEINDICATOR = "villagerjoined";
        spref = getActivity().getSharedPreferences("com.evrelor.prefs",getActivity().MODE_PRIVATE);
        villagesJoined = (TextView) v.findViewById(R.id.textViewVillagesJoined);
        villagesBtnBack = (Button) v.findViewById(R.id.villagesBtnBack);
        listView = (ListView) v.findViewById(R.id.villages_joined_listview);
        // getArguments() must be non-null; a missing key yields "0", while a non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        villagesCount = getArguments().getString("villagescount", "0");
        int totalVillageCount = Integer.parseInt(villagesCount);
        // This count only picks the wording shown until the server answers: "3" gives "You're in
        // the network of 3 other members.", while "0" gives the other sentence. fireResponse
        // replaces it on success.
        if (totalVillageCount !=0) {
            villagesJoined.setText("You're in the network of "+villagesCount+" other members.");
        } else {
            villagesJoined.setText("You're in "+villagesCount+" networks of other members.");
        }
        villagesBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Returns to the back-stack entry named "VillageFragment"; flag 0 pops everything
                 // above that entry and leaves the entry itself on top.
                 getFragmentManager().popBackStack("VillageFragment",0);
            }
        });

        // The dialog must exist before getVillageInfo runs, because that method calls pb.show() at
        // once. It cannot be cancelled by the user, so only the response callbacks dismiss it.
        pb = new ProgressDialog(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
        pb.setMessage("Loading...");
        pb.setCancelable(false);
        pb.setCanceledOnTouchOutside(false);
        getVillageInfo();
        return  v;
    }


    public void getVillageInfo() {
        pb.show();
        // Both values are null when they were never stored; they are sent as they are.
        String aToken = spref.getString("accessTokenVillager", null);
        String userID = spref.getString("userID", null);
        GetVillageHoodRequest request = new GetVillageHoodRequest();
        request.userID =userID;
        request.accessToken = aToken;

        class GetVillagerData implements  RequestResultListener {
            @Override
            public void fireResponse(RestResponse response) {
                // Assumes the service places a GetVillageHoodResponse in response.data for this
                // request.
                GetVillageHoodResponse r = (GetVillageHoodResponse) response.data;
                // There are three outcomes. Success with villages fills the adapter and heading;
                // success with an empty list shows the other heading; failure or a null list
                // leaves the screen unchanged. pb is dismissed in each case.
                if (r.success && r.villages != null) {
                    if (r.success && r.villages.size()>0) {
                        // Parallel lists: index i of name, vid and status describes the same
                        // village, in server order.
                        ArrayList<String> name = new ArrayList<String>();
                        ArrayList<String> vid = new ArrayList<String>();
                        ArrayList<String> status = new ArrayList<String>();
                        for (VillagesRequest vil : r.villages) {
                            name.add(vil.name);
                            vid.add(vil.vid);
                            status.add(vil.Status);
                        }
                        CustomVillageList adapter = new CustomVillageList(VillagesJoinedFragment.this.getActivity(), name, vid,status,spref,pb);
                        listView.setAdapter(adapter);
                        villagesJoined.setText("You're in the network of "+r.villages.size()+" other members.");
                        pb.dismiss();
                    } else {
                        villagesJoined.setText("You're in "+r.villages.size()+" networks of other members.");
                        pb.dismiss();
                    }
                } else {
                    pb.dismiss();
                }
            }

            @Override
            public void fireResponseError(RestError error) {
                // The dialog is dismissed first. The toast is shown only while attached, since
                // getActivity() returns null once the fragment is detached.
                pb.dismiss();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to fetch the data.Please try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Wraps the callbacks so the service reports to them through
        // UIThreadResultTransferListener, bound to the current activity.
        RequestResultListener listener = new UIThreadResultTransferListener(getActivity(), new GetVillagerData());
        EvrelorRestServices svc = EvrelorRestServices.service;
        svc.getVillagerDataRequest(request,listener);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    // managedQuery leaves the cursor's lifecycle to the activity, which is why c
                    // is not closed here.
                    Cursor c = getActivity().managedQuery(contactData, null, null, null, null);
                    if (c.moveToFirst()) {
                        c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                        // Fetches every phone row whose CONTACT_ID equals the picked contact's
                        // _ID.
                        Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        String phoneNumber = null;
                        // Each row overwrites phoneNumber, so the last row wins. With rows for
                        // mobile and then work, the work number is used; with zero rows it stays
                        // null.
                        while (phones.moveToNext()) {
                            phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        }
                        phones.close();
                        if (phoneNumber != null) {
                            Toast.makeText(getActivity().getApplicationContext(), phoneNumber, Toast.LENGTH_SHORT).show();
                            String smsBody = "Will you join my village? It's a group of people I trust "+
                                    "to look for my child if I ever need help. Use this link to join "+
                                    "http://village-app.example/1"+spref.getString("userMobile", null);
                            // ACTION_SENDTO with an smsto: URI targets messaging apps, and the
                            // "sms_body" extra prefills the invitation text.
                            Uri sms_uri = Uri.parse("smsto:" + phoneNumber);
                            Intent sms_intent = new Intent(Intent.ACTION_SENDTO, sms_uri);
                            sms_intent.putExtra("sms_body", smsBody);
                            startActivity(sms_intent);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Phone number is missing", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        }
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onResume()
    {
        super.onResume();
    }



    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


}
