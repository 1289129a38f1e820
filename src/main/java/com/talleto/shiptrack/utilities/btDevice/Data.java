/*
 * Parses a scanner report given as an XML string into typed fields and nested test-result objects.
 * The constructor strips line breaks and indentation, parses the text with a DOM parser that
 * refuses DOCTYPE declarations, and passes the document to setData. setData takes the first Data
 * element and reads its 21 child nodes strictly by position, handing the nested elements at fixed
 * positions to the inner test classes. Each inner class checks its own child count and reads its
 * values the same way, through the shared getNodeValue helper. Parse and number failures are
 * wrapped in SPPScannerException with a field label and an error code, and the first failing field
 * ends construction. toString renders the parsed values as an indented multi-line report.
 */
package com.talleto.shiptrack.utilities.btDevice;

import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parsed fields have no setters; they are filled once, by the constructor through setData, and
 * only the stored xml text can be replaced later.
 */
public class Data {
    
    /**
     * Exact number of child nodes the Data element must have. Text and comment nodes count as
     * children too, so any whitespace left between tags breaks the match.
     */
    private final int LENGTH = 21;

    /**
     * Records which of the two date-time patterns parsed the dateTime field, so that toString
     * prints the time back in the same style.
     */
    public enum TimeFormat {
    
    	AMPM(0),
    	T24H(1);
    	
    	private int value;
    	
    	TimeFormat(int value) {
    		
    		this.value = value;
    	}
    	
    	
    }
    
    /**
     * Chooses the default text that getNodeValue returns for an element with no content.
     */
    public enum Type {
    
    	NUMBER(0),
    	STRING(1),
    	DATE(2),
    	TIME(3),
    	DATETIME(4);
    	
    	private int value;
    	
    	Type(int value) {
    	
    		this.value = value;
    	}
    }
    
    /**
     * Set only by setXML, which stores the cleaned text; the constructor parses its own argument
     * without assigning this field.
     */
    private String xml;
    
    private String Company;
    private String Version; 
    private String PartNo;
    
    /**
     * Values read from positions 3 to 9 of the Data element's children, in the order they are
     * declared here.
     */
    private int SC_COMM_CTR;
    private int SC_CALL_ID;
    private Calendar SC_DT;
    private String SC_CLUB_CODE;
    private int SC_BATT_REPL_INDIC;
    private int SC_AAIA_BATT_TYP;
    private long SC_TRANS_NO;

    /**
     * Built from two children, the date at position 10 and the time at position 11.
     */
    private Calendar dateTime;    
    private TimeFormat timeFormat;
    
    /**
     * Positions 12 to 15: the nested battery test element, followed by three plain values.
     */
    private BattTest battTest;
    private String TestCode;
    private double VoltageOnArrival;
    private long FlagsTD;

    /**
     * Nested elements at positions 16 to 19 become these four objects, in declaration order.
     */
    private StartTest startTest;
    
    private AltTest altTest;
    private FParasiticTest fParasiticTest;
    private IParasiticTest iParasiticTest;
    
    /**
     * Read from the last child, position 20, with Long.decode, so a hexadecimal form such as
     * 0x1A2B is accepted.
     */
    private long CRC;
    
    /**
     * Runs the whole parse at once; an instance that comes back from this constructor has been
     * through setData.
     */
    public Data(String xml) throws SPPScannerException {
        
        // Line breaks must go before parsing, because setData and the inner classes count child
        // nodes, and whitespace text between tags would add to those counts.
        String cleaned = cleanXML(xml);
    
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = null; 
        
        try {
            
            // With this feature on, the parser rejects any document that contains a DOCTYPE
            // declaration, so no entities can be defined in the input; such a document fails in
            // parse with a SAXException.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e) {
            
            // the parser may not know this feature; entity expansion is still switched off below
        }
        dbFactory.setExpandEntityReferences(false);
        
        try {
        
		    // A factory that cannot produce a builder ends construction with PARSE_ERROR, carrying
		    // the configuration exception as its cause.
		    dBuilder = dbFactory.newDocumentBuilder();
			
        }
        catch (ParserConfigurationException e) { 
		
            throw new SPPScannerException("Field : BattTest.Rating", SPPScannerException.Code.PARSE_ERROR, e); 
	    }
        
	    if (dBuilder != null) {
            
            
		    // The text is supplied as a character stream, so an encoding named in the XML prolog
		    // plays no part in decoding it.
		    InputSource is = new InputSource(new StringReader(cleaned));
		    Document doc = null;
            
		    try {
			
		        // Malformed markup and rejected DOCTYPEs surface here as SAXException and become
		        // PARSE_ERROR below.
		        doc = dBuilder.parse(is);
				
			    if (doc != null)
			        setData(doc);
			    
		    }
		    catch (SAXException e) { 
			    
		        throw new SPPScannerException("XML parse exception.", SPPScannerException.Code.PARSE_ERROR, e); 
		    }
		    catch (IOException e) { 
		        
		        throw new SPPScannerException("IO exception.", SPPScannerException.Code.PARSE_ERROR, e);
		    }
		    catch (DOMException e) { 
		        
		        throw new SPPScannerException("DOM exception.", SPPScannerException.Code.PARSE_ERROR, e); 
		    }
		    catch (SPPScannerException e) {
		    
		        // Exceptions from setData already carry a field label and a code, so they pass
		        // through unchanged instead of being wrapped again.
		        throw e;
		    }
	    }
    }
    
