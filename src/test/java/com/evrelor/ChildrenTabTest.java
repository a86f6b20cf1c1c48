/*
 * Drives the children tab of RunningVillageActivity end to end under Robolectric, with a
 * RestStandIn server started fresh for each test and one signed-in user added to it. Each test
 * launches the activity as that user and taps the Children button. It then works the screens that
 * replace each other in the content container: the list, AddChildFragment, ChildImageCropFragment
 * and LastKnownLocationFragment. Server effects are checked through the requests the server
 * records (last, by action) and its children map, and screen state through the class of the
 * fragment in the content container.
 */
package com.evrelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.evrelor.standin.RestStandIn;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/** The children tab, from the start against the REST stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChildrenTabTest {
    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server and data.
     */
    private RestStandIn server;
    private RestStandIn.User ann;
    /**
     * Set only by openChildrenTab, so every helper that reads it must run after that call.
     */
    private RunningVillageActivity a;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        ann = server.addUser("Ann", "Lee", "ann@example.com", "10001", "5550100", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The fragment now in the activity's content container; tests check its class to tell which
     * screen is showing.
     */
    private Fragment screen() {
        return a.getFragmentManager().findFragmentById(R.id.content_layout_appnowactive);
    }

    /**
     * performClick returns true only when a click listener ran, so a view left without one fails
     * here and not at a later, less clear assert. Villager.settle runs before the caller asserts
     * anything.
     */
    private void click(View v) throws InterruptedException {
        assertTrue(v.performClick());
        Villager.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Launches as the signed-in user and opens the Children tab; every test starts here, directly
     * or through openFirstChild.
     */
    private ListView openChildrenTab() throws Exception {
        a = Villager.launch(server, ann);
        click(a.childrenButton);
        return (ListView) a.findViewById(R.id.lassys_listview);
    }

    /**
     * Builds the row view afresh from the adapter, with no recycled view, and reads its txt label,
     * so it does not depend on the list having been laid out.
     */
    private String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt)).getText().toString();
    }

    private void openFirstChild() throws Exception {
        ListView list = openChildrenTab();
        assertTrue(shadowOf(list).performItemClick(0));
        Villager.settle();
        assertTrue(screen() instanceof AddChildFragment);
    }

    /** Picks a picture from the device's images (the host's part: the picker answers with it). */
    private Uri pickPhoto() throws Exception {
        // The photo view must start a pick for a result on the device's external images; the test
        // then answers the way the picker would.
        click(a.findViewById(R.id.childPhoto));
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a 64 by 48 RGB PNG with ImageIO. The supplier opens a fresh stream over the same
        // bytes each time, so the picture can be read more than once.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(png.toByteArray()));
        // Returning RESULT_OK with the picked URI as data is what moves the flow on to the crop
        // screen.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Villager.settle();
        assertTrue(screen() instanceof ChildImageCropFragment);
        return picked;
    }

    @Test
    public void listsTheChildrenAndATapOpensTheChild() throws Exception {
        server.addChild(ann, "Mia Lee").info = "Asthma";
        server.addChild(ann, "Tom");
        ListView list = openChildrenTab();
        // The children fetch is a getdatastuff request that carries the signed-in user's ID and
        // the getchildren action.
        assertEquals(Villager.user(server).userID, server.last("getdatastuff").get("userID"));
        assertEquals("getchildren", server.last("getdatastuff").get("action"));
        // The original layout is the one for a non-empty list; with no children the tab shows the
        // initial layout instead, as the add test checks.
        assertEquals(View.VISIBLE, a.findViewById(R.id.original).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Rows keep the order in which the children were added: the second child added is at
        // position 1.
        assertEquals("Tom", row(list, 1));
        assertTrue(shadowOf(list).performItemClick(0));
        Villager.settle();
        assertTrue(screen() instanceof AddChildFragment);
        assertEquals("Mia Lee", text(R.id.childName));
        assertEquals("Asthma", text(R.id.childInfo));
        // The last-known-location button shows for a child that already exists; on a new child it
        // is GONE, as checked in the add test.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLastKnownLocation).getVisibility());
    }

    @Test
    public void addsAChildFromTheEmptyStateWithACroppedPhoto() throws Exception {
        openChildrenTab();
        assertEquals(View.VISIBLE, a.findViewById(R.id.initial).getVisibility());
        click(a.findViewById(R.id.btnAddChildInitial));
        assertTrue(screen() instanceof AddChildFragment);
        assertEquals(View.GONE, a.findViewById(R.id.btnLastKnownLocation).getVisibility());
        ((EditText) a.findViewById(R.id.childName)).setText("Noah");
        pickPhoto();
        Bitmap crop = ((CropImageView) a.findViewById(R.id.CropImageView)).getCroppedImage();
        // The picked image is 64 by 48, yet the crop view returns a square bitmap.
        assertEquals(crop.getWidth(), crop.getHeight());
        // the host's media store: it takes the crop the screen stores
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // This is the only URI registered for writing, and a non-empty stream afterwards proves
        // the crop screen wrote its bitmap there.
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), stored);
        click(a.findViewById(R.id.Button_crop));
        assertTrue(stored.size() > 0);
        assertTrue(screen() instanceof AddChildFragment);
        assertEquals("Noah", text(R.id.childName));
        click(a.findViewById(R.id.btnSaveChild));
        String photo = server.last("createlassy").get("photoUrl");
        // createlassy carries the URI the crop was stored at as photoUrl, and the server's child
        // record keeps that same value.
        assertEquals("content://media/external/images/media/1", photo);
        RestStandIn.Child noah = server.children.values().iterator().next();
        assertEquals("Noah", noah.name);
        assertEquals(photo, noah.photo);
        assertTrue(screen() instanceof ChildrenFragment);
        assertEquals("Noah", row((ListView) a.findViewById(R.id.lassys_listview), 0));
    }

    @Test
    public void aCropTheMediaStoreRefusesStaysOnTheCropScreen() throws Exception {
        openChildrenTab();
        click(a.findViewById(R.id.btnAddChildInitial));
        pickPhoto();
        // the host's media store takes nothing here
        click(a.findViewById(R.id.Button_crop));
        // No output stream is registered here, so the write is refused. A toast tells the user and
        // the crop screen stays up for another try.
        assertEquals("Unable to save the cropped photo. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof ChildImageCropFragment);
    }

    @Test
    public void aCancelledCropKeepsThePickedPhotoAndANamelessChildIsRefused() throws Exception {
        server.addChild(ann, "Mia");
        openChildrenTab();
        // One child already exists, so the add button of the non-empty layout is the one used.
        click(a.findViewById(R.id.btnAddChildOrignal));
        Uri picked = pickPhoto();
        // Cancelling the crop returns to AddChildFragment and keeps the picked, uncropped URI,
        // which is later sent as photoUrl.
        click(a.findViewById(R.id.cancel_crop_button));
        assertTrue(screen() instanceof AddChildFragment);
        click(a.findViewById(R.id.btnSaveChild));
        // A save with an empty name is refused by a toast before any create request: the server
        // still has only its one child.
        assertEquals("Please enter the child's name", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof AddChildFragment);
        assertEquals(1, server.children.size());
        ((EditText) a.findViewById(R.id.childName)).setText("Noah");
        click(a.findViewById(R.id.btnSaveChild));
        assertEquals(picked.toString(), server.last("createlassy").get("photoUrl"));
        assertTrue(screen() instanceof ChildrenFragment);
        assertEquals(2, ((ListView) a.findViewById(R.id.lassys_listview)).getAdapter().getCount());
    }

    @Test
    public void editsAChild() throws Exception {
        RestStandIn.Child mia = server.addChild(ann, "Mia");
        mia.photo = "http://127.0.0.1:9/mia.jpg";
        openFirstChild();
        ((EditText) a.findViewById(R.id.childName)).setText("Mia Rose");
        click(a.findViewById(R.id.btnSaveChild));
        // An existing child is saved with updatelassy, keyed by its evrelorID, and its unchanged
        // photo URL is sent back as photoUrl.
        assertEquals(mia.evrelorID, server.last("updatelassy").get("evrelorID"));
        assertEquals(mia.photo, server.last("updatelassy").get("photoUrl"));
        assertEquals("Mia Rose", mia.name);
        assertTrue(screen() instanceof ChildrenFragment);
        assertEquals("Mia Rose", row((ListView) a.findViewById(R.id.lassys_listview), 0));
    }

    /**
     * Builds a position report from latitude, longitude, battery percent and a report time in
     * epoch milliseconds.
     */
    private static RestStandIn.Position position(double lat, double lng, int battery, long time) {
        RestStandIn.Position p = new RestStandIn.Position();
        p.lat = lat;
        p.lng = lng;
        p.battery = battery;
        p.time = time;
        return p;
    }

    private GoogleMap openLastKnownLocation() throws Exception {
        openFirstChild();
        click(a.findViewById(R.id.btnLastKnownLocation));
        assertTrue(screen() instanceof LastKnownLocationFragment);
        // The map comes from the MapFragment at R.id.map; the test reads the cameraTarget,
        // cameraZoom and markers fields it records.
        return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    public void lastKnownLocationShowsTheLatestReport() throws Exception {
        RestStandIn.Child mia = server.addChild(ann, "Mia");
        // Worked example: a report 5 × 60,000 = 300,000 ms old is shown as "5 min ago", and
        // battery 80 as "Battery 80%".
        mia.last = position(40.7128, -74.006, 80, System.currentTimeMillis() - 5 * 60_000);
        GoogleMap map = openLastKnownLocation();
        // The location fetch is a getdatastuff request whose payload is JSON with the child's
        // evrelorID under lid.
        assertEquals("{\"lid\":\"" + mia.evrelorID + "\"}", server.last("getdatastuff").get("payload"));
        assertEquals("Battery 80%", text(R.id.txtbattery));
        assertEquals("5 min ago", text(R.id.txtelapsedtime));
        LatLng at = new LatLng(40.7128, -74.006);
        assertEquals(at, map.cameraTarget);
        // The camera centres on the report at zoom 15, compared with a delta of 0, so the match
        // must be exact.
        assertEquals(15, map.cameraZoom, 0);
        assertEquals(1, map.markers.size());
        assertEquals(at, map.markers.get(0).position);

        mia.last = position(40.75, -73.99, 60, System.currentTimeMillis());
        // Refresh fetches the newer report and moves both the camera and the marker. The marker
        // count stays 1, so the old marker is replaced and not kept next to the new one.
        click(a.findViewById(R.id.btnRefresh));
        assertEquals("Battery 60%", text(R.id.txtbattery));
        assertEquals(new LatLng(40.75, -73.99), map.cameraTarget);
        assertEquals(1, map.markers.size());
        assertEquals(new LatLng(40.75, -73.99), map.markers.get(0).position);
        click(a.findViewById(R.id.btnBack));
        assertTrue(screen() instanceof AddChildFragment);
    }

    @Test
    public void aReplyWhileTheMapIsNotReadyStillShowsTheReport() throws Exception {
        RestStandIn.Child mia = server.addChild(ann, "Mia");
        mia.last = position(40.7128, -74.006, 80, System.currentTimeMillis());
        openLastKnownLocation();
        // the map fragment has no map yet
        Field map = LastKnownLocationFragment.class.getDeclaredField("map");
        Field fragment = LastKnownLocationFragment.class.getDeclaredField("fragment");
        map.setAccessible(true);
        fragment.setAccessible(true);
        map.set(screen(), null);
        fragment.set(screen(), new MapFragment() {
            @Override
            public GoogleMap getMap() {
                return null;
            }
        });
        mia.last = position(40.75, -73.99, 60, System.currentTimeMillis());
        click(a.findViewById(R.id.btnRefresh));
        // Only the battery text can be checked without a map; waitFor polls until it shows the new
        // report, proving the reply is still applied.
        StandIn.waitFor(() -> "Battery 60%".equals(text(R.id.txtbattery)));
    }

    @Test
    public void aChildWithNoReportsYet() throws Exception {
        server.addChild(ann, "Mia");
        GoogleMap map = openLastKnownLocation();
        // A child with no position on the server gets fixed texts in both fields and no marker.
        assertEquals("No battery report yet", text(R.id.txtbattery));
        assertEquals("No location reported yet", text(R.id.txtelapsedtime));
        assertTrue(map.markers.isEmpty());
    }
}
