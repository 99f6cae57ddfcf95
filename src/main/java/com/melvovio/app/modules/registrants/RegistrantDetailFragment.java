/*
 * Shows one registrant's detail read from the local registrant table: photo or initials, name,
 * function and company, description, contact cells that act on tap, and then the registrant's meta
 * values. The id comes from the fragment arguments or, failing that, from saved state, and is
 * written back in onSaveInstanceState. tco is loaded in onCreateView and reused by onResume and
 * onActivityResult, so both rely on the view having been created. A 415 result from a child
 * activity is forwarded upward with a link back to this detail.
 */
package com.melvovio.app.modules.registrants;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.linaro20165914.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class RegistrantDetailFragment extends BaseFragment {
	/**
	 * launcherid is looked up in onCreateView as the module of type "91" for the registrant's
	 * event and is used to build the link-back path.
	 */
	private String id,launcherid;
	TCObject tco;
	private final int NOTES = 5333, SHARE = 5346;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("id", id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.attendee_detail, container,false);

		// Arguments take precedence; saved state is consulted only when the arguments carry no id,
		// and getArguments must not be null.
		id = getArguments().getString("id");
		if (id != null)
			tco = DB.getFirstObject("registrant", "id", id);

		if (savedInstanceState != null && id == null) {
			id = savedInstanceState.getString("id");
			tco = DB.getFirstObject("registrant", "id", id);
		}

		AdHelper.showAds(this, AdHelper.buildPath("91", "detail", id));

		RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.image);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView sub = (TextView) v.findViewById(R.id.sub);
		Cell c;
		launcherid = ModuleUtil.getIdByModuleType("91", tco.get("eventid"));

		if (tco.has("imageurl")) {
			new FastImageLoader(getActivity()).DisplayImage(tco.get("imageurl"), iv);
		} else {
			iv.setVisibility(View.GONE);

			TextView initial = (TextView) v.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);

			// Splitting first and last name together on spaces with limit -1; "Ann" and "Lee Park"
			// give Ann, Lee, Park, so the initials come from the first two words, "AL".
			String[] split = (tco.get("firstname") + " " + tco.get("name")).split(" ", -1);

			initial.setText(Converter.getInitial(split[0]) + ((split.length > 1) ? Converter.getInitial(split[1]) : ""));
			initial.setText(initial.getText().toString().toUpperCase());
		}

		name.setText(tco.get("firstname") + " " + tco.get("name"));

		// Function "Engineer" with a company gives "Engineer, " followed by the company; with no
		// function the text is a single space followed by the company.
		String subTxt = tco.get("function", "");
		if (tco.has("company")) {
			subTxt += (subTxt.length() > 0 ? ", " : " ") + tco.get("company");
		}
		sub.setText(subTxt);
		
		if (tco.has("description")) {
			c = UI.addCell(v, Html.fromHtml(tco.get("description")));
			c.setBackgroundDrawable(UI.getBackground());
			c.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// The email cell is added whether or not the registrant has an email, unlike the phone,
		// country and address cells.
		c = UI.addCell(v, tco.get("email"), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Actions.doMail(getActivity(), tco.get("email"));
			}
		}, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
		
		c.setBackgroundDrawable(UI.getBackground());

		if (tco.has("phonenr")) {
			c = UI.addCell(v, tco.get("phonenr"), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Actions.doCall(getActivity(), tco.get("phonenr"), RegistrantDetailFragment.this);
				}
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}

		if (tco.has("country")) {
			// The country cell has no click action and keeps the default background.
			UI.addCell(v, tco.get("country"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_flag, LO.getLo("actionImageOverlayColor")));
		}

		if (tco.has("address")) {
			c = UI.addCell(v, tco.get("address"), new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Actions.doNavigate(getActivity(), tco.get("address"));
				}
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_navigate_white, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		
		// Meta values are taken from registrantmetavalue rows whose registrantid matches this id.
		UI.AddMetaData2017(this, "registrantmetavalue", "registrantid", id, v);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Menu */
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logged on every resume, not only the first display, and only when the row carries a
		// logging path.
		if (tco.has("loggingpath")){
			TCAnalytics.log(getActivity(), tco.get("loggingpath"), "", tco.get("eventid"));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Link back to this registrant's detail in its module */
		if (resultCode == 415 && data == null){
			data = new Intent();
			data.putExtra("eventid", tco.get("eventid"));
			data.putExtra("linktomodule", "/launcherId:"+launcherid+"/detailId:"+ id);

			getActivity().setResult(415, data);
			getActivity().finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
