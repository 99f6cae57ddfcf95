/*
 * Lets the user edit the stored registrant's profile fields and take, pick or remove a profile
 * picture, then sends everything through ProfileRequest.update. Views are bound and filled from
 * UserModule's registrant once, in onActivityCreated and setup. The picture chooser leads through
 * a permission check to the camera or gallery, and onActivityResult writes the chosen image to the
 * single file that getPath names. save uploads the text fields with that file and keeps a progress
 * dialog open until onComplete or onError. The image file lives as long as the view: onDestroyView
 * deletes it.
 */
package com.melvovio.app.modules.profile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.profile.util.ProfileRequest;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.linaro20165914.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Serves as its own click listener for the picture view and as the callback that ends a save
 * request.
 */
public class EditProfileFragment extends BaseFragment implements ProfileRequest.ProfileRequestListener, View.OnClickListener {

	private TextView initial;
	private ImageView image;

	private EditText firstname, name, function, company, description, country, email, phonenr;

	/**
	 * Loaded in setup; delete() writes to its vars directly, and save() reads its id, eventid and
	 * imageurl.
	 */
	private TCObject registrant;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so they must
	 * stay distinct.
	 */
	private static final int CODE_CAMERA = 0;
	private static final int CODE_GALLERY = 1;

	/**
	 * Permission request codes; onRequestPermissionsResult uses them to pick which intent to fire
	 * once access is granted.
	 */
	private static final int REQUEST_PERMISSIONS_GALLERY = 64;
	private static final int REQUEST_PERMISSIONS_CAMERA = 65;

	/**
	 * Menu item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int SAVE = 769;

	/**
	 * Created in save() and dismissed by either request callback; it stays null until the first
	 * save.
	 */
	private ProgressDialog dialog;

