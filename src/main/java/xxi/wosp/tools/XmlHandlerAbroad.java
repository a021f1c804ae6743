/*
 * Loads the abroad happenings from XXIWOSP/isabroad.xml on external storage into the shared
 * Model's abroad collection with a SAX parser. startParsing parses synchronously on the calling
 * thread, with this object as content handler and entity resolver. startDocument empties the
 * abroad happenings, startElement opens a Happening and resets the text buffer, and characters
 * fills it. endElement copies each field's text into the open Happening and stores it on its
 * closing tag, and endDocument closes the file and notifies the listener. Here the category comes
 * from a "category" tag, not "categoryName".
 */
package xxi.wosp.tools;

import android.os.Environment;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import xxi.wosp.model.Happening;
import xxi.wosp.model.Model;

public class XmlHandlerAbroad extends DefaultHandler {
    
    /**
     * Set by startParsing and called from endDocument, so it must be non-null whenever a document
     * is parsed to its end.
     */
    private OnAbroadParseFinish mListener; 
    
    public interface OnAbroadParseFinish {
        void onFinish(String when);
    }
    
    
    private Model model;
    /**
     * The happening being filled; the setters in endElement write into it until its closing tag
     * adds it to the model.
     */
    private Happening oneHappening;
    /**
     * Holds the text of the current element; it is emptied at each start tag and grown by
     * characters.
     */
    String value;

    private InputStream inputStream = null;
    private GZIPInputStream decompressedStream = null;
    
    public void startParsing(OnAbroadParseFinish listener) {
        mListener = listener;
        
        SAXParserFactory spf;
        SAXParser sp;
        XMLReader xr;
        try {
            spf = SAXParserFactory.newInstance();
            sp = spf.newSAXParser();
            xr = sp.getXMLReader();
            xr.setContentHandler(this);
            xr.setEntityResolver(this);
            
            // A fixed path. If the file is absent, FileNotFoundException is printed and the abroad
            // list is left as it was, since startDocument never runs.
            inputStream = new FileInputStream(Environment.getExternalStorageDirectory() + "/XXIWOSP/isabroad.xml");
            // Returns only after the whole file has been read, with every callback below invoked
            // within this call.
            xr.parse(new InputSource(inputStream));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            // Closed here too, for a parse that stops before endDocument.
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // External entities are never loaded; they resolve to empty content.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() throws SAXException {
        model = Model.getInstance();
        // Emptying first makes each parse a full replacement. After an error, only the happenings
        // closed before it remain.
        model.clearAllHappeningsAbroad();
    }
    
    @Override
    public void endDocument() throws SAXException {  
       try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
       mListener.onFinish("");
    }
    
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        value = new String();
        // When the parser supplies no qualified name, the local name stands in for it.
        if (qName.equals("")) qName = localName;
        
        if (qName.equals("happenings")) {
            
        } else if (qName.equals("happening")) {
            // If the happeningId attribute is absent, getValue yields null and the happening gets
            // a null id.
            oneHappening = new Happening(atts.getValue("happeningId"));
            
        } else if (qName.equals("name")) {

        } else if (qName.equals("category")) {

        } else if (qName.equals("startDate")) {
            
        } else if (qName.equals("endDate")) {
            
        } else if (qName.equals("lat")) {
        
        } else if (qName.equals("lon")) {
                          
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
       // Text may arrive split across several calls, so each chunk is appended: "Ber" and "lin"
       // give "Berlin".
       value += new String(ch,start,length);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("")) qName = localName;
        
        if (qName.equals("happenings")) {
            
        } else if (qName.equals("happening")) {
            // Added to the abroad collection only when the happening closes, so every child field
            // has already been copied in.
            model.addHappeningAbroad(oneHappening.getId(), oneHappening);
            
        } else if (qName.equals("name")) {
            oneHappening.setName(value); 
                                    
        } else if (qName.equals("category")) {
            // Reads the "category" tag, whereas XmlHandler reads "categoryName" for the same
            // setter.
            oneHappening.setCategory(value);

              
        } else if (qName.equals("startDate")) {
            oneHappening.setStartDate(value);
            

            
        } else if (qName.equals("endDate")) {
            oneHappening.setEndDate(value);

        } else if (qName.equals("lat")) {
            // lat and lon must be numeric. Double.valueOf throws NumberFormatException otherwise,
            // which stops the parse as a malformed file does.
            oneHappening.setLatitude(Double.valueOf(value));

            
        } else if (qName.equals("lon")) {
            oneHappening.setLongitude(Double.valueOf(value));
            
        }
    }


}
