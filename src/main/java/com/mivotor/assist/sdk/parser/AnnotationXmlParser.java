/*
 * Turns a string holding one SVG path element into an Annotation. parse sets up a pull parser with
 * namespaces off and moves it to the first tag. readAnnotationXml then requires that tag to be a
 * path start tag and reads four attributes from it. createAnnotation converts those attributes,
 * and only the first element's attributes are read. Malformed XML or a different first tag raises
 * XmlPullParserException, while a bad colour, width or opacity is logged and becomes null instead
 * of failing the parse.
 */
package com.mivotor.assist.sdk.parser;

import android.graphics.Color;
import android.support.v4.graphics.PathParser;
import android.util.Log;
import android.util.Xml;

import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationImpl;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses Annotation xml into an Annotation. <br/>
 * The Annotation xml is a single SVG <code>path</code> element. The line is read from its
 * <code>d</code> attribute, and its colour, width and opacity from the <code>stroke</code>,
 * <code>stroke-width</code> and <code>stroke-opacity</code> attributes.
 */

public class AnnotationXmlParser {
    private static final String TAG = AnnotationXmlParser.class.getSimpleName();
    
    private static final String PATH_START_TAG = "path";
    
    // Path specific attributes
    private static final String LINE_PATH_ATT = "d";
    private static final String STROKE_COLOR_ATT = "stroke";
    private static final String STROKE_WIDTH_ATT = "stroke-width";
    private static final String STROKE_OPACITY_ATT = "stroke-opacity";
    
    
    // We don't use namespaces
    private static final String ns = null;

    /**
     * Parses the <code>annotationXml</code> into an Annotation.
     * 
     * @param annotationXml
     * @throws IOException
     * @throws XmlPullParserException
     */
    public Annotation parse(String annotationXml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // The whole annotation string is written to the debug log on every parse.
        Log.d(TAG, annotationXml);
        parser.setInput(new StringReader(annotationXml));
        // nextTag moves from the document start to the first tag, skipping whitespace; leading
        // non-whitespace text makes it throw.
        parser.nextTag();
        return readAnnotationXml(parser);
    }
    
    private Annotation readAnnotationXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser is at a start tag named path.
        parser.require(XmlPullParser.START_TAG, ns, PATH_START_TAG);
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("Annotation Xml should start with Tag: " + PATH_START_TAG);
        }

        // Any absent attribute gives null; the path string goes to PathParser as it is.
        String path = parser.getAttributeValue(ns, LINE_PATH_ATT);
        String strokeColour = parser.getAttributeValue(ns, STROKE_COLOR_ATT);
        String strokeWidth = parser.getAttributeValue(ns, STROKE_WIDTH_ATT);
        String strokeOpacity = parser.getAttributeValue(ns, STROKE_OPACITY_ATT);
        
        return createAnnotation(path, strokeColour, strokeWidth, strokeOpacity);
    }
    
    private Annotation createAnnotation(String path, String strokeColour, String strokeWidth, String strokeOpacity) {
        
        Integer colour = parseColourFromString(strokeColour);
        Float width = parseStrokeWidthFromString(strokeWidth);
        Integer opacity = parseOpacityFromString(strokeOpacity);
        
        // Any of colour, width or opacity may be null here, and AnnotationImpl receives them as
        // they are.
        return new AnnotationImpl(PathParser.createPathFromPathData(path), colour, width, opacity);
    }
    
    private Float parseStrokeWidthFromString(String strokeWidth) {
        Float result = null;
        
        if (stringIsNotNullOrEmpty(strokeWidth)) {
            // A width such as "2px" fails Float parsing, so it is logged and gives null.
            result = getFloatValue(STROKE_WIDTH_ATT, strokeWidth);
        }
        
        return result;
    }

    private Integer parseOpacityFromString(String strokeOpacity) {
        Integer result = null;
        
        if (stringIsNotNullOrEmpty(strokeOpacity)) {
            Float opacity = getFloatValue(STROKE_OPACITY_ATT, strokeOpacity);
            
            // A value that failed to parse has already been logged
            if (opacity != null) {
                // Example: 0.5 gives (int)127.5 = 127 and 1 gives 255; 1.5 or "NaN" (which Float
                // parses) fail this check and are logged, giving null.
                if (opacity >= 0 && opacity <= 1) {
                  result = (int)(opacity * 255);
                } else {
                    Log.e(TAG, "stroke-opacity value is invalid - " + opacity);
                }
            }
        }
        
        return result;
    }

    private Float getFloatValue(String attribute, String floatString) {
        Float result;
        
        try {
            // Float.valueOf ignores leading and trailing whitespace and accepts exponent forms
            // such as "2e1".
            result = Float.valueOf(floatString);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Parsing " + attribute + "=" + floatString + " failed.", e);
            result = null;
        }
        
        return result;
    }

    private Integer parseColourFromString(String colourString) {
        if (stringIsNotNullOrEmpty(colourString)) {
            try {
                // Color.parseColor accepts #RRGGBB, #AARRGGBB and a fixed set of colour names;
                // anything else throws IllegalArgumentException, which is logged and gives null.
                return Color.parseColor(colourString);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Parsing stroke failed - " + colourString, e);
            }
        }
        
        return null;
    }

    /**
     * An empty string counts as absent; a whitespace-only string passes and then fails in the
     * value parser, where it is logged.
     */
    private boolean stringIsNotNullOrEmpty(String stringValue) {
    	return stringValue != null && !stringValue.isEmpty();
    }
}
