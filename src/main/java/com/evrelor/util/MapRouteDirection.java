/*
 * Fetches a route's XML from the Directions service and turns it into a list of points.
 * getDocument builds the request from two points and a travel mode, then parses the reply. Any
 * failure gives null. getDirection walks each step's polyline and decodes its points, so its
 * argument must be a non-null document with that structure.
 */
package com.evrelor.util;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A route between two points from the Google Directions service (its XML answer), and the points
 * of that route.
 */
public class MapRouteDirection {

    /** The Directions answer for the route, or null when it can't be had. */
    public Document getDocument(LatLng from, LatLng to, String mode) {
        // The coordinates use Java's double text form, and mode is appended as given.
        String url = "https://maps.googleapis.com/maps/api/directions/xml?origin=" + from.latitude + ","
                + from.longitude + "&destination=" + to.latitude + "," + to.longitude
                + "&sensor=false&units=metric&mode=" + mode;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Network, HTTP status and parse failures all end up as null.
            return null;
        }
    }

    /** The route's points: each step's encoded polyline, decoded, in order. */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element polyline = (Element) ((Element) steps.item(i)).getElementsByTagName("polyline").item(0);
            String encoded = polyline.getElementsByTagName("points").item(0).getTextContent();
            // The running sums restart for each step, because each step's polyline starts from
            // absolute values.
            int index = 0, lat = 0, lng = 0;
            while (index < encoded.length()) {
                int[] coordinate = new int[2];
                for (int c = 0; c < 2; c++) {
                    int b, shift = 0, result = 0;
                    do {
                        // Each character minus 63 is a 6-bit chunk: the low 5 bits are data,
                        // lowest chunk first, and 0x20 means another chunk follows.
                        b = encoded.charAt(index++) - 63;
                        result |= (b & 0x1f) << shift;
                        shift += 5;
                    } while (b >= 0x20);
                    // The low bit carries the sign: result 3 gives ~1 = -2, and result 4 gives 2.
                    coordinate[c] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                }
                lat += coordinate[0];
                lng += coordinate[1];
                // Values are in units of 1e-5 degrees, so a running sum of 3850000 becomes 38.5.
                points.add(new LatLng(lat / 1E5, lng / 1E5));
            }
        }
        return points;
    }
}
