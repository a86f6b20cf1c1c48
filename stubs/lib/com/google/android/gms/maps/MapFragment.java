/*
 * Stand-in for Google Maps' MapFragment (Google Play Services maps, a renderer not to be had here):
 * a plain fragment that shows an empty view and holds one GoogleMap, which keeps its markers and
 * camera in fields. The map is ready at once (there is nothing to load).
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    public GoogleMap getMap() {
        // Never null; the library's is null until ready.
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
