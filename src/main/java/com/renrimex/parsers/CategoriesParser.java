/*
 * Builds the shared category list UIApplication.listOfAllCategories by SAX-parsing XML, with this
 * class acting both as the parse handler and as the loader that picks the XML source. parseXML
 * first calls Utils.saveXMLFromServer. It then parses the copy held in UIApplication.prefs under
 * "categories_xml" if one exists, and otherwise reads Constants.XML_URL over HTTP. If anything
 * throws, it retries from that stored copy and then from the bundled asset categories.xml. The
 * handler only adds to the static list after a "puzzles" element has created it, so the result
 * depends on that element coming first.
 */
package com.renrimex.parsers;

import android.content.Context;
import android.util.Log;

import com.renrimex.Constants;
import com.renrimex.UIApplication;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class CategoriesParser extends DefaultHandler {

    int result;

    String categoryName = "";

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException, NumberFormatException {

        // A "puzzles" element replaces any earlier list with a new empty one, so categories from
        // an earlier parse are dropped; a "puzzle" seen while the list is still null is skipped.
        if (qName.equalsIgnoreCase("puzzles")) {
            UIApplication.listOfAllCategories = new ArrayList<Category>();
        } else if (qName.equalsIgnoreCase("puzzle") && UIApplication.listOfAllCategories != null) {
            // Attributes are read by position, not by name: index 0 is the display name, index 4
            // is the first Category argument, and indexes 1 to 3 follow it in order. The name's
            // first character is upper-cased, so "animals" becomes "Animals"; an empty name makes
            // substring(0, 1) throw.
            categoryName = attributes.getValue(attributes.getQName(0));
            categoryName = categoryName.substring(0, 1).toUpperCase() + categoryName.substring(1, categoryName.length());
            UIApplication.listOfAllCategories.add(new Category(attributes.getValue(attributes.getQName(4)), categoryName, attributes.getValue(attributes.getQName(1)), attributes.getValue(attributes.getQName(2)), attributes.getValue(attributes.getQName(3))));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (qName.equalsIgnoreCase("Categories")) {
        }
    }


    /**
     * Returns a status code: 1 if a parse left a non-empty list, -54 if the stored copy parsed to
     * an empty list, -1 for a non-200 HTTP reply, and 0 if a 200 reply gave no categories. After
     * an exception it returns 2 for the stored copy or 33 for the asset.
     */
    public int parseXML(Context context) throws Exception {

        result = 0;

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        // ParserAdapter wraps the parser so that this handler receives the startElement and
        // endElement callbacks.
        ParserAdapter parserAdapter = new ParserAdapter(sp.getParser());
        parserAdapter.setContentHandler(CategoriesParser.this);

        try {

            Utils.saveXMLFromServer(Constants.XML_URL, "categories_xml");

            if (Utils.checkIfCacheFileExist("categories_xml")) {
                parserAdapter.parse(new InputSource(new StringReader(UIApplication.prefs.getString("categories_xml", ""))));
                if (UIApplication.listOfAllCategories != null && UIApplication.listOfAllCategories.size() > 0) {
                    result = 1;
                } else {
                    result = -54;
                }
            } else {
                URL url = new URL(Constants.XML_URL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Both the read and connect timeouts are 3000 ms; exceeding either throws and
                // sends control to the fallback below.
                connection.setReadTimeout(3000);
                connection.setConnectTimeout(3000);

                int responseCode = connection.getResponseCode();
                System.out.println("GET Response Code :: " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // The stream is closed by try-with-resources before the finally block
                    // disconnects the connection.
                    try (InputStream inputStream = connection.getInputStream()) {
                        parserAdapter.parse(new InputSource(inputStream));
                    } finally {
                        connection.disconnect();
                    }
                    if (UIApplication.listOfAllCategories != null && UIApplication.listOfAllCategories.size() > 0) {
                        result = 1;
                    }
                } else {
                    Log.e("puzzle_logic", "bad response");
                    result = -1;
                }
            }
        } catch (Exception e) {
            // fall back to the cached copy, then to the bundled asset
            try {
                if (Utils.checkIfCacheFileExist("categories_xml")) {
                    parserAdapter.parse(new InputSource(new StringReader(UIApplication.prefs.getString("categories_xml", ""))));
                    result = 2;
                } else {
                    try (InputStream asset = context.getAssets().open("categories.xml")) {
                        parserAdapter.parse(new InputSource(asset));
                    }
                    result = 33;
                }
            } catch (Exception e2) {
                // This runs if the stored copy or the first asset read throws. An exception here
                // is not caught and reaches the caller of parseXML.
                try (InputStream asset = context.getAssets().open("categories.xml")) {
                    parserAdapter.parse(new InputSource(asset));
                }
                result = 33;
            }
        }
        return result;
    }
}