	/**
	 * Null until getPath() first runs, then fixed for this fragment instance, so the camera,
	 * gallery, delete and save steps all act on one file.
	 */
	private String imagePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment's onCreateOptionsMenu is never called and the save action
		// never appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, SAVE, Menu.NONE, Localization.getStringByName(getActivity(), "profile_action_save", R.string.save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view is kept in v and reused; on reuse, retained tells onActivityCreated to
		// skip rebinding. The view is detached from its old parent because a view can have only
		// one parent.
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_edit_profile, container, false);
		} else {
			retained = true;
			if (v.getParent() != null)
				((ViewGroup) v.getParent()).removeView(v);
		}
		
		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SAVE:
			save();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs on every creation, retained or not, unlike the binding below.
		Localization.setText(getView(), R.id.edit, "inbox_action_edit", R.string.editnote);
		
		// Only a fresh view is bound and filled, so edits in a retained view are not overwritten
		// by the stored registrant.
		if (!retained) {

			initial = (TextView) getView().findViewById(R.id.initial);
			image = (ImageView) getView().findViewById(R.id.image);

			firstname = (EditText) getView().findViewById(R.id.et_firstname);
			name = (EditText) getView().findViewById(R.id.et_name);
			function = (EditText) getView().findViewById(R.id.et_function);
			company = (EditText) getView().findViewById(R.id.et_company);
			description = (EditText) getView().findViewById(R.id.et_description);
			country = (EditText) getView().findViewById(R.id.et_country);
			email = (EditText) getView().findViewById(R.id.et_email);
			phonenr = (EditText) getView().findViewById(R.id.et_phone);

			Localization.setHint(firstname, "profile_label_firstname", R.string.firstname);
			Localization.setHint(name, "profile_label_lastname", R.string.surname);
			Localization.setHint(function, "profile_label_function", R.string.Function);
			Localization.setHint(company, "profile_label_company", R.string.Company);
			Localization.setHint(description, "profile_label_description", R.string.Description);
			Localization.setHint(country, "profile_label_country", R.string.Country);
			Localization.setHint(email, "profile_label_email", R.string.e_mail);
			Localization.setHint(phonenr, "profile_label_phone", R.string.Phone);
			
			Localization.setText(v, R.id.lbl_firstname, "profile_label_firstname");
			Localization.setText(v, R.id.lbl_name, "profile_label_lastname");
			Localization.setText(v, R.id.lbl_function, "profile_lable_function");
			Localization.setText(v, R.id.lbl_company, "profile_lable_company");
			Localization.setText(v, R.id.lbl_country, "profile_lable_country");
			Localization.setText(v, R.id.lbl_phone, "profile_label_phone");
			Localization.setText(v, R.id.lbl_email, "profile_lable_email");
			
			
			getView().findViewById(R.id.picture).setOnClickListener(this);

			setup();

		}
	}

	private void setup() {

		getArguments();

		registrant = UserModule.getRegistrant(getContext());

		// With an image URL the remote picture is shown; otherwise initials replace it. split with
		// limit -1 keeps empty parts, so an empty surname gives ["Ann", ""] and length 2. A first
		// name "Mary Ann" with surname "Lee" gives ["Mary", "Ann", "Lee"], so the second initial
		// comes from "Ann".
		if (registrant.has("imageurl")) {
			FastImageLoader loader = new FastImageLoader(getActivity());
			loader.DisplayImage(registrant.get("imageurl"), image);
		} else {
			image.setVisibility(View.GONE);
			initial.setVisibility(View.VISIBLE);
			String[] split = (registrant.get("firstname") + " " + registrant.get("name")).split(" ", -1);
			initial.setText((Converter.getInitial(split[0]) + ((split.length > 1) ? Converter.getInitial(split[1]) : "")).toUpperCase(Locale.getDefault()));
		}

		firstname.setText(registrant.get("firstname"));
		name.setText(registrant.get("name"));
		function.setText(registrant.get("function"));
		company.setText(registrant.get("company"));
		description.setText(registrant.get("description"));
		country.setText(registrant.get("country"));
		email.setText(registrant.get("email"));
		phonenr.setText(registrant.get("phonenr"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.picture:
			picture();
			break;

		default:
			break;
		}
	}

	private void picture() {
		CharSequence[] items;

		// Delete is offered only when the registrant has an image URL or a local photo already
		// exists. The item order must match the 0, 1, 2 cases in the listener below.
		if (!registrant.has("imageurl") && !new File(getPath()).exists()) {
			items = new CharSequence[] { 
					Localization.getStringByName(getActivity(), "profile_action_take_picture", R.string.takepic),
					Localization.getStringByName(getActivity(), "profile_action_open_gallery", R.string.opengallery) };
		} else {
			items = new CharSequence[] { 
					Localization.getStringByName(getActivity(), "profile_action_take_picture", R.string.takepic),
					Localization.getStringByName(getActivity(), "profile_action_open_gallery", R.string.opengallery),
					Localization.getStringByName(getActivity(), "profile_action_delete", R.string.delete) };
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					camera();
					break;
				case 1:
					gallery();
					break;
				case 2:
					delete();
					break;

				default:
					break;
				}

			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, listener).show();
	}

	/**
	 * start intent to pick image from gallery
	 */
	private void fireGalleryIntent() {
		// The result arrives as CODE_GALLERY and carries a content URI that handleGallery resolves
		// to a file path.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getActivity().startActivityForResult(intent, CODE_GALLERY);
	}

	/**
	 * start intent to take picture
	 */
	private void fireTakePictureIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		// EXTRA_OUTPUT makes the camera write its image to getPath(), which is the file
		// handleCamera reads back.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getPath())));
		getActivity().startActivityForResult(intent, CODE_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// an interrupted request delivers empty results
		if (grantResults.length == 0) {
			return;
		}

		// Only the first result is checked, which is CAMERA in the pairs that camera() and
		// gallery() request.
		if ((requestCode == REQUEST_PERMISSIONS_CAMERA) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			fireTakePictureIntent();
		}

		if ((requestCode == REQUEST_PERMISSIONS_GALLERY) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			fireGalleryIntent();
		}
	}

	private void camera() {
		// A camera permission that the manifest declares must be granted before the camera intent.
		if (Check.hasPermissionInManifest(getContext(), "CAMERA")) {
			// Both CAMERA and READ_EXTERNAL_STORAGE must be granted; if either is missing, both
			// are requested together.
			if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				fireTakePictureIntent();
			} else {
				ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSIONS_CAMERA);
			}
		} else {
			fireTakePictureIntent();
		}
	}

	private void gallery() {
		// Uses the same manifest check and permission pair as camera(); only the request code
		// differs, so the grant fires the gallery intent instead.
		if (Check.hasPermissionInManifest(getContext(), "CAMERA")) {
			if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
				fireGalleryIntent();
			} else {
				ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_PERMISSIONS_GALLERY);
			}
		} else {
			fireGalleryIntent();
		}
	}

	private void delete() {
		// The URL is blanked, not removed, so save() sends an empty image URL.
		registrant.vars.put("imageurl", "");
		image.setVisibility(View.GONE);
		initial.setVisibility(View.VISIBLE);
		String[] split = (registrant.get("firstname") + " " + registrant.get("name")).split(" ", -1);
		initial.setText((Converter.getInitial(split[0]) + ((split.length > 1) ? Converter.getInitial(split[1]) : "")).toUpperCase(Locale.getDefault()));

		// Removing the local photo stops save() from uploading it.
		File file = new File(getPath());

		if (file.exists()) {
			file.delete();
		}
	}

	private String getPath() {
		if (imagePath == null) {
			// The id and timestamp are joined with no separator: id "42" at millisecond 1000 gives
			// ".../images/attendee_421000.png". mkdirs creates the images folder so later writes
			// have a parent directory.
			imagePath = android.os.Environment.getExternalStorageDirectory() + "/images/attendee_" + registrant.get("id") + System.currentTimeMillis() + ".png";

			File file = new File(android.os.Environment.getExternalStorageDirectory() + "/images");
			file.mkdirs();
		}

		return imagePath;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored, and the file at getPath() is left as it was.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case CODE_CAMERA:
				handleCamera();
				break;

			case CODE_GALLERY:
				handleGallery(data);
				break;

			default:
				break;
			}
		}
	}

	private void handleCamera() {
		BitmapFactory.Options option = new BitmapFactory.Options();
		// A sample size of 4 decodes a quarter of each dimension, so a 4000x3000 photo becomes
		// 1000x750.
		option.inSampleSize = 4;
		Bitmap bmp = BitmapFactory.decodeFile(getPath(), option);
		ExifInterface exif;
		try {
			exif = new ExifInterface(getPath());
			// The orientation is read from the camera's file before it is overwritten below. Only
			// the three plain rotations are corrected; any other value leaves the pixels as
			// decoded.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix m = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				m.postRotate(180);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				m.postRotate(90);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				m.postRotate(270);
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			}

			// Overwrites the camera file with the reduced, upright PNG, so the upload matches the
			// preview.
			FileOutputStream out = new FileOutputStream(new File(getPath()));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable or unwritten photo is dropped, so save() uploads none.
			new File(getPath()).delete();
			return;
		}

		setBitmap(bmp);
	}

	private void handleGallery(Intent data) {
		// The content URI is turned into a file path through the DATA column of the first row of
		// the query.
		Uri selectedImage = data.getData();
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		// Get the cursor
		Cursor cursor = getActivity().getContentResolver().query(selectedImage,
		filePathColumn, null, null, null);
		// Move to first row
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		String imgDecodableString = cursor.getString(columnIndex);
		cursor.close();

		
		try (InputStream in = new FileInputStream(new File(imgDecodableString));
				OutputStream out = new FileOutputStream(new File(getPath()))) {
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop; each chunk is written with
			// its actual length.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed copy is dropped, so save() uploads no partial file.
			new File(getPath()).delete();
			return;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		BitmapFactory.decodeFile(getPath(), options);
		
		setBitmapGallery();
	}

	/**
	 * Decodes the copied file at a quarter of each dimension and rewrites it as PNG, so the upload
	 * is the reduced image. Unlike handleCamera, no EXIF rotation is applied. A failed write is
	 * only logged, and the preview is still shown.
	 */
	private void setBitmapGallery() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		Bitmap bmp = BitmapFactory.decodeFile(getPath(), options);
		
		try {
			FileOutputStream out = new FileOutputStream(getPath());
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		image.setImageBitmap(bmp);
		image.setVisibility(View.VISIBLE);
		initial.setVisibility(View.GONE);
	}

	private void setBitmap(Bitmap bmp) {
		image.setImageBitmap(bmp);
		image.setVisibility(View.VISIBLE);
		initial.setVisibility(View.GONE);
	}

	private void save() {
		// Missing imageurl is sent as an empty string, and the file is passed whether or not a
		// photo was taken.
		ProfileRequest.update(this, getActivity(), registrant.get("id"), registrant.get("eventid"), firstname.getText().toString(), name.getText().toString(), company.getText().toString(), function.getText().toString(), email.getText().toString(), phonenr.getText().toString(),
				description.getText().toString(), country.getText().toString(), registrant.get("imageurl", ""), new File(getPath()));

		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
		// Not cancelable, so the user stays on this screen until onComplete or onError dismisses
		// it.
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void onComplete() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// On success the fragment leaves the screen by simulating a back press.
		getActivity().onBackPressed();
	}

	@Override
	public void onError() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// On failure the screen and the entered values stay, so the user can retry.
		Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// getPath() creates the path here if no photo step ran, and the local image is deleted
		// whenever the view is destroyed.
		File file = new File(getPath());

		if (file.exists()) {
			file.delete();
		}
	}

}
