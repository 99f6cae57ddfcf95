/*
 * Shows the signed-in registrant's travel entries as a list of cells built from rows in the local
 * database, and refreshes those rows from the server. When the view is created, a background
 * request starts and the rows already stored are drawn at once. When the request finishes, the
 * list is drawn again from the database, after the response data has gone to Parser.parseAndStore.
 * Both passes find the registrant row by the user's external id, and both use the fragment's view
 * field v. Each row becomes a hotel cell, a flight cell or, for any other travel type, an
 * information cell.
 */
package com.melvovio.app.modules.info;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Parser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TravelDetailsFragment extends BaseFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When Check.inflateView(v) is true, a fresh layout is inflated; otherwise the view held
        // in v is reused and marked as retained.
        if(Check.inflateView(v)) {
            v = inflater.inflate(R.layout.fragment_travel_details, container, false);
        } else {
            // A kept view that is still attached to its old parent is detached first, since
            // Android refuses to return a view that already has a parent.
            retained = true;
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The task is started before setup(), so the fetch runs while the stored rows are drawn;
        // setup() runs a second time from onPostExecute when the task ends.
        new GetTravelDetailsTask().execute();
        setup();
    }

    /**
     * Rebuilds the cell list from scratch, removing earlier cells first, so the two calls (here
     * and after the fetch) never double the entries. Nothing is drawn when there is no context or
     * when the container is missing or is not a LinearLayout.
     */
    private void setup() {
        Context c = getContext();
        View vContainer = v.findViewById(R.id.container);
        if(c != null && vContainer != null && vContainer instanceof LinearLayout) {
            LinearLayout container = (LinearLayout)vContainer;
            container.removeAllViews();

            // Selects rows for this registrant that are not marked deleted. They are ordered by
            // sortorder read as a number, so "+0" puts 10 ahead of 9 in descending order instead
            // of comparing text, and then by name.
            List<TCObject> list = DB.getListFromDb("traveldetails", "isdeleted = '0' AND registrantid",
                DB.getFirstObject("registrant", "external_id", UserModule.getExternalUserId(c)).get("id"),
                "sortorder +0 DESC, name ASC");

            // With no rows, the localized empty message is shown and the list view is hidden;
            // otherwise the reverse.
            if(list.size() == 0){
                v.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
                v.findViewById(R.id.view).setVisibility(View.GONE);
                Localization.setText(v, R.id.no_items, "traveldetails_label_no_traveldetails");
            } else {
                v.findViewById(R.id.no_content).setVisibility(View.GONE);
                v.findViewById(R.id.view).setVisibility(View.VISIBLE);
            }

            for(int i = 0; i < list.size(); i++) {
                TCObject tco = list.get(i);

                // Every cell gets 40 of bottom padding, and only the first also gets 40 on top, so
                // three cells get top paddings of 40, 0 and 0.
                int paddingTop = 0, paddingBottom = 40;
                if(i == 0) paddingTop = 40;

                // The traveltype value chooses the cell layout: "hotel", "flight", or anything
                // else as an information cell.
                if(tco.get("traveltype").equals("hotel")) {
                    //Hotel

                    View cell = LayoutInflater.from(c).inflate(R.layout.cell_travel_details_hotel, null);

                    ImageView ivHotel = (ImageView)cell.findViewById(R.id.hotel_icon);
                    // The icon is tinted with the colour that LO.getLo returns for
                    // buttonBackgroundColor, as are the other cell icons.
                    ivHotel.setImageDrawable(UI.getColorOverlay(c, R.drawable.icon_travel_hotel, LO.getLo("buttonBackgroundColor")));
                    UI.setText(R.id.title, tco.get("name", "-"), cell);

                    UI.setText(R.id.cell_1_title, Localization.getStringByName(c, "traveldetails_label_checkindate"), cell);
                    UI.setText(R.id.cell_2_title, Localization.getStringByName(c, "traveldetails_label_checkoutdate"), cell);

                    UI.setText(R.id.cell_1_text, Dateparser.toDate(c, tco.get("checkinfromdatetime")), cell);
                    UI.setText(R.id.cell_2_text, Dateparser.toDate(c, tco.get("checkouttodatetime")), cell);

                    cell.setPadding(0, paddingTop, 0, paddingBottom);
                    container.addView(cell);

                } else if(tco.get("traveltype").equals("flight")) {
                    //Flight

                    View cell = LayoutInflater.from(c).inflate(R.layout.cell_travel_details_plane, null);

                    // An "inbound" flight uses the arrival icon and arrivaldatetime; any other
                    // flighttype counts as departing and uses the leave icon and
                    // departuredatetime.
                    if(tco.get("flighttype").equals("inbound")) {
                        ImageView ivFlight = (ImageView)cell.findViewById(R.id.flight_icon);
                        ivFlight.setImageDrawable(UI.getColorOverlay(c, R.drawable.icon_travel_arrive, LO.getLo("buttonBackgroundColor")));
                    } else {
                        ImageView ivFlight = (ImageView)cell.findViewById(R.id.flight_icon);
                        ivFlight.setImageDrawable(UI.getColorOverlay(c, R.drawable.icon_travel_leave, LO.getLo("buttonBackgroundColor")));
                    }

                    // Builds a title such as "origin to destination" with the localized joining
                    // word, and each missing end shows as "-".
                    UI.setText(R.id.title, tco.get("flightorigin", "-") +
                        " " + Localization.getStringByName(c, "traveldetails_label_to") + " " + tco.get("flightdestination", "-"), cell);
                    if(tco.get("flighttype").equals("inbound")) {
                        UI.setText(R.id.subtitle, Dateparser.toDate(c, tco.get("arrivaldatetime")), cell);
                    } else {
                        UI.setText(R.id.subtitle, Dateparser.toDate(c, tco.get("departuredatetime")), cell);
                    }

                    UI.setText(R.id.cell_1_title, Localization.getStringByName(c, "traveldetails_label_time"), cell);
                    UI.setText(R.id.cell_2_title, Localization.getStringByName(c, "traveldetails_label_airline"), cell);
                    UI.setText(R.id.cell_3_title, Localization.getStringByName(c, "traveldetails_label_flightnumber"), cell);

                    String time;
                    if(tco.get("flighttype").equals("inbound")) {
                        time = Dateparser.toTime(c, tco.get("arrivaldatetime"));
                    } else {
                        time = Dateparser.toTime(c, tco.get("departuredatetime"));
                    }

                    // An empty time string becomes "-", matching the "-" defaults used for airline
                    // and flight number.
                    if(time.equals(""))
                        time = "-";

                    UI.setText(R.id.cell_1_text, time, cell);
                    UI.setText(R.id.cell_2_text, tco.get("airline", "-"), cell);
                    UI.setText(R.id.cell_3_text, tco.get("flightnumber", "-"), cell);

                    cell.setPadding(0, paddingTop, 0, paddingBottom);
                    container.addView(cell);

                } else {
                    //Information

                    View cell = LayoutInflater.from(c).inflate(R.layout.cell_travel_details_information, null);

                    // The description is set with no "-" fallback, unlike the other cell texts.
                    UI.setText(R.id.information_text, tco.get("description"), cell);

                    ImageView ivInfo = (ImageView)cell.findViewById(R.id.information_icon);
                    ivInfo.setImageDrawable(UI.getColorOverlay(c, R.drawable.icon_travel_info, LO.getLo("buttonBackgroundColor")));

                    cell.setPadding(0, paddingTop, 0, paddingBottom);
                    container.addView(cell);
                }

            }
        }
    }

    /**
     * Posts the registrant id and current event id to traveldetail/get and stores the returned
     * rows. It returns null on success or when there is no context, and an error message
     * otherwise.
     */
    private class GetTravelDetailsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String error = null;
            Context c = getContext();

            if(c != null) {
                //Get the registrant id
                TCObject registrant = DB.getFirstObject("registrant", "external_id",
                    UserModule.getExternalUserId(c));

                //Build post
                List<NameValuePair> list = new ArrayList<>();
                // The registrant id comes from the same external-id lookup that setup() uses.
                list.add(new BasicNameValuePair("registrantid", registrant.get("id")));
                list.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));

                String response = Internet.request("traveldetail/get", list, c);

                try {
                    // The response must be a JSON object with a string status. "200" sends its
                    // data array to the "traveldetails" table, and any other status takes the
                    // message from the "error" field. Any exception, such as an unparsable
                    // response or a missing key, gives the generic message instead.
                    JSONObject jobj = new JSONObject(response);
                    String status = jobj.getString("status");
                    if(status.equals("200")){
                        JSONArray jar = jobj.getJSONArray("data");
                        Parser.parseAndStore("traveldetails", jar);
                    } else {
                        error = jobj.getString("error");
                    }
                } catch(Exception e){
                    e.printStackTrace();
                    error = "Something went wrong";
                }

            }

            return error;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The list is redrawn from the database whatever the result, so rows stored by the
            // task appear.
            setup();
        }
    }

}