    /**
     * Set during construction from the text of children 10 and 11; AMPM when that text holds an AM
     * or PM marker, otherwise T24H.
     */
    public TimeFormat getTimeFormat() {
    	
    	return timeFormat;
    }
    
    /**
     * Stores a cleaned copy for toXML but does not reparse it; the parsed fields keep the values
     * taken from the constructor's input.
     */
    public void setXML(String xml) {
        
        this.xml = cleanXML(xml);
    }
    
    /**
     * Returns null until setXML has been called, and afterwards the cleaned text of the last call.
     */
    public String toXML() {
        
        return xml;
    }
    
    /**
     * Removes line breaks together with up to two spaces of indentation after each, then trims the
     * ends. Example: "<Data>\r\n  <Company>" becomes "<Data><Company>". A null argument throws
     * NullPointerException from the first replaceAll.
     */
    private String cleanXML(String xml) {
    
        // The patterns run longest first. If the bare CR LF were removed first, the two following
        // spaces would stay behind as whitespace text between the tags.
        xml = xml.replaceAll("\\r\\n  ", "");
        xml = xml.replaceAll("\\r\\n ", "");
        xml = xml.replaceAll("\\r\\n", "");
        // A bare LF is removed without its indentation, so "\n  " leaves two spaces, and "\r\n   "
        // with three spaces leaves one; such leftover spaces become text nodes that fail the child
        // counts.
        xml = xml.replaceAll("\\n", "");
        // trim only touches the two ends of the string, dropping spaces, tabs and other characters
        // up to the space character.
        xml = xml.trim();
        
        return xml;
    }
    
    /**
     * Returns the node value of the first child of the node at offset, which for an element
     * holding plain text is that text. An element with no child gets a default by type: "0", "",
     * "01/01/1900", "12:00 AM" or "01/01/1900 12:00 AM". A null list, an offset past the end of
     * the list, or a null type on an empty element ends in NULL_ERROR.
     */
    private String getNodeValue(NodeList list, int offset, Type type) throws SPPScannerException {
    
        if (list != null && list.item(offset) != null) { 
            
            // Only the first child is read, so text split by a comment or a CDATA section yields
            // just its first piece; if that first child is an element, its node value is null
            // rather than its text.
            if (list.item(offset).getFirstChild() != null)
                return list.item(offset).getFirstChild().getNodeValue();
            else if (type == Type.NUMBER)
                return "0";
            else if (type == Type.STRING)
                return "";
            else if (type == Type.DATE)
                return "01/01/1900";
            else if (type == Type.TIME)
                return "12:00 AM";
            else if (type == Type.DATETIME)
                return "01/01/1900 12:00 AM";
        }
        
        throw new SPPScannerException("Null exception", SPPScannerException.Code.NULL_ERROR);
    }
    
