package com.renrimex.parsers;

import android.content.Context;

import com.renrimex.Constants;
import com.renrimex.UIApplication;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleListItem;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Reads one category's puzzles from the categories XML, where each "puzzle" element (a category,
 * id in attribute 4) holds "item" elements: name, icon, image and id in that order. The XML is the
 * copy CategoriesParser cached, else the server's, else the bundled one.
 */
public class PuzzlesParser extends DefaultHandler {

    String selectedCategory;
    boolean inSelectedCategory;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (qName.equalsIgnoreCase("puzzles")) {
            // Each parse starts with fresh lists, so parsing a second category replaces the first
            // rather than adding to it; XML without a "puzzles" element leaves the old lists in
            // place.
            UIApplication.listOfPuzzles = new ArrayList<PuzzleListItem>();
            UIApplication.listOfItems = new ArrayList<Item>();
        } else if (qName.equalsIgnoreCase("puzzle")) {
            // Attributes are taken by position, not by name: the id must be the fifth attribute,
            // as in name, icon, image, version, id.
            inSelectedCategory = attributes.getValue(attributes.getQName(4)).equals(selectedCategory);
        } else if (qName.equalsIgnoreCase("item") && inSelectedCategory) {
            // The Item takes the list size before the add, so Item i pairs with listOfPuzzles
            // entry i.
            UIApplication.listOfItems.add(new Item(UIApplication.listOfPuzzles.size()));
            // The id is the fourth attribute and must be a whole number; any other text makes
            // parseInt throw, which ends the parse.
            UIApplication.listOfPuzzles.add(new PuzzleListItem(Integer.parseInt(attributes.getValue(attributes.getQName(3))),
                    attributes.getValue(attributes.getQName(0)), attributes.getValue(attributes.getQName(1)),
                    attributes.getValue(attributes.getQName(2))));
        }
    }

    /** Returns the number of puzzles found. */
    public int parseXML(Context context, String categoryID) throws Exception {
        selectedCategory = categoryID;
        ParserAdapter parserAdapter = new ParserAdapter(SAXParserFactory.newInstance().newSAXParser().getParser());
        parserAdapter.setContentHandler(this);
        // A failed download is swallowed here so the bundled XML can still be used.
        if (!Utils.checkIfCacheFileExist("categories_xml")) {
            try {
                Utils.saveXMLFromServer(Constants.XML_URL, "categories_xml");
            } catch (Exception e) {
                // no server: the bundled copy below
            }
        }
        // Checked again because the download above may have just created the cache.
        if (Utils.checkIfCacheFileExist("categories_xml")) {
            parserAdapter.parse(new InputSource(new StringReader(UIApplication.prefs.getString("categories_xml", ""))));
        } else {
            parserAdapter.parse(new InputSource(context.getAssets().open("categories.xml")));
        }
        // Zero when the category has no items or the id matches no "puzzle" element.
        return UIApplication.listOfPuzzles.size();
    }
}
