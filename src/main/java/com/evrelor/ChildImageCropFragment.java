/*
 * Lets the user crop a chosen photo to a square and then opens AddChildFragment. On view creation
 * the image at the URI in the "selectedchildimage" argument is decoded into the crop view. The
 * crop button saves the cropped bitmap to the media store and passes the new URI on as
 * "lassyphotourl". The cancel button passes the original URI instead. Both buttons forward the
 * lassyid, lassyname and lassyinfo arguments, set "currentfragment" to "cropscreen", replace the
 * content container and push the back-stack entry "AddChild".
 */
package com.evrelor;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChildImageCropFragment extends Fragment {
	/**
	 * Set to the latest crop inside the crop button handler and read only there, in that same
	 * handler.
	 */
	Bitmap croppedImage;
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		View v = inflater.inflate(R.layout.child_image_crop, container, false);
		
		final CropImageView cropImageView = (CropImageView) v.findViewById(R.id.CropImageView);
        
		Bundle arguments = getArguments();
		// The fragment must be created with an arguments Bundle; image is expected to hold a URI
		// string that Uri.parse can read.
		final String image = arguments.getString("selectedchildimage");
		final String lassyid = arguments.getString("lassyid");
		final String lassyname = arguments.getString("lassyname");
		final String lassyinfo = arguments.getString("lassyinfo");

		try {
			 // This first stream is opened only so a missing file throws FileNotFoundException
			 // before decoding; it is closed again unread.
			 getActivity().getContentResolver().openInputStream(
						Uri.parse(image)).close();
				InputStream in = getActivity().getContentResolver()
						.openInputStream(Uri.parse(image));
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
	
				 cropImageView.setImageBitmap(bitmap);
		} catch (IOException e1) {
			// On any IOException the crop view stays without an image. The aspect ratio and both
			// buttons are still set up below, so cropping an empty view is still possible.
			e1.printStackTrace();
		}
		 
		 
		  // Equal width and height values give a 1:1 frame; only their ratio matters, so 10 and 10
		  // act the same as 1 and 1.
		  cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
		  
		final TextView cropButton = (TextView) v.findViewById(R.id.Button_crop);
		final TextView cancelCropButton = (TextView) v.findViewById(R.id.cancel_crop_button);

		cropButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// getCroppedImage returns the part of the bitmap inside the current square frame.
				croppedImage = cropImageView.getCroppedImage();
				
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
				// Stores the crop in the shared media store so the next screen gets a content URI
				// rather than a bitmap; insertImage returns null when the store refuses it, and the
				// user stays here.
				String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), croppedImage, "Title", null);
				if (path == null) {
					Toast.makeText(getActivity(), "Unable to save the cropped photo. Please try again.", Toast.LENGTH_SHORT).show();
					return;
				}
				// The content URI string returned by insertImage is passed on unchanged.
				final String cropimage = Uri.parse(path).toString();
				Bundle newbundle = new Bundle();
				AddChildFragment addChild = new AddChildFragment();
				newbundle.putString("lassyphotourl", cropimage);
				newbundle.putString("lassyid", lassyid);
				newbundle.putString("lassyname", lassyname);
				newbundle.putString("lassyinfo", lassyinfo);
				// Crop and cancel put the same five keys in the bundle and differ only in which
				// photo URI they pass.
				newbundle.putString("currentfragment", "cropscreen");
				addChild.setArguments(newbundle);
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.content_layout_appnowactive,
						addChild);
				// The back-stack entry lets Back return from AddChildFragment to this crop screen.
				fragmentTransaction.addToBackStack("AddChild");
				fragmentTransaction.commit();
				getActivity().overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});
		cancelCropButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle newbundle = new Bundle();
				AddChildFragment addChild = new AddChildFragment();
				// Cancel hands on the uncropped photo URI that this fragment received, so nothing
				// is written to the media store.
				final String cropimage = Uri.parse(image).toString();
				newbundle.putString("lassyphotourl", cropimage);
				newbundle.putString("lassyid", lassyid);
				newbundle.putString("lassyname", lassyname);
				newbundle.putString("lassyinfo", lassyinfo);
				newbundle.putString("currentfragment", "cropscreen");
				addChild.setArguments(newbundle);
				FragmentTransaction fragmentTransaction = getFragmentManager()
						.beginTransaction();
				fragmentTransaction.replace(R.id.content_layout_appnowactive,
						addChild);
				fragmentTransaction.addToBackStack("AddChild");
				fragmentTransaction.commit();
				getActivity().overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			
			}
		});
return v;
	}
	/**
	 * These lifecycle overrides only call through to the superclass.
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

}