    /**
     * Reads the Data element's children by index and never checks their tag names, so the order of
     * the elements in the input is the contract; the index-to-field map follows the assignments
     * below. Fields are parsed in index order and the first failure throws, so an exception names
     * only the first bad field.
     */
    private void setData(Document doc) throws SPPScannerException {
    
        // The three formats are local to this call. They use the default locale and time zone and
        // are lenient, so "13/01/2020" rolls over to January 1, 2021 instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy"); 
        // Single-letter hour and minute fields accept one or two digits when parsing, so "2:5 PM"
        // and "02:05 PM" give the same time.
        SimpleDateFormat dateTimeFormatAMPM = new SimpleDateFormat("MM/dd/yyyy h:m a");
        SimpleDateFormat dateTimeFormat24 = new SimpleDateFormat("MM/dd/yyyy H:m");
        
        // getElementsByTagName searches the whole document in document order, so only the first
        // Data element found is used, wherever it is nested.
        NodeList nodeList = doc.getElementsByTagName("Data");
        
        if (nodeList == null)
            throw new SPPScannerException("Null exception : nodelist", SPPScannerException.Code.NULL_ERROR);
        
        Node parent = nodeList.item(0);
        
        if (parent == null)
            throw new SPPScannerException("Null exception : parent (Data tag)", SPPScannerException.Code.NULL_ERROR);
        
        NodeList children = parent.getChildNodes();
    
        // The count covers every node type; for example, a comment placed between two fields makes
        // 22 children and fails here with PARSE_ERROR.
        if (children.getLength() != LENGTH)
            throw new SPPScannerException("Missing data : parent (Data tag)", SPPScannerException.Code.PARSE_ERROR);
        
        // String fields are stored as read, without trimming; an empty element gives "".
        Company = getNodeValue(children, 0, Type.STRING);
        Version = getNodeValue(children, 1, Type.STRING);
        PartNo = getNodeValue(children, 2, Type.STRING);
        
        // Integer.parseInt accepts plain decimal text only, with an optional sign and no
        // surrounding spaces, so "12 " or "0x0C" fails with NUMBER_FORMAT_ERROR.
        try { SC_COMM_CTR = Integer.parseInt(getNodeValue(children, 3, Type.NUMBER)); }
        catch (NumberFormatException e) {
        
            throw new SPPScannerException("Field : SC_COMM_CTR", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        }
        catch (DOMException e) { 
            
            // A DOMException raised while reading node text maps to PARSE_ERROR, while a bad
            // number maps to NUMBER_FORMAT_ERROR; the same pairing repeats for every numeric field
            // in this class.
            throw new SPPScannerException("Field : SC_COMM_CTR", SPPScannerException.Code.PARSE_ERROR, e); 
        }
        
        try { SC_CALL_ID = Integer.parseInt(getNodeValue(children, 4, Type.NUMBER)); }
        catch (NumberFormatException e) {
        
            throw new SPPScannerException("Field : SC_CALL_ID", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        }
        catch (DOMException e) { 
            
            throw new SPPScannerException("Field : SC_CALL_ID", SPPScannerException.Code.PARSE_ERROR, e); 
        }
        
        try {
            
            // The pattern has no time part, so the calendar lands on local midnight of the parsed
            // date; an empty element gives 01/01/1900.
            SC_DT = Calendar.getInstance();
            SC_DT.setTimeInMillis(dateFormat.parse(getNodeValue(children, 5, Type.DATE)).getTime());
        }
        catch (ParseException e) {
        
            throw new SPPScannerException("Field : SC_DT", SPPScannerException.Code.PARSE_ERROR, e); 

        }
        
        // Read as a string, so no format check applies here.
        SC_CLUB_CODE = getNodeValue(children, 6, Type.STRING);

        try { SC_BATT_REPL_INDIC = Integer.parseInt(getNodeValue(children, 7, Type.NUMBER)); }
        catch (NumberFormatException e) {
        
            throw new SPPScannerException("Field : SC_BATT_REPL_INDIC", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        }
        catch (DOMException e) { 
            
            throw new SPPScannerException("Field : SC_BATT_REPL_INDIC", SPPScannerException.Code.PARSE_ERROR, e); 
        
        }
        
        try { SC_AAIA_BATT_TYP = Integer.parseInt(getNodeValue(children, 8, Type.NUMBER)); }
        catch (NumberFormatException e) {
        
            throw new SPPScannerException("Field : SC_AAIA_BATT_TYP", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        }
        catch (DOMException e) { 
            
            throw new SPPScannerException("Field : SC_AAIA_BATT_TYP", SPPScannerException.Code.PARSE_ERROR, e);
        }
        
        // Parsed as a long, so values above 2147483647 fit; the text must still be plain decimal.
        try { SC_TRANS_NO = Long.parseLong(getNodeValue(children, 9, Type.NUMBER)); }
        catch (NumberFormatException e) {
        
            throw new SPPScannerException("Field : SC_TRANS_NO", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        }
        catch (DOMException e) { 
            
            throw new SPPScannerException("Field : SC_TRANS_NO", SPPScannerException.Code.PARSE_ERROR, e); 
        }
        
        try { 
        	
            SimpleDateFormat dateTimeFormat;
            dateTime = Calendar.getInstance();
            
            // Date and time texts are trimmed and joined by one space; for example "03/15/2021"
            // and "2:05 PM" give "03/15/2021 2:05 PM".
            String date = getNodeValue(children, 10, Type.DATE).trim() + " " + getNodeValue(children, 11, Type.TIME).trim();
            Date dateTimeFromString;
            
            // The marker test looks anywhere in the combined text, ignoring case. An empty time
            // element defaults to "12:00 AM", so it also selects the AMPM pattern and parses as
            // midnight.
            if (date.toUpperCase().contains("AM") || date.toUpperCase().contains("PM")) {
            
            	// timeFormat is set here from the marker test alone and is later read by toString
            	// to choose how to print the hour.
            	timeFormat = TimeFormat.AMPM;
            	dateTimeFormat = dateTimeFormatAMPM;
            }
            else {
            	
            	timeFormat = TimeFormat.T24H;
            	// Without a marker, "03/15/2021 14:05" parses to 2:05 PM and toString later prints
            	// it as 14:05.
            	dateTimeFormat = dateTimeFormat24;
            }
            
            // The a field matches the default locale's AM and PM strings, so with a locale whose
            // markers differ the AMPM branch throws ParseException.
            dateTimeFromString = dateTimeFormat.parse(date);
           
            dateTime.setTimeInMillis(dateTimeFromString.getTime());
        }
        catch (ParseException e) {
        
            throw new SPPScannerException("Field : dateTime", SPPScannerException.Code.PARSE_ERROR, e); 
        }
        
        // Only the nested element's child list is passed on; BattTest itself checks that the list
        // holds exactly 18 nodes.
        if (children != null && children.item(12) != null)
            battTest = new BattTest(children.item(12).getChildNodes());
        else
            throw new SPPScannerException("Null exception battTest", SPPScannerException.Code.NULL_ERROR);
        
        TestCode = getNodeValue(children, 13, Type.STRING);
        
        // Double.parseDouble accepts surrounding spaces and exponent forms, so " 1.25e1 " reads as
        // 12.5.
        try { VoltageOnArrival = Double.parseDouble(getNodeValue(children, 14, Type.NUMBER)); }
        catch (NumberFormatException e) {
        
            throw new SPPScannerException("Field : VoltageOnArrival", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        }
        catch (DOMException e) { 
            
            throw new SPPScannerException("Field : VoltageOnArrival", SPPScannerException.Code.PARSE_ERROR, e); 
        }
        
        // Long.decode reads a 0x, 0X or # prefix as hexadecimal and a leading 0 as octal, so
        // "0x1F" gives 31 and "010" gives 8, while "09" fails with NUMBER_FORMAT_ERROR.
        try { FlagsTD = Long.decode(getNodeValue(children, 15, Type.NUMBER)); }
        catch (NumberFormatException e) {
        
            throw new SPPScannerException("Field : FlagsTD", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        }
        catch (DOMException e) { 
            
            throw new SPPScannerException("Field : FlagsTD", SPPScannerException.Code.PARSE_ERROR, e); 
        }
        
        // The nested test classes are inner classes, so their constructors call this object's
        // getNodeValue; they are built in element order, and any one of them can end construction.
        if (children.item(16) != null)
            startTest = new StartTest(children.item(16).getChildNodes());
        else
            throw new SPPScannerException("Null exception startTest", SPPScannerException.Code.NULL_ERROR);
            
        if (children.item(17) != null)
            altTest = new AltTest(children.item(17).getChildNodes());
        else
            throw new SPPScannerException("Null exception altTest", SPPScannerException.Code.NULL_ERROR);
        
        if (children.item(18) != null)
            fParasiticTest = new FParasiticTest(children.item(18).getChildNodes());
        else
            throw new SPPScannerException("Null exception fParasiticTest", SPPScannerException.Code.NULL_ERROR);
        
        if (children.item(19) != null)
            iParasiticTest = new IParasiticTest(children.item(19).getChildNodes());
        else
            throw new SPPScannerException("Null exception iParasiticTest", SPPScannerException.Code.NULL_ERROR);
        
        // The checksum value is stored exactly as decoded from the text.
        try { CRC = Long.decode(getNodeValue(children, 20, Type.NUMBER)); }
        catch (NumberFormatException e) {
        	
            throw new SPPScannerException("Field : CRC", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        }
        catch (DOMException e) { 
            
            throw new SPPScannerException("Field : CRC", SPPScannerException.Code.PARSE_ERROR, e); 
        }
    }
    
    public String getCompany() {
        
        return Company;
    }
    
    public String getVersion() {
    
        return Version;
    }
    
    public String getPartNo() {
    
        return PartNo;
    }
    
    public int getSC_COMM_CTR() {
    
        return SC_COMM_CTR;
    }
    
    public int getSC_CALL_ID() {
    
        return SC_CALL_ID;
    }
    
    /**
     * The two Calendar getters return the very instance this object holds, so changing that
     * calendar changes what toString prints.
     */
    public Calendar getSC_DT() {
    
        return SC_DT;
    }
    
    public String getSC_CLUB_CODE() {
    
        return SC_CLUB_CODE;
    }
    
    public int getSC_BATT_REPL_INDIC() {
    
        return SC_BATT_REPL_INDIC;
    }
    
    public int getSC_AAIA_BATT_TYP() {
    
        return SC_AAIA_BATT_TYP;
    }
    
    public long getSC_TRANS_NO() {
    
        return SC_TRANS_NO;
    }
    
    public Calendar getDateTime() {
    
        return dateTime;
    }
    
    public BattTest getBattTest() {
    
        return battTest;
    }
    
    public String getTestCode() {
    
        return TestCode;
    }
    
    public double getVoltageOnArrival() {
    
        return VoltageOnArrival;
    }
    
    public long getFlagsTD() {
    
        return FlagsTD;
    }
    
    public StartTest getStartTest() {
    
        return startTest;
    }
    
    public AltTest getAltTest() {
    
        return altTest;
    }
    
    public FParasiticTest getfParasiticTest() {
    
        return fParasiticTest;
    }
    
    public IParasiticTest getiParasiticTest() {
    
        return iParasiticTest;
    }
    
    public long getCRC() {
    
        return CRC;
    }
    
	/**
	 * Dereferences every nested test object, which exists on any instance whose constructor
	 * completed setData.
	 */
	@Override
    public String toString() {
    
        // Keeps at most two decimals and drops trailing zeros: 12.456 prints "12.46", 12.50 prints
        // "12.5" and 13.0 prints "13".
        DecimalFormat fFormat = new DecimalFormat("#.##");
        
        // Calendar months are zero-based, hence the +1. SC_DT pads month and day, so March 5, 2021
        // prints "03/05/2021", while dateTime pads only the month, giving "03/5/2021". T24H pads
        // hour and minute, so 9:07 prints "09:07". The AMPM branch maps HOUR 0 to 12 and reads
        // AM_PM, so 00:30 prints "12:30 AM" and 14:05 prints "2:05 PM".
        return "Company: " + Company
               + "\nVersion: " + Version
               + "\nPartNo: " + PartNo
               + "\nSC_COMM_CTR: " + SC_COMM_CTR
               + "\nSC_CALL_ID: " + SC_CALL_ID
               + "\nSC_DT: " + (((SC_DT.get(Calendar.MONTH)+1) < 10) ? "0" : "") + (SC_DT.get(Calendar.MONTH)+1) + "/" + ((SC_DT.get(Calendar.DATE) < 10 ? "0" : "") + SC_DT.get(Calendar.DATE)) + "/" + SC_DT.get(Calendar.YEAR)
               + "\nSC_CLUB_CODE: " + SC_CLUB_CODE
               + "\nSC_BATT_REPL_INDIC: " + SC_BATT_REPL_INDIC
               + "\nSC_AAIA_BATT_TYP: " + SC_AAIA_BATT_TYP
               + "\nSC_TRANS_NO: " + SC_TRANS_NO
               + "\ndateTime: " + ((dateTime.get(Calendar.MONTH)+1 < 10) ? "0" : "") + (dateTime.get(Calendar.MONTH)+1) + "/" + dateTime.get(Calendar.DATE) + "/" + dateTime.get(Calendar.YEAR) + " " +
               (timeFormat == TimeFormat.T24H ? ((dateTime.get(Calendar.HOUR_OF_DAY) < 10) ? "0" : "") + dateTime.get(Calendar.HOUR_OF_DAY) + ":" + ((dateTime.get(Calendar.MINUTE) < 10) ? "0" : "") + dateTime.get(Calendar.MINUTE) :
                (dateTime.get(Calendar.HOUR) == 0 ? "12" : dateTime.get(Calendar.HOUR)) + ":" + ((dateTime.get(Calendar.MINUTE) < 10) ? "0" : "") + dateTime.get(Calendar.MINUTE) + " " + ((dateTime.get(Calendar.AM_PM) == 0) ? "AM" : "PM"))
               + "\nBattTest" + "_______________________________"
               + "\n\t\tRating: " + battTest.getRating()
               + "\n\t\tRatedVolts: " + fFormat.format(battTest.getRatedVolts())
               + "\n\t\tCap: " + battTest.getCap()
               + "\n\t\tUnits: " + battTest.getUnits()
               + "\n\t\tTemp: " + fFormat.format(battTest.getTemp())
               + "\n\t\tVolts: " + fFormat.format(battTest.getVolts())
               + "\n\t\tDecision: " + battTest.getDecision()
               + "\n\t\tFlags: " + battTest.getFlags()
               + "\n\t\tStockNo: " + battTest.getStockNo()
               + "\n\t\tRating2: " + battTest.getRating2()
               + "\n\t\tRatedVolts2: " + battTest.getRatedVolts2()
               + "\n\t\tCap2: " + battTest.getCap2()
               + "\n\t\tUnits2: " + battTest.getUnits2()
               + "\n\t\tTemp2: " + fFormat.format(battTest.getTemp2())
               + "\n\t\tVolts2: " + fFormat.format(battTest.getVolts2())
               + "\n\t\tDecision2: " + battTest.getDecision2()
               + "\n\t\tFlags2: " + battTest.getFlags2()
               + "\n\t\tStockNo2: " + battTest.getStockNo2()
               + "\nTestCode: " + TestCode
               + "\nVoltageOnArrival: " + fFormat.format(VoltageOnArrival)
               + "\nFlagsTD: " + FlagsTD
               + "\nStartTest" + "______________________________"
               + "\n\t\tAvgVolts: " + fFormat.format(startTest.getAvgVolts())
               + "\n\t\tAvgAmps: " + fFormat.format(startTest.getAvgAmps())
               + "\n\t\tCrankTime: " + startTest.getCrankTime()
               + "\n\t\tDecision: " + startTest.getDecision()
               + "\n\t\tMinVolts: " + fFormat.format(startTest.getMinVolts())
               + "\n\t\tPeakAmps: " + fFormat.format(startTest.getPeakAmps())
               + "\nAltTest" + "________________________________"
               + "\n\t\tVNoLoad: " + fFormat.format(altTest.getVNoLoad())
               + "\n\t\tANoLoad: " + fFormat.format(altTest.getANoLoad())
               + "\n\t\tVLoad: " + fFormat.format(altTest.getVLoad())
               + "\n\t\tALoad: " + fFormat.format(altTest.getALoad())
               + "\n\t\tRipple: " + altTest.getRipple()
               + "\n\t\tVDecision: " + altTest.getVDecision()
               + "\n\t\tDDecision: " + altTest.getDDecision()
               + "\nFParasiticTest" + "_________________________"
               + "\n\t\tAmps: " + fFormat.format(fParasiticTest.getAmps())
               + "\n\t\tDecision: " + fParasiticTest.getDecision()
               + "\nIParasiticTest" + "_________________________"
               + "\n\t\tAmps: " + fFormat.format(iParasiticTest.getAmps())
               + "\n\t\tDecision: " + iParasiticTest.getDecision()
               + "\nCRC: " + CRC;
    }
    
    /**
     * Holds two sets of nine readings with the same layout, taken from positions 0 to 8 and 9 to
     * 17 of the nested element. As a non-static inner class with a private constructor, it is
     * created here only from setData.
     */
    public class BattTest {

        /**
         * Required child count of the nested element; whitespace and comment nodes count toward
         * it, just as for the Data element.
         */
        private final int LENGTH = 18;
        
        private int Rating;
        private double RatedVolts;
        private int Cap;
        private int Units;
        private double Temp;
        private double Volts;
        private int Decision;
        private long Flags;
        private long StockNo;
        
        private int Rating2;
        private double RatedVolts2;
        private int Cap2;
        private int Units2;
        private double Temp2;
        private double Volts2;
        private int Decision2;
        private long Flags2;
        private long StockNo2;
        
        /**
         * Follows the same steps as setData: an exact count check, then positional reads in index
         * order that stop at the first failing field.
         */
        private BattTest(NodeList list) throws SPPScannerException {
            
            if (list.getLength() != LENGTH)
                throw new SPPScannerException("Missing data : in BattTest tag", SPPScannerException.Code.PARSE_ERROR);
            
            // An empty element reads as 0 through getNodeValue's default instead of failing.
            try { Rating = Integer.parseInt(getNodeValue(list, 0, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Rating", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Rating", SPPScannerException.Code.PARSE_ERROR, e); 
            }
        
            try { RatedVolts = Double.parseDouble(getNodeValue(list, 1, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.RatedVolts", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.RatedVolts", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Cap = Integer.parseInt(getNodeValue(list, 2, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Cap", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Cap", SPPScannerException.Code.PARSE_ERROR, e); 
            }
                
            try { Units = Integer.parseInt(getNodeValue(list, 3, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Units", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Units", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Temp = Double.parseDouble(getNodeValue(list, 4, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Temp", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Temp", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Volts = Double.parseDouble(getNodeValue(list, 5, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Volts", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Volts", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Decision = Integer.parseInt(getNodeValue(list, 6, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Decision", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Decision", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            // Flags, StockNo and their second-set counterparts use Long.decode, so hexadecimal
            // such as "0xFF" (255) is accepted; the other numbers must be plain decimal.
            try { Flags = Long.decode(getNodeValue(list, 7, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Flags", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Flags", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { StockNo = Long.decode(getNodeValue(list, 8, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.StockNo", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.StockNo", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            // Start of the second set, which repeats the first set's types and order from position
            // 9.
            try { Rating2 = Integer.parseInt(getNodeValue(list, 9, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Rating2", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Rating2", SPPScannerException.Code.PARSE_ERROR, e); 
            }
        
            try { RatedVolts2 = Double.parseDouble(getNodeValue(list, 10, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.RatedVolts2", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.RatedVolts2", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Cap2 = Integer.parseInt(getNodeValue(list, 11, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Cap2", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Cap2", SPPScannerException.Code.PARSE_ERROR, e); 
            }
                
            try { Units2 = Integer.parseInt(getNodeValue(list, 12, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Units2", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Units2", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Temp2 = Double.parseDouble(getNodeValue(list, 13, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Temp2", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Temp2", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Volts2 = Double.parseDouble(getNodeValue(list, 14, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Volts2", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Volts2", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Decision2 = Integer.parseInt(getNodeValue(list, 15, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Decision2", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Decision2", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Flags2 = Long.decode(getNodeValue(list, 16, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.Flags2", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.Flags2", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { StockNo2 = Long.decode(getNodeValue(list, 17, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : BattTest.StockNo2", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : BattTest.StockNo2", SPPScannerException.Code.PARSE_ERROR, e); 
            }
        }
        
        public int getRating() {
        
            return Rating;
        }
        
        public double getRatedVolts() {
        
            return RatedVolts;
        }
        
        public int getCap() {
        
            return Cap;
        }
        
        public int getUnits() {
        
            return Units;
        }
        
        public double getTemp() {
        
            return Temp;
        }
        
        public double getVolts() {
            
            return Volts;
        }
        
        public int getDecision() {
            
            return Decision;
        }
        
        public long getFlags() {
        
            return Flags;
        }
        
        public long getStockNo() {
        
            return StockNo;
        }
        
        public int getRating2() {
        
            return Rating2;
        }
        
        public double getRatedVolts2() {
        
            return RatedVolts2;
        }
        
        public int getCap2() {
        
            return Cap2;
        }
        
        public int getUnits2() {
        
            return Units2;
        }
        
        public double getTemp2() {
        
            return Temp2;
        }
        
        public double getVolts2() {
        
            return Volts2;
        }
        
        public int getDecision2() {
        
            return Decision2;
        }
        
        public long getFlags2() {
        
            return Flags2;
        }
        
        public long getStockNo2() {
        
            return StockNo2;
        }
    }
    
    /**
     * Six readings from the nested element at position 16; CrankTime and Decision must be whole
     * decimal numbers, while the other four may have fractions.
     */
    public class StartTest {
        
        private final int LENGTH = 6;
        
        private double AvgVolts;
        private double AvgAmps;
        private int CrankTime;
        private int Decision;
        private double MinVolts;
        private double PeakAmps;
        
        /**
         * A list that is not exactly six nodes long fails before any value is read.
         */
        private StartTest(NodeList list) throws SPPScannerException {
            
            if (list.getLength() != LENGTH)
                throw new SPPScannerException("Missing data : in StartTest tag", SPPScannerException.Code.PARSE_ERROR);
        
            try { AvgVolts = Double.parseDouble(getNodeValue(list, 0, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : StartTest.AvgVolts", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : StartTest.AvgVolts", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { AvgAmps = Double.parseDouble(getNodeValue(list, 1, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : StartTest.AvgAmps", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : StartTest.AvgAmps", SPPScannerException.Code.PARSE_ERROR, e); 
            }
                
            try { CrankTime = Integer.parseInt(getNodeValue(list, 2, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : StartTest.CrankTime", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : StartTest.CrankTime", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Decision = Integer.parseInt(getNodeValue(list, 3, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : StartTest.Decision", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : StartTest.Decision", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { MinVolts = Double.parseDouble(getNodeValue(list, 4, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : StartTest.MinVolts", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : StartTest.MinVolts", SPPScannerException.Code.PARSE_ERROR, e); 
            }
                
            try { PeakAmps = Double.parseDouble(getNodeValue(list, 5, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : StartTest.PeakAmps", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : StartTest.PeakAmps", SPPScannerException.Code.PARSE_ERROR, e); 
            }
        }
        
        public double getAvgVolts() {
            
            return AvgVolts;
        }
        
        public double getAvgAmps() {
        
            return AvgAmps;
        }
        
        public int getCrankTime() {
        
            return CrankTime;
        }
        
        public int getDecision() {
        
            return Decision;
        }
        
        public double getMinVolts() {
            
            return MinVolts;
        }
        
        public double getPeakAmps() {
        
            return PeakAmps;
        }
    }
    
    /**
     * Seven readings from the nested element at position 17: four decimal readings followed by
     * three integers.
     */
    public class AltTest {
        
        private final int LENGTH = 7;
        
        private double VNoLoad;
        private double ANoLoad;
        private double VLoad;
        private double ALoad;
        private int Ripple;
        private int VDecision;
        private int DDecision;
        
        /**
         * Values are read in index order, and the first one that fails to parse ends construction
         * of the whole Data object.
         */
        private AltTest(NodeList list) throws SPPScannerException {
            
            if (list.getLength() != LENGTH)
                throw new SPPScannerException("Missing data : in AltTest tag", SPPScannerException.Code.PARSE_ERROR);
        
            try { VNoLoad = Double.parseDouble(getNodeValue(list, 0, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : AltTest.VNoLoad", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : AltTest.VNoLoad", SPPScannerException.Code.PARSE_ERROR, e);
            }
            
            try { ANoLoad = Double.parseDouble(getNodeValue(list, 1, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : AltTest.ANoLoad", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : AltTest.ANoLoad", SPPScannerException.Code.PARSE_ERROR, e); 
            }
                
            try { VLoad = Double.parseDouble(getNodeValue(list, 2, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : AltTest.VLoad", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : AltTest.VLoad", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { ALoad = Double.parseDouble(getNodeValue(list, 3, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : AltTest.ALoad", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : AltTest.ALoad", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Ripple = Integer.parseInt(getNodeValue(list, 4, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : AltTest.Ripple", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : AltTest.Ripple", SPPScannerException.Code.PARSE_ERROR, e); 
            }
                
            try { VDecision = Integer.parseInt(getNodeValue(list, 5, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : AltTest.VDecision", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : AltTest.VDecision", SPPScannerException.Code.PARSE_ERROR, e);
            }
            
            try { DDecision = Integer.parseInt(getNodeValue(list, 6, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : AltTest.DDecision", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : AltTest.DDecision", SPPScannerException.Code.PARSE_ERROR, e); 
            }
        }
        
        public double getVNoLoad() {
            
            return VNoLoad;
        }
        
        public double getANoLoad() {
        
            return ANoLoad;
        }
        
        public double getVLoad() {
            
            return VLoad;
        }
        
        public double getALoad() {
        
            return ALoad;
        }
        
        public int getRipple() {
        
            return Ripple;
        }
        
        public int getVDecision() {
        
            return VDecision;
        }
        
        public int getDDecision() {
        
            return DDecision;
        }
    }
    
    /**
     * Two readings from the nested element at position 18: a decimal Amps value, then an integer
     * Decision.
     */
    public class FParasiticTest {
        
        private final int LENGTH = 2;
        
        private double Amps;
        private int Decision;
        
        /**
         * An empty Amps element reads as 0 through getNodeValue's default rather than failing.
         */
        private FParasiticTest(NodeList list) throws SPPScannerException {
            
            if (list.getLength() != LENGTH)
                throw new SPPScannerException("Missing data : in FParasiticTest tag", SPPScannerException.Code.PARSE_ERROR);
        
            try { Amps = Double.parseDouble(getNodeValue(list, 0, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : FParasiticTest.Amps", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : FParasiticTest.Ampsn", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            // A value with a fraction, such as "1.0", fails Integer.parseInt and ends construction
            // with NUMBER_FORMAT_ERROR.
            try { Decision = Integer.parseInt(getNodeValue(list, 1, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : FParasiticTest.Decision", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
        
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : FParasiticTest.Decision", SPPScannerException.Code.PARSE_ERROR, e); 
            }
        }
        
        public double getAmps() {
        
            return Amps;
        }
        
        public int getDecision() {
        
            return Decision;
        }
    }
    
    /**
     * Same layout and checks as FParasiticTest, read from the nested element at position 19.
     */
    public class IParasiticTest {
        
        private final int LENGTH = 2;
        
        private double Amps;
        private int Decision;
        
        /**
         * Exactly two child nodes are required, so whitespace between the two inner tags makes
         * this check fail.
         */
        private IParasiticTest(NodeList list) throws SPPScannerException {
            
            if (list.getLength() != LENGTH)
                throw new SPPScannerException("Missing data : in IParasiticTest tag", SPPScannerException.Code.PARSE_ERROR);
        
            try { Amps = Double.parseDouble(getNodeValue(list, 0, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : IParasiticTest.Amps", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e); 
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : IParasiticTest.Amps", SPPScannerException.Code.PARSE_ERROR, e); 
            }
            
            try { Decision = Integer.parseInt(getNodeValue(list, 1, Type.NUMBER)); }
            catch (NumberFormatException e) {
            
                throw new SPPScannerException("Field : IParasiticTest.Decision", SPPScannerException.Code.NUMBER_FORMAT_ERROR, e);
            }
            catch (DOMException e) { 
                
                throw new SPPScannerException("Field : IParasiticTest.Decision", SPPScannerException.Code.PARSE_ERROR, e);
            }
        }
        
        public double getAmps() {
        
            return Amps;
        }
        
        public int getDecision() {
        
            return Decision;
        }
    }
}
